/*
 * Holds one stretch of level geometry for collision and camera framing. While the zone is not yet
 * frozen, addQuad and addObject gather Entity quads, kept sorted by minY, and MovingPlateau
 * objects. build then turns them into arrays, computes a padded bounding box, picks a region,
 * fills the corner table and freezes the zone. Zones are chained through prev and next, and
 * chooseSplitAxis must run on every zone before updateSplitBounds, which reads the neighbours'
 * axis. The resulting splitLow and splitHigh drive findNeighbor and snapToSplit. collide tests a
 * body against every quad and object and leaves its results in hitFlags, hitTop and hitObject.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Zone {
	/**
	 * Set by build; from then on addQuad and addObject ignore their input.
	 */
	boolean frozen = false;
	
	public Zone prev = null, next = null;

	public CameraZone bounds = null;
	/**
	 * 0 until chooseSplitAxis runs; 1 or 2 for a zone running along X, 3 or 4 along Z, with the
	 * member of each pair telling which side prev lies on.
	 */
	public int axis = 0;
	public int region = 0;
	public Entity[] quads = null;
	private Vector pendingQuads = new Vector();
	public MovingPlateau[] objects;
	private Vector pendingObjects = new Vector();
	
	public MovingPlateau hitObject;

	/**
	 * Inclusive range on the axis coordinate within which a position still belongs to this zone.
	 */
	private int splitLow, splitHigh;

	/**
	 * Start at opposite extremes so the first quad read in build replaces them.
	 */
	public int minX = Integer.MAX_VALUE;
	public int minY = Integer.MAX_VALUE;
	public int minZ = Integer.MAX_VALUE;
	public int maxX = Integer.MIN_VALUE;
	public int maxY = Integer.MIN_VALUE;
	public int maxZ = Integer.MIN_VALUE;
	public int sizeX = 0;
	public int sizeY = 0;
	public int sizeZ = 0;

	int[] corners;
	int[] colors;
	
	private Vector3D scratch = new Vector3D();

	public int hitTop;
	public int hitFlags;
	/**
	 * Scratch bits for the side test of a single box in checkQuad.
	 */
	private int tempFlags;

	public boolean dirty = false;
	
	public MovingPlateau pickedObject;
	
	public int depth;

	//==========================================================================
	// Zone::addQuad();
	//==========================================================================
	public final void addQuad(Entity quad) {
		if (frozen)
			return;

		if (pendingQuads == null) {
			pendingQuads = new Vector();
			pendingQuads.addElement(quad);
		} else {
			int i;
			// Inserts before the first element with an equal or larger minY, keeping the list
			// ascending; e.g. minY 0, 50 plus a new 50 gives 0, new 50, old 50.
			for (i = 0; i < pendingQuads.size(); i++)
				if (quad.minY <= ((Entity)pendingQuads.elementAt(i)).minY)
					break;
			pendingQuads.insertElementAt(quad, i); // sort by ascending minY
		}
	}
	
	public final void addObject(MovingPlateau plateau) {
		if (frozen)
			return;
		
		pendingObjects.addElement(plateau);
	}
	
	public final MovingPlateau findObject(int index) {
		// Linear search, valid only after build; returns null when no object has the index.
		for (int i = objects.length-1; i >= 0; i--)
			if (objects[i].index == index)
				return objects[i];
		
		return null;
	}
	
	public final void initialize() {
		for (int i = quads.length-1; i >= 0; i--)
			quads[i].resetSwitches();
		
		for (int i = objects.length-1; i >= 0; i--)
			objects[i].reset();
	}

	//==========================================================================
	// Zone::projectToBounds();
	//==========================================================================
	public final void projectToBounds(Vector3D pos, Vector3D velocity) {
		// Scales the offset within this zone into the camera bounds and writes it into the second
		// vector; e.g. minX 0, sizeX 1000, bounds.minX 100, bounds.sizeX 200 and pos.x 500 give
		// 0.5*200+100 = 200.
		velocity.x = (int)( ((pos.x-minX)   /(float)sizeX)   *bounds.sizeX + bounds.minX);
		velocity.y = (int)( ((pos.y-minY)   /(float)sizeY)   *bounds.sizeY + bounds.minY);
		velocity.z = (int)( ((pos.z-minZ)   /(float)sizeZ)   *bounds.sizeZ + bounds.minZ);

		// Clamps each axis into the bounds range, which also limits the extreme or zero values the
		// int cast gives when a size is 0.
		if (velocity.x < bounds.minX)
			velocity.x = bounds.minX;
		else if (velocity.x > bounds.minX + bounds.sizeX)
			velocity.x = bounds.minX + bounds.sizeX;

		if (velocity.y < bounds.minY)
			velocity.y = bounds.minY;
		else if (velocity.y > bounds.minY + bounds.sizeY)
			velocity.y = bounds.minY + bounds.sizeY;

		if (velocity.z < bounds.minZ)
			velocity.z = bounds.minZ;
		else if (velocity.z > bounds.minZ + bounds.sizeZ)
			velocity.z = bounds.minZ + bounds.sizeZ;
	}

	//==========================================================================
	// Zone::projectPoint();
	//==========================================================================
	public final Vector3D projectPoint(Vector3D pos) {
		// Same mapping as projectToBounds, but written into one shared scratch vector that the
		// next call overwrites, so callers must copy the result before calling again.
		scratch.x = (int)((pos.x-minX)/(float)sizeX*bounds.sizeX + bounds.minX);
		scratch.y = (int)((pos.y-minY)/(float)sizeY*bounds.sizeY + bounds.minY);
		scratch.z = (int)((pos.z-minZ)/(float)sizeZ*bounds.sizeZ + bounds.minZ);
		
		if (scratch.x < bounds.minX)
			scratch.x = bounds.minX;
		else if (scratch.x > bounds.minX + bounds.sizeX)
			scratch.x = bounds.minX + bounds.sizeX;

		if (scratch.y < bounds.minY)
			scratch.y = bounds.minY;
		else if (scratch.y > bounds.minY + bounds.sizeY)
			scratch.y = bounds.minY + bounds.sizeY;
		
		if (scratch.z < bounds.minZ)
			scratch.z = bounds.minZ;
		else if (scratch.z > bounds.minZ + bounds.sizeZ)
			scratch.z = bounds.minZ + bounds.sizeZ;
		
		
		return scratch;
	}

	//==========================================================================
	// Zone::snapToSplit();
	//==========================================================================
	public final void snapToSplit(Vector3D pos) {
		switch (axis) {
		case 1:
		case 2:
			// Centres the cross coordinate and moves the axis coordinate to the nearer split, a
			// tie going to splitHigh; axis 0 leaves pos unchanged.
			pos.z = (maxZ+minZ)/2;
			if (Math.abs(pos.x - splitLow) < Math.abs(pos.x - splitHigh))
				pos.x = splitLow;
			else
				pos.x = splitHigh;
			break;
		case 3:
		case 4:
			pos.x = (maxX+minX)/2;
			if (Math.abs(pos.z - splitLow) < Math.abs(pos.z - splitHigh))
				pos.z = splitLow;
			else
				pos.z = splitHigh;
			break;
		}
	}

	//==========================================================================
	// Zone::build();
	//==========================================================================
	public final void build() {
		quads = new Entity[pendingQuads.size()];
		for (int i = 0; i < pendingQuads.size(); i++) {
			quads[i] = (Entity) pendingQuads.elementAt(i);
			// finishLayout runs before the extents are read, so the bounds use each quad's
			// laid-out box.
			quads[i].finishLayout();

			if (quads[i].minX < minX)
				minX = quads[i].minX;
			if (quads[i].maxX > maxX)
				maxX = quads[i].maxX;

			if (quads[i].minY < minY)
				minY = quads[i].minY;
			if (quads[i].maxY > maxY)
				maxY = quads[i].maxY;

			if (quads[i].minZ < minZ)
				minZ = quads[i].minZ;
			if (quads[i].maxZ > maxZ)
				maxZ = quads[i].maxZ;
		}
		
		objects = new MovingPlateau[pendingObjects.size()];
		pendingObjects.copyInto(objects);
		pendingObjects.removeAllElements();
		// The pending lists are dropped after copying; frozen keeps addQuad and addObject from
		// touching them afterwards.
		pendingObjects = null;

		for (int i = objects.length-1; i >= 0; i--) {
			objects[i].finalizePath();
			
			if (objects[i].minX < minX)
				minX = objects[i].minX;
			if (objects[i].maxX > maxX)
				maxX = objects[i].maxX;

			if (objects[i].minY < minY)
				minY = objects[i].minY;
			if (objects[i].maxY > maxY)
				maxY = objects[i].maxY;

			if (objects[i].minZ < minZ)
				minZ = objects[i].minZ;
			if (objects[i].maxZ > maxZ)
				maxZ = objects[i].maxZ;
		}
		
		// Pads the box 200 above and 64 below the geometry, which also widens contains and the
		// projection range.
		maxY += 200;
		minY -= 64;

		sizeX = maxX - minX;
		sizeY = maxY - minY;
		sizeZ = maxZ - minZ;

		pendingQuads.removeAllElements();
		pendingQuads = null;

		// chooseRegion needs the final sizes and a non-null bounds, so it runs only after the
		// extents are complete.
		chooseRegion();
		initCorners();
		
		frozen = true;
		
		System.gc();
	}

	//==========================================================================
	// Zone::initCorners();
	//==========================================================================
	private void initCorners() {
		// Sixteen xyz vertices: four on the minX face, four on the maxX face, then the minZ face
		// written twice.
		corners = new int[48];
		
		corners[0 ] = minX; corners[1 ] = maxY; corners[2 ] = minZ;
		corners[3 ] = minX; corners[4 ] = maxY; corners[5 ] = maxZ;
		corners[6 ] = minX; corners[7 ] = minY; corners[8 ] = maxZ;
		corners[9 ] = minX; corners[10] = minY; corners[11] = minZ;
		
		corners[12] = maxX; corners[13] = maxY; corners[14] = minZ;
		corners[15] = maxX; corners[16] = maxY; corners[17] = maxZ;
		corners[18] = maxX; corners[19] = minY; corners[20] = maxZ;
		corners[21] = maxX; corners[22] = minY; corners[23] = minZ;
		
		corners[24] = minX; corners[25] = maxY; corners[26] = minZ;
		corners[27] = maxX; corners[28] = maxY; corners[29] = minZ;
		corners[30] = maxX; corners[31] = minY; corners[32] = minZ;
		corners[33] = minX; corners[34] = minY; corners[35] = minZ;
		
		corners[36] = minX; corners[37] = maxY; corners[38] = minZ;
		corners[39] = maxX; corners[40] = maxY; corners[41] = minZ;
		corners[42] = maxX; corners[43] = minY; corners[44] = minZ;
		corners[45] = minX; corners[46] = minY; corners[47] = minZ;

		colors = new int[] { 0xe636 };
	}

	//==========================================================================
	// Zone::chooseSplitAxis();
	//==========================================================================
	public final void chooseSplitAxis() {
		// The longer horizontal extent picks X or Z; equal extents go to Z.
		if (Math.abs((maxZ-minZ)) < Math.abs((maxX-minX))) { // along X
			if (prev != null) {
				// With prev present, axis 1 means prev's centre is nearer maxX; e.g. a zone
				// spanning x 0..1000 with prev centred at 1500 gives 500 < 1500, so axis 1.
				if (Math.abs(maxX-((prev.maxX+prev.minX)/2)) < Math.abs(minX-((prev.maxX+prev.minX)/2)))
					axis = 1;
				else
					axis = 2;
			} else {
				// The first zone uses next instead, with the numbers swapped so that 2 still means
				// the following zone lies toward maxX; at least one neighbour must be non-null.
				if (Math.abs(maxX-((next.maxX+next.minX)/2)) < Math.abs(minX-((next.maxX+next.minX)/2)))
					axis = 2;
				else
					axis = 1;
			}
		} else { // along Z
			if (prev != null) {
				if (Math.abs(maxZ-((prev.maxZ+prev.minZ)/2)) < Math.abs(minZ-((prev.maxZ+prev.minZ)/2)))
					axis = 3;
				else
					axis = 4;
			} else {
				if (Math.abs(maxZ-((next.maxZ+next.minZ)/2)) < Math.abs(minZ-((next.maxZ+next.minZ)/2)))
					axis = 4;
				else
					axis = 3;
			}
		}
	}
	
	//==========================================================================
	// Zone::chooseRegion();
	//==========================================================================
	private void chooseRegion() {
		// Zones longer in X get region 1 or 2 by whether their centre z lies below or above the
		// middle of the bounds; other zones get 4 below or 3 above by centre x.
		if (sizeX > sizeZ) {
			if ((maxZ+minZ)/2 < bounds.minZ + bounds.sizeZ/2)
				region = 1;
			else
				region = 2;
		} else {
			if ((maxX+minX)/2 < bounds.minX + bounds.sizeX/2)
				region = 4;
			else
				region = 3;
		}
	}

	//==========================================================================
	// Zone::contains();
	//==========================================================================
	public final boolean contains(Vector3D pos) {
		// Comparisons are strict, so a point lying on any face counts as outside.
		if (  minX < pos.x && pos.x < maxX &&
			  minY < pos.y && pos.y < maxY &&
			  minZ < pos.z && pos.z < maxZ)
			return true;
		else
			return false;
	}

	//==========================================================================
	// Zone::updateQuads();
	//==========================================================================
	public final void updateQuads() {
		if (axis == 0)
			return;

		// Passes the zone's axis to each quad that has a honey fall.
		for (int i = 0; i < quads.length; i++)
			if (quads[i].hasHoneyFall)
				quads[i].triggerHoneyFall(axis);
	}

	//==========================================================================
	// Zone::findNeighbor();
	//==========================================================================
	public final Zone findNeighbor(Vector3D pos) {
		switch (axis) {
		case 1:
			// Inside the inclusive split range the zone returns itself; otherwise the axis decides
			// whether next or prev is returned, and either may be null. Axis 0 returns null.
			if (pos.x >= splitLow && pos.x <= splitHigh)
				return this;
			if (pos.x < splitLow)
				return next;
			if (pos.x > splitHigh)
				return prev;
			break;
		case 2:
			if (pos.x >= splitLow && pos.x <= splitHigh)
				return this;
			if (pos.x < splitLow)
				return prev;
			if (pos.x > splitHigh)
				return next;
			break;
		case 3:
			if (pos.z >= splitLow && pos.z <= splitHigh)
				return this;
			if (pos.z < splitLow)
				return next;
			if (pos.z > splitHigh)
				return prev;
			break;
		case 4:
			if (pos.z >= splitLow && pos.z <= splitHigh)
				return this;
			if (pos.z < splitLow)
				return prev;
			if (pos.z > splitHigh)
				return next;
			break;
		}

		return null;
	}

	//==========================================================================
	// Zone::updateSplitBounds();
	//==========================================================================
	public final void updateSplitBounds() {
		switch (axis) {
		case 1:
			// The end of the chain keeps its own extent as the split.
			if (prev == null)
				splitHigh = maxX;
			else
				switch (prev.axis) {
				case 1: case 2:
					// An aligned neighbour splits at the midpoint of the gap or overlap, e.g. maxX
					// 1000 and prev.minX 1100 give 1050; a perpendicular neighbour uses its centre
					// instead.
					splitHigh = (maxX+prev.minX)/2;
					break;
				case 3: case 4: 
					splitHigh = (prev.maxX+prev.minX)/2;
					break;
				}
			
			if (next == null)
				splitLow = minX;
			else
				switch (next.axis) {
				case 1: case 2:
					splitLow = (minX+next.maxX)/2;
					break;
				case 3: case 4:
					splitLow = (next.minX+next.maxX)/2;
					break;
				}
			break;
		case 2:
			if (prev == null)
				splitLow = minX;
			else
				switch (prev.axis) {
				case 1: case 2: 
					splitLow = (minX+prev.maxX)/2;
					break;
				case 3: case 4:
					splitLow = (prev.maxX+prev.minX)/2;
					break;
				}
			
			if (next == null)
				splitHigh = maxX;
			else
				switch (next.axis) {
				case 1: case 2:
					splitHigh = (maxX+next.minX)/2;
					break;
				case 3: case 4:
					splitHigh = (next.minX+next.maxX)/2;
					break;
				}
			break;
		case 3:
			if (prev == null)
				splitHigh = maxZ;
			else
				switch (prev.axis) {
				case 3: case 4:
					splitHigh = (maxZ+prev.minZ)/2;
					break;
				case 1: case 2:
					splitHigh = (prev.maxZ+prev.minZ)/2;
					break;
				}
			
			if (next == null)
				splitLow = minZ;
			else
				switch (next.axis) {
				case 3: case 4: 
					splitLow = (minZ+next.maxZ)/2;
					break;
				case 1: case 2: 
					splitLow = (next.minZ+next.maxZ)/2;
					break;
				}
			break;
		case 4:
			if (prev == null)
				splitLow = minZ;
			else
				switch (prev.axis) {
				case 3: case 4:
					splitLow = (minZ+prev.maxZ)/2;
					break;
				case 1: case 2:
					splitLow = (prev.maxZ+prev.minZ)/2;
					break;
				}
			
			if (next == null)
				splitHigh = maxZ;
			else
				switch (next.axis) {
				case 3: case 4:
					splitHigh = (maxZ+next.minZ)/2;
					break;
				case 1: case 2:
					splitHigh = (next.minZ+next.maxZ)/2;
					break;
				}
			break;
		}
	}
	
	//==========================================================================
	// Zone::collide();
	//==========================================================================
	public final int collide(Vector3D pos, int halfX, int halfZ, int height, int slack) {
		// Resets the results so only this call's hits remain; hitTop -1 means no support was
		// found.
		hitFlags = 0;
		hitTop = -1;
		hitObject = null;
		
		for (int i = quads.length-1; i >= 0; i--)
			checkQuad(quads[i], pos, halfX, halfZ, height, slack);
		
		for (int i = objects.length-1; i >= 0; i--)
			checkQuad(objects[i], pos, halfX, halfZ, height, slack);

		return hitFlags;
	}
	
	private void checkQuad(Entity quad, Vector3D pos, int halfX, int halfZ, int height, int slack) {
		// pos inside quad?
		if (pos.x >= quad.minX && pos.x <= quad.maxX &&
			pos.y >= quad.minY && pos.y <= quad.maxY &&
			pos.z >= quad.minZ && pos.z <= quad.maxZ) {
			
			// Of the boxes containing the feet, keeps the one with the lowest top, the nearest
			// surface at or above the feet, and records it as hitObject when it is a moving
			// plateau.
			if (((hitFlags&1) == 0) || // not hit by anything yet
				((hitFlags&1) != 0 && (quad.maxY-pos.y) < (hitTop-pos.y)))
			{
				hitTop = quad.maxY;
				hitObject = (quad instanceof MovingPlateau)
				          ? (MovingPlateau)quad : null;
			}
			
			// Bit 1 marks feet inside a box; bit 2 below marks the head point, feet plus slack
			// plus height, inside one.
			hitFlags |= 1;
		}

		// head inside quad?
		if (pos.x >= quad.minX && pos.x <= quad.maxX &&
			pos.y + slack + height >= quad.minY && pos.y + slack + height <= quad.maxY &&
			pos.z >= quad.minZ && pos.z <= quad.maxZ)
			hitFlags |= 2;

		// too high up or too far down?
		if (pos.y + slack > quad.maxY-2 ||
			pos.y + slack + height < quad.minY)
			return;
		
		// otherwise: side collision
		tempFlags = 0;
		// Reached only when the shifted feet are more than 2 below the top, since feet that close
		// count as standing, and the head is at or above the base; bits 8 and 4 mark the low and
		// high x edges inside the box.
		if (pos.x - halfX >= quad.minX && pos.x - halfX <= quad.maxX)
			tempFlags |= 8;
		if (pos.x + halfX >= quad.minX && pos.x + halfX <= quad.maxX)
			tempFlags |= 4;
		if (tempFlags == 0)
			return;
		
		if (pos.z + halfZ >= quad.minZ && pos.z + halfZ <= quad.maxZ)
			tempFlags |= 16;
		if (pos.z - halfZ >= quad.minZ && pos.z - halfZ <= quad.maxZ)
			tempFlags |= 32;

		// Side bits count only when an x edge and a z edge are both inside the box.
		if ((tempFlags & ~12) == 0 || (tempFlags & ~48) == 0)
			return;
		
		hitFlags |= tempFlags;
	}

	//==========================================================================
	// Zone::animate();
	//==========================================================================
	public final void animate(float delta, long ticks) {
		// Quads are animated before objects, and each part of a quad runs only when its flag is
		// set.
		for (int i = quads.length-1; i >= 0; i--) {
			if (quads[i].hasHoneyCap)
				quads[i].honeyCap.update(delta, ticks);

			if (quads[i].hasCaterpillars)
				for (int j = quads[i].caterpillars.length-1; j >= 0; j--)
					quads[i].caterpillars[j].update(delta, ticks);

			if (quads[i].hasCrystals)
				for (int j = quads[i].crystals.length-1; j >= 0; j--)
					quads[i].crystals[j].tick(delta, ticks);
		}
		
		for (int i = objects.length-1; i >= 0; i--)
			objects[i].update(delta);
	}
	
	//==========================================================================
	// Zone::save();
	//==========================================================================
	public final void save(DataOutputStream o) throws IOException {
		// save and load walk both arrays in the same reverse order, so a stream reads back
		// correctly only into a zone built with the same quads and objects.
		for (int i = quads.length-1; i >= 0; i--)
			quads[i].save(o);
		
		for (int i = objects.length-1; i >= 0; i--)
			objects[i].save(o);
	}
	
	//==========================================================================
	// Zone::load();
	//==========================================================================
	public final void load(DataInputStream o) throws IOException {
		for (int i = quads.length-1; i >= 0; i--)
			quads[i].load(o);
		
		for (int i = objects.length-1; i >= 0; i--)
			objects[i].load(o);
	}
}

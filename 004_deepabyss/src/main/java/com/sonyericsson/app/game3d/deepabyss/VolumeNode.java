/*
 * Builds a tree of axis-aligned integer boxes and queries it against a collision box and against a
 * two-dimensional visibility grid. Non-visitable volumes must be added to a visitable parent
 * first. Each later visitable volume is passed down to those children and kept under every one it
 * overlaps. compact() must then move the build lists into arrays, because markGrid, markVisible
 * and extendBounds walk only the arrays. Both queries handle a node before its subnodes, so values
 * written by deeper nodes replace those of their parents.
 */
package com.sonyericsson.app.game3d.deepabyss;

import java.util.Vector;

public class VolumeNode {

	/**
	 * Build-time child list, emptied and dropped by compact() and clear().
	 */
	private Vector children;
	/**
	 * Children as an array, filled by compact(); stays null for a node that never got children.
	 */
	private VolumeNode[] subnodes;
	private boolean visitable;
	/**
	 * Set only by the protected constructor; it makes markGrid set box.inside and markVisible mark
	 * covered cells true.
	 */
	private boolean markAll;
	/**
	 * Bounds default to the full int range for nodes made with the first constructor.
	 */
	protected int minX = Integer.MIN_VALUE;
	protected int maxX = Integer.MAX_VALUE;
	protected int minY = Integer.MIN_VALUE;
	protected int maxY = Integer.MAX_VALUE;
	protected int minZ = Integer.MIN_VALUE;
	protected int maxZ = Integer.MAX_VALUE;

	public VolumeNode(boolean visitable) {
		this.visitable = visitable;
		markAll = false;
	}

	public VolumeNode(boolean visitable, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		this.visitable = visitable;
		this.minX = minX;
		this.minY = minY;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxY = maxY;
		this.maxZ = maxZ;
		markAll = false;
	}

	/**
	 * Always visitable; the last argument sets markAll.
	 */
	protected VolumeNode(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean invisible) {
		this.visitable = true;
		this.minX = minX;
		this.minY = minY;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxY = maxY;
		this.maxZ = maxZ;
		this.markAll = invisible;
	}

	/**
	 * A visitable node keeps non-visitable nodes as its children and forwards visitable ones to
	 * those children. A non-visitable node keeps any node that overlaps it. A visitable node added
	 * before any non-visitable one is stored nowhere, and only an error message is printed.
	 */
	public void addVolume(VolumeNode node) {
		if (visitable) {

			if (!node.visitable) {
				if (children == null)
					children = new Vector();
				children.addElement(node);
			} else {
				if (children != null) {
					for (int i = 0; i < children.size(); i++)
						((VolumeNode) children.elementAt(i)).addVolume(node);
					if (children.size() == 0)
						System.out.println("Error. Trying to add collidable volume when no visitable volume exists");
					return;
				}
				System.out.println("Error. Trying to add collidable volume when the visitable volume vector not even initiated.");
			}
		}

		else {
			if (overlaps(node)) {
				if (children == null)
					children = new Vector();
				children.addElement(node);
			}
		}

	}

	public boolean isVisitable() {
		return visitable;
	}

	/**
	 * Each child is compacted before the list is dropped, so the whole subtree ends up on arrays.
	 */
	public void compact() {
		if (children != null) {
			subnodes = new VolumeNode[children.size()];
			for (int i = 0; i < children.size(); i++) {
				subnodes[i] = (VolumeNode) children.elementAt(i);
				subnodes[i].compact();
			}
			children.removeAllElements();
			children.setSize(0);
			children = null;
		}
		System.gc();
	}

	public void markGrid(Collider box) {
		// Each low/high pair is the overlap of this node and the box on one axis; for example, box
		// x 0..10 and node x 5..20 give 5..10.
		int low1 = box.minX > minX ? box.minX : minX;
		int high1 = box.maxX < maxX ? box.maxX : maxX;
		int low2 = box.minY > minY ? box.minY : minY;
		int high2 = box.maxY < maxY ? box.maxY : maxY;
		int low3 = box.minZ > minZ ? box.minZ : minZ;
		int high3 = box.maxZ < maxZ ? box.maxZ : maxZ;

		// Touching faces count as overlap here, unlike in overlaps(); a node with no overlap also
		// skips its subnodes.
		if (high1 < low1 || high2 < low2 || high3 < low3)
			return; // Does not overlap
		if (markAll)
			box.inside = true;

		// corners is indexed [x][y][z], with 0 for the box's min side and 1 for its max side; a
		// corner takes this node's visitable flag when the overlap reaches it. In the 5..10
		// example only +x corners can be set.
		if (high2 == box.maxY) { //top
			if (low1 == box.minX && low3 == box.minZ)
				box.corners[0][1][0] = visitable;
			if (low1 == box.minX && high3 == box.maxZ)
				box.corners[0][1][1] = visitable;
			if (high1 == box.maxX && low3 == box.minZ)
				box.corners[1][1][0] = visitable;
			if (high1 == box.maxX && high3 == box.maxZ)
				box.corners[1][1][1] = visitable;
		}
		if (low2 == box.minY) { //bottom
			if (low1 == box.minX && low3 == box.minZ)
				box.corners[0][0][0] = visitable;
			if (low1 == box.minX && high3 == box.maxZ)
				box.corners[0][0][1] = visitable;
			if (high1 == box.maxX && low3 == box.minZ)
				box.corners[1][0][0] = visitable;
			if (high1 == box.maxX && high3 == box.maxZ)
				box.corners[1][0][1] = visitable;
		}

		// The next test holds when the overlap reaches at least one unit above the box bottom.
		// Each face whose center line the overlap crosses then gets a flag: sideFlags[0] for -x
		// and +x, sideFlags[1] for -z and +z.
		if (!box.isFlat) { // Check outer corner
			// Does the volume reach one unit above the bottom of the box?
			if (((box.minY + 1) < high2 ? (box.minY + 1) : high2) == box.minY + 1) {
				if (low3 == box.minZ && low1 <= box.centerX && box.centerX <= high1) {
					box.sideFlags[1][0] = visitable;
				}
				if (high3 == box.maxZ && low1 <= box.centerX && box.centerX <= high1) {
					box.sideFlags[1][1] = visitable;
				}
				if (low1 == box.minX && low3 <= box.centerZ && box.centerZ <= high3) {
					box.sideFlags[0][0] = visitable;
				}
				if (high1 == box.maxX && low3 <= box.centerZ && box.centerZ <= high3) {
					box.sideFlags[0][1] = visitable;
				}
			}

			// Only nodes that reach the box bottom set edgeFlags, which clip the overlap to the
			// box's low/high rectangle and flag each rectangle corner it reaches, indexed [x][z].
			if (low2 == box.minY) { // On base level

				int minX = box.lowX > low1 ? box.lowX : low1;
				int maxX = box.highX < high1 ? box.highX : high1;
				int minZ = box.lowZ > low3 ? box.lowZ : low3;
				int maxZ = box.highZ < high3 ? box.highZ : high3;

				// Do rectangles touch?
				if (maxX >= minX && maxZ >= minZ) {
					if (minX == box.lowX && minZ == box.lowZ) { //-x,-z
						box.edgeFlags[0][0] = visitable;
					}
					if (minX == box.lowX && maxZ == box.highZ) { //-x,+z
						box.edgeFlags[0][1] = visitable;
					}
					if (maxX == box.highX && minZ == box.lowZ) { //+x,-z
						box.edgeFlags[1][0] = visitable;
					}
					if (maxX == box.highX && maxZ == box.highZ) { //+x,+z
						box.edgeFlags[1][1] = visitable;
					}
				}
			}

		}

		if (subnodes == null)
			return;
		for (int i = 0; i < subnodes.length; i++)
			subnodes[i].markGrid(box);
	}

	/**
	 * Widens bounds to enclose every non-visitable node reached and never narrows it. Descent
	 * stops at non-visitable nodes and at visitable nodes with an empty subnode array.
	 */
	public void extendBounds(VolumeNode bounds) {
		if (!visitable || subnodes.length == 0) {
			if (!visitable) {
				if (this.minX < bounds.minX)
					bounds.minX = this.minX;
				if (this.minY < bounds.minY)
					bounds.minY = this.minY;
				if (this.minZ < bounds.minZ)
					bounds.minZ = this.minZ;
				if (this.maxX > bounds.maxX)
					bounds.maxX = this.maxX;
				if (this.maxY > bounds.maxY)
					bounds.maxY = this.maxY;
				if (this.maxZ > bounds.maxZ)
					bounds.maxZ = this.maxZ;
			}
			return;
		}
		for (int i = 0; i < subnodes.length; i++) {
			subnodes[i].extendBounds(bounds);
		}
	}

	/**
	 * Writes one boolean per grid cell for height y; a node whose y range excludes y is skipped
	 * along with its subnodes.
	 */
	public void markVisible(TerrainLayers layers, int y, boolean[][] visible) {
		if (y < minY || y > maxY)
			return;
		// If not leaf node clear all
		if (visitable && subnodes != null) {
			// A visitable node with subnodes first sets every cell to false, so only its subtree
			// decides the result.
			for (int x = 0; x < layers.columnCountX; x++)
				for (int z = 0; z < layers.columnCountZ; z++)
					visible[x][z] = false;
		} else {
			// Clip to the grid, which starts at originX in x and originZ in z, with 256 units
			// per cell. For example, start 0 and minX..maxX 300..700 give cells [1, 2), so only
			// cell 1.
			int estart = (minX > layers.originX ? minX : layers.originX);
			int sstart = (minZ > layers.originZ ? minZ : layers.originZ);
			// maxX is inclusive, so maxX + 1 is the exclusive end unless the grid ends first.
			int eend = (layers.originX + layers.columnCountX * 256 <= maxX ? layers.originX + layers.columnCountX
					* 256 : maxX + 1);
			int send = (layers.originZ + layers.columnCountZ * 256 <= maxZ ? layers.originZ + layers.columnCountZ
					* 256 : maxZ + 1);

			estart = (estart - layers.originX) / 256;
			sstart = (sstart - layers.originZ) / 256;
			eend = (eend - layers.originX) / 256;
			send = (send - layers.originZ) / 256;

			// If the node covers any cells set their flags
			if (eend > estart && send > sstart) {
				// Non-visitable nodes mark their cells true and visitable leaves mark them false,
				// unless markAll forces true.
				boolean val = (markAll ? true : !visitable);
				for (int x = estart; x < eend; x++) {
					for (int z = sstart; z < send; z++) {
						visible[x][z] = val;
					}
				}
			}
		}

		if (subnodes == null)
			return;
		for (int i = 0; i < subnodes.length; i++)
			subnodes[i].markVisible(layers, y, visible);
		return;
	}

	/**
	 * Handles both the list and the array, so the subtree is freed whether or not compact() has
	 * run.
	 */
	public void clear() {
		if (children != null) {
			for (int i = 0; i < children.size(); i++)
				((VolumeNode) children.elementAt(i)).clear();
			children.removeAllElements();
			children.setSize(0);
			children = null;
			System.gc();
		}

		if (subnodes != null) {
			for (int i = 0; i < subnodes.length; i++) {
				if (subnodes[i] != null) {
					subnodes[i].clear();
					subnodes[i] = null;
				}
			}
			subnodes = null;
			System.gc();
			return;
		}
	}

	private boolean overlaps(VolumeNode node) {
		int minX2 = node.minX;
		int minY2 = node.minY;
		int minZ2 = node.minZ;
		int maxX2 = node.maxX;
		int maxY2 = node.maxY;
		int maxZ2 = node.maxZ;

		// Half-open test per axis, with min inclusive and max exclusive, so boxes spanning x 0..10
		// and 10..20 do not overlap.
		return ((minX <= minX2 && minX2 < maxX || minX2 <= minX && minX < maxX2) && (minY <= minY2 && minY2 < maxY || minY2 <= minY
				&& minY < maxY2) && (minZ <= minZ2 && minZ2 < maxZ || minZ2 <= minZ && minZ < maxZ2));
	}
}

/*
 * Builds and draws a barrier of three textured quads: a flat square at floor height and two
 * upright quads whose edges scroll downward and wrap, clamped to the fence's height range. The
 * constructor seeds a zero-size box at one point. setup then centres the geometry on that box,
 * shrinks the stored bounds that contains tests, and fills the vertex and texture buffers, so it
 * must run before render. render advances the scroll by a fixed step each call and draws with the
 * static shared texture. The static horizontal flag, combined with the type, picks which vertical
 * plane the upright quads lie in.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

///////////////////////////////////////////////////
///////　Fence クラス   //////////////////////
///////////////////////////////////////////////////

//기물
public final class Fence
{
	public static boolean  horizontal = true;
	public static int barMargin = 8, borderWidth = 32;
	public int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
	public int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
	
	public static Texture barTexture = null;
	int rendererProperties;
	int numPrimitives;
	int[] vertexBuffer, normalBuffer, textureBuffer, colorBuffer;
	
	int[] startPos = new int[2], endPos = new int[2];
	int[] startIndices = new int[4], endIndices = new int[4];
	
	public Fence(int x, int y, int z)
	{
		maxX = minX = x;
		maxY = minY = y;
		maxZ = minZ = z;
	}
	
	/**
	 * The span along z for types 1 and 2, or along x otherwise, less twice barMargin and halved,
	 * is the floor square's half size on both axes. E.g. minX 0, maxX 256, type 0 gives (256-16)/2
	 * = 120. The later pass with borderWidth gives (256-64)/2 = 96 and leaves the stored bounds at
	 * that size.
	 */
	public final void setup(int minX, int minZ, int maxX, int y, int maxZ, int type)
	{
		rendererProperties = 67121200;
	    final int[] tempTexCoords = { 32,  0, 63,  0, 63, 31, 32, 31 };
	    numPrimitives = 3;
		vertexBuffer = new int[12 * numPrimitives];
		textureBuffer = new int[8 * numPrimitives];
		normalBuffer = new int[0];
		colorBuffer = new int[0];
		
		int centerX = (this.minX + this.maxX) / 2;
		int centerZ = (this.minZ + this.maxZ) / 2;
		
		int tex = 0;
		int eff = 0;
		if (type == 1 || type == 2)
		{
			eff = maxZ;
			tex = minZ;
		}
		else
		{
			eff = maxX;
			tex = minX;
		}

		int tempFenceSize = 0;
		tempFenceSize = eff - tex - barMargin*2;
		tempFenceSize = tempFenceSize/2;

		this.minX = centerX - tempFenceSize;
		this.maxX = centerX + tempFenceSize;
		
		minY = y;

		this.minZ = centerZ - tempFenceSize;
		this.maxZ = centerZ + tempFenceSize;
		
		// first quad: flat bar at the bottom
		vertexBuffer[1] = vertexBuffer[4] = vertexBuffer[7] = vertexBuffer[10] = minY;
		
		vertexBuffer[0] = this.minX;
		vertexBuffer[2] = this.minZ;
		
		vertexBuffer[3] = this.minX;
		vertexBuffer[5] = this.maxZ;
		
		vertexBuffer[6] = this.maxX;
		vertexBuffer[8] = this.maxZ;
		
		vertexBuffer[9] = this.maxX;
		vertexBuffer[11] = this.minZ;
		
		for (int i = 0; i < tempTexCoords.length; i++)
			textureBuffer[i] = tempTexCoords[i];
		
		// the two scrolling upright quads
		if (type == 1 || type == 2)
		{
			eff = maxZ;
			tex = minZ;
		}
		else
		{
			eff = maxX;
			tex = minX;
		}
		tempFenceSize = 0;
		tempFenceSize = eff - tex - borderWidth*2;
		tempFenceSize = tempFenceSize/2;

		this.minX = centerX - tempFenceSize;
		this.maxX = centerX + tempFenceSize;

		this.minZ = centerZ - tempFenceSize;
		this.maxZ = centerZ + tempFenceSize;
		
		// Each quad takes 12 ints, three per vertex. Indices 13 and 16 hold the top y of the first
		// upright quad and 19 and 22 its bottom, recorded so render can move them.
		startIndices[0] = 13;
		startIndices[1] = 16;
		vertexBuffer[16] = vertexBuffer[13] = startPos[0] = maxY;
		
		endIndices[0] = 19;
		endIndices[1] = 22;
		vertexBuffer[22] = vertexBuffer[19] = endPos[0] = minY;
		
		// For one combination of flag and type the quad lies in the plane x = centre and spans z;
		// otherwise it lies in z = centre and spans x.
		if (horizontal ^ (type == 1 || type == 2))
		{
			vertexBuffer[12] = vertexBuffer[15] = vertexBuffer[18] = vertexBuffer[21] = centerX;
			vertexBuffer[14] = this.minZ;
			vertexBuffer[17] = this.maxZ;
			vertexBuffer[20] = this.maxZ;
			vertexBuffer[23] = this.minZ;
		}
		else
		{
			vertexBuffer[14] = vertexBuffer[17] = vertexBuffer[20] = vertexBuffer[23] = centerZ;
			vertexBuffer[12] = this.minX;
			vertexBuffer[15] = this.maxX;
			vertexBuffer[18] = this.maxX;
			vertexBuffer[21] = this.minX;
		}
		
		startIndices[2] = 25;
		startIndices[3] = 28;
		// The second upright quad starts one fence height above the first, from maxY up to maxY
		// plus the height. As both scroll down, one enters the visible range while the other
		// leaves it.
		vertexBuffer[28] = vertexBuffer[25] = startPos[1] =
				(maxY + (maxY - minY));
		
		endIndices[2] = 31;
		endIndices[3] = 34;
		vertexBuffer[34] = vertexBuffer[31] = endPos[1] = maxY;
		
		if (horizontal ^ (type == 1 || type == 2))
		{
			vertexBuffer[24] = vertexBuffer[27] = vertexBuffer[30] = vertexBuffer[33] = centerX;
			vertexBuffer[26] = this.minZ;
			vertexBuffer[29] = this.maxZ;
			vertexBuffer[32] = this.maxZ;
			vertexBuffer[35] = this.minZ;
		}
		else
		{
			vertexBuffer[26] = vertexBuffer[29] = vertexBuffer[32] = vertexBuffer[35] = centerZ;
			vertexBuffer[24] = this.minX;
			vertexBuffer[27] = this.maxX;
			vertexBuffer[30] = this.maxX;
			vertexBuffer[33] = this.minX;
		}
		
		// texture coordinates of the scrolling quads
		for (int i = 1; i < numPrimitives; i++)
		{
			textureBuffer[8*i + 0] = 0;
			textureBuffer[8*i + 1] = 0;
			
			textureBuffer[8*i + 2] = 31;
			textureBuffer[8*i + 3] = 0;
			
			textureBuffer[8*i + 4] = 31;
			textureBuffer[8*i + 5] = 63;
			
			textureBuffer[8*i + 6] = 0;
			textureBuffer[8*i + 7] = 63;
		}
	}
	
	public final boolean contains(Vector3D point)
	{
		// The tests are strict on every side, so boundary points are outside, and a box still at
		// its constructor size, with min equal to max, contains nothing.
		if (minX < point.x && point.x < maxX &&
			minY < point.y && point.y < maxY &&
			minZ < point.z && point.z < maxZ)
			return true;
		return false;
	}
	
	/**
	 * Both quads drop 600 per unit of time, 12 per call with render's 1/50 step. When a top
	 * reaches minY, that quad jumps up one cycle and keeps its overshoot: minY 0, maxY 100 and top
	 * -4 give bottom 96 and top 196.
	 */
	private void animate(float deltaTime)
	{
		for (int i = 1; i >= 0; i--)
		{
			startPos[i] -= (int)(600.0f * deltaTime);
			endPos[i] -= (int)(600.0f * deltaTime);
			if (startPos[i] <= minY)
			{
				endPos[i] = maxY - (minY - startPos[i]);
				startPos[i] = maxY + (maxY - minY) - (minY - startPos[i]);
			}
		}
	}
	
	public final void render(AffineTrans trans, Graphics3D g3d,
			FigureLayout layout, Effect3D effect)
	{
		// The step is fixed per call, so the scroll speed follows how often render is called.
		animate(1/50.0f);
		
		// Clamping to the fence's height range cuts off the parts of each quad above maxY or below
		// minY.
		vertexBuffer[startIndices[0]] = vertexBuffer[startIndices[1]] =
				Math.min(startPos[0], maxY);
		vertexBuffer[endIndices[0]] = vertexBuffer[endIndices[1]] =
				Math.max(endPos[0], minY);
		vertexBuffer[startIndices[2]] = vertexBuffer[startIndices[3]] =
				Math.min(startPos[1], maxY);
		vertexBuffer[endIndices[2]] = vertexBuffer[endIndices[3]] =
				Math.max(endPos[1], minY);
		
		AffineTrans origTransform = layout.getAffineTrans();
		layout.setAffineTrans(trans);
		
		// Transparency is forced on for the bars, and the caller's setting is restored afterwards.
		boolean origTransparency = effect.isTransparency();
		effect.setTransparency(true);
		g3d.renderPrimitives(barTexture, 0, 0, layout, effect,
				rendererProperties, numPrimitives, vertexBuffer, normalBuffer, textureBuffer, colorBuffer);
		effect.setTransparency(origTransparency);
		
		layout.setAffineTrans(origTransform);
	}
}

/*
 * Holds one level's geometry and lookup tables in public arrays filled by other classes, plus
 * static helpers that shift vertices, pick weighted random indices and reorder quad corners. Every
 * constructor reseeds the static rng with 0, so random picks repeat the same sequence for each new
 * map. For the same reason, pickWeighted and a random mutateCell cannot run before the first map
 * is built. release empties the collision tree and drops most arrays. checkCollision forwards to
 * the tree only while optimized is true, and both the constructor and release leave it false.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Random;

public final class LevelMap {
	public RenderBuffers[] items;
	public int[] order;
	public int rowCount;
	public int columnCount;
	public int layerCount;
	public int[] depthMarks;
	public SpatialNode collisionTree;
	public int frameLimit = 60;
	public int spriteCountB;
	public GridBox[] sprites;
	public int spriteCount;
	public Vector3D[] vertsD;
	public int vertCountD;
	public Vector3D[] vertsC;
	public int vertCountC;
	public BoundingBox[] tiles;
	public int tileCount;
	public PathWalker[] blocks;
	public int blockCount;
	public Vector3D[] vertsB;
	public int vertCountB;
	public int vertCountA;
	public SpawnPoint[] cellsA;
	public Vector3D[] vertsA;
	public int countA;
	public int countB;
	public int maxCount = 1000;
	public Vector3D targetPos;
	public Vector3D camPos;
	/**
	 * checkCollision does nothing while this is false; release in this class only ever sets it to
	 * false.
	 */
	public boolean optimized = false;
	public int spriteCountC;
	public int[][] pillarCellsB;
	public int[][] pillarCells;
	public int[][] tileCellsB;
	public int[][] tileCells;
	public int[][] wallCellsB;
	public int[][] wallCells;
	public int[] edgeB;
	public int[] edgeA;
	public int[][] floorCells;
	public int[][] ceilCells;
	public int[][] backCells;
	public int[][] frontCells;
	public int[] offsetRight;
	public int[] offsetLeft;
	public int[] lowestRight;
	public int[] lowestLeft;
	public int[][] upperRight;
	public int[][] upperLeft;
	public int[][] bottomCells;
	public int[][] topCells;
	public int[] heightTop;
	public int[] heightTable;
	public int selectedId = -1;
	public int[] spanB;
	public int[] spanA;
	public int[] layerMinA;
	public int[][] rightCells;
	public int[][] leftCells;

	/**
	 * After this, findLowestOffset and any code reading the dropped arrays fail until the tables
	 * are rebuilt. targetPos, camPos, items, order and the counts are kept.
	 */
	public final void release() {
		this.collisionTree.clear();
		this.optimized = false;
		this.leftCells = null;
		this.rightCells = null;
		this.lowestLeft = null;
		this.lowestRight = null;
		this.upperLeft = null;
		this.upperRight = null;
		this.topCells = null;
		this.bottomCells = null;
		this.offsetLeft = null;
		this.offsetRight = null;
		this.frontCells = null;
		this.backCells = null;
		this.floorCells = null;
		this.ceilCells = null;
		this.edgeA = null;
		this.edgeB = null;
		this.wallCells = null;
		this.wallCellsB = null;
		this.pillarCells = null;
		this.pillarCellsB = null;
		this.spanA = null;
		this.spanB = null;
		this.tileCells = null;
		this.tileCellsB = null;
		this.heightTable = null;
		this.vertsA = null;
		this.cellsA = null;
		this.vertsB = null;
		this.blocks = null;
		this.tiles = null;
		this.vertsC = null;
		this.vertsD = null;
		this.sprites = null;
		System.gc();
	}

	/**
	 * A probe passed while the tree is not optimized is left untouched apart from the printed
	 * message.
	 */
	public final void checkCollision(ViewProbe viewProbe) {
		if (!this.optimized) {
			System.out.println("ERROR. Collision tree not optimized.");
			return;
		}
		this.collisionTree.applyToProbe(viewProbe);
	}

	/**
	 * Checks flag tables in a fixed order and returns the offset paired with the first nonzero
	 * flag. The order is: leftCells[i][layer] for i below layerCount gives topCells, then
	 * rightCells gives bottomCells, then upperLeft[layer][i] for i below columnCount gives
	 * frontCells, then upperRight gives backCells, then lowestLeft and lowestRight give offsetLeft
	 * and offsetRight. If every flag is zero it prints a message and returns 0, which can also be
	 * a real result.
	 */
	public final int findLowestOffset(int layer) {
		int lowestOffset;
		for (lowestOffset = 0; lowestOffset < this.layerCount; ++lowestOffset) {
			if (this.leftCells[lowestOffset][layer] != 0) {
				return this.topCells[lowestOffset][layer];
			}
		}
		for (lowestOffset = 0; lowestOffset < this.layerCount; ++lowestOffset) {
			if (this.rightCells[lowestOffset][layer] != 0) {
				return this.bottomCells[lowestOffset][layer];
			}
		}
		for (lowestOffset = 0; lowestOffset < this.columnCount; ++lowestOffset) {
			if (this.upperLeft[layer][lowestOffset] != 0) {
				return this.frontCells[layer][lowestOffset];
			}
		}
		for (lowestOffset = 0; lowestOffset < this.columnCount; ++lowestOffset) {
			if (this.upperRight[layer][lowestOffset] != 0) {
				return this.backCells[layer][lowestOffset];
			}
		}
		if (this.lowestLeft[layer] != 0) {
			return this.offsetLeft[layer];
		}
		if (this.lowestRight[layer] != 0) {
			return this.offsetRight[layer];
		}
		System.out.println(new StringBuffer("SUPER-ERROR! No lowest offset found for layer ").append(layer).toString());
		return 0;
	}

	// Shifts each vertex slightly, picking the shift from its own coordinates.
	public static void jitterVertices(int[] vertices, int offset, int count) {
		// The array holds x, y, z triples and count is a number of vertices, so count * 3 entries
		// starting at offset are visited.
		for (int i = offset; i < offset + count * 3; i += 3) {
			// Addition binds tighter than the shift and the mask, so choice is bits 8 and 9 of x +
			// y + z. A sum of 0 gives 0, so x rises by 16 and, through the fall-through, z drops
			// by 16. A sum of 256 gives 1 and changes nothing, 512 gives 2 and only lowers z by
			// 16, and 768 gives 3 and lowers x by 24.
			int choice = vertices[i] + vertices[i + 1] + vertices[i + 2] >> 8 & 3;
			switch (choice) {
				case 0:
					vertices[i] = vertices[i] + 16;
					// fall-through
				case 2:
					vertices[i + 2] = vertices[i + 2] - 16;
					break;
				case 3:
					vertices[i] = vertices[i] - 24;
					break;
			}
		}
	}

	private static boolean tablesReady = false;
	public static final int[] sideFlags = new int[]{0, 0, 63, 63};
	public static final int[] flagTable = new int[]{0, 0, 63, 63};
	public static final int[][] sideTables = new int[][]{{64, 0, 127, 63}, {128, 0, 191, 63}, {192, 0, 255, 63}, {192, 128, 255, 191}};
	public static final int[] rangeLimits = new int[]{64, 128, 127, 191};
	public static final int[] maskTable = new int[]{0, 128, 63, 191};

	public static final int[] bandOffsets = new int[]{0, 64, 63, 127};

	/**
	 * Holds relative weights until the first pickWeighted call, which rewrites this array and
	 * probWeightsB in place into cumulative thresholds.
	 */
	public static int[] probWeights = new int[]{30, 30, 30, 10};

	public static final boolean[] usedFlags = new boolean[4];
	public static final int[][] regionRects = new int[][]{{64, 64, 127, 127}, {128, 64, 191, 127}, {192, 64, 255, 127}, {128, 128, 191, 191}};

	public static int[] probWeightsB = new int[]{30, 30, 30, 10};
	public static final boolean[] usedFlagsB = new boolean[4];

	/**
	 * weights must already hold cumulative thresholds, such as probWeights after normalizing. The
	 * first threshold at or above the roll wins. With 30, 30, 30, 10 turned into about 30%, 60%,
	 * 90% and 100% of Integer.MAX_VALUE, a roll at 45% returns 1. Math.abs of Integer.MIN_VALUE
	 * stays negative, so that roll returns 0.
	 */
	public static int pickWeighted(int[] weights) {
		// The flag keeps the in-place normalizing from running a second time, which would sum the
		// thresholds again.
		if (!tablesReady) {
			normalizeCumulative(probWeights);
			normalizeCumulative(probWeightsB);
			tablesReady = true;
		}
		int roll = Math.abs(rng.nextInt());
		for (int idx = 0; idx < weights.length; ++idx) {
			if (roll <= weights[idx]) {
				return idx;
			}
		}
		System.out.println("ERROR - ska inte komma hit!");
		return 0;
	}

	// Turns the weights into cumulative thresholds spread over the positive int range.
	private static void normalizeCumulative(int[] weights) {
		// For example, {30, 30, 30, 10} sums to 100 with running totals 30, 60, 90, 100. Each
		// total is scaled by Integer.MAX_VALUE / 100, so the last threshold sits near the top of
		// the int range, and the float math makes all of them approximate.
		int total = 0;
		int[] cumulative = new int[weights.length];
		for (int i = 0; i < weights.length; ++i) {
			total += weights[i];
			cumulative[i] = total;
		}
		for (int i = 0; i < weights.length; ++i) {
			weights[i] = (int)((float)cumulative[i] * ((float)Integer.MAX_VALUE / (float)total));
		}
	}

	/**
	 * Treats verts[offset] to verts[offset + 7] as four (x, y) points P0 to P3 and reorders them
	 * by a 3-bit pattern. The pattern comes from the x, y, z triple at idx, so the same triple
	 * always gives the same result. When skipBase is true the pattern comes from rng instead and
	 * idx is unused. With enable set, pattern bits 1 and 2 first move coordinates to the midpoint
	 * of P0 and P2. Then bits 0 and 1 rotate the points, and bit 2 mirrors the x values.
	 */
	public static void mutateCell(int[] verts, int idx, int offset, boolean skipBase, boolean enable) {
		int pattern = 0;
		if (!skipBase) {
			int xSum = verts[idx] + verts[idx + 1] + verts[idx + 2];
			int aux = xSum >> 11 & 3;
			int aux2 = xSum >> 13 & 3;
			// Because & binds tighter than ^, this takes bits 8 to 10 of the sum and xors bits
			// 11–12 and 13–14 into the low two bits. For example, a sum of 6656 gives 2 ^ 3 ^ 0 =
			// 1: with enable, the case-0 midpoints apply, the points rotate one slot, and nothing
			// is mirrored.
			pattern = xSum >> 8 & 7 ^ aux ^ aux2;
		} else {
			pattern = rng.nextInt() & 7;
		}
		int xMid = (verts[offset + 0] + verts[offset + 4]) / 2;
		int yMid = (verts[offset + 1] + verts[offset + 5]) / 2;
		if (enable) {
			// Each case sets two x entries and two y entries to the midpoint; which ones depends
			// on pattern bits 1 and 2.
			switch (pattern & 6) {
				case 0:
					verts[offset + 4] = xMid;
					verts[offset + 6] = xMid;
					verts[offset + 1] = yMid;
					verts[offset + 7] = yMid;
					break;
				case 2:
					verts[offset + 4] = xMid;
					verts[offset + 6] = xMid;
					verts[offset + 3] = yMid;
					verts[offset + 5] = yMid;
					break;
				case 4:
					verts[offset + 0] = xMid;
					verts[offset + 2] = xMid;
					verts[offset + 3] = yMid;
					verts[offset + 5] = yMid;
					break;
				case 6:
					verts[offset + 0] = xMid;
					verts[offset + 2] = xMid;
					verts[offset + 1] = yMid;
					verts[offset + 7] = yMid;
					break;
			}
		}
		switch (pattern & 3) {
			case 0:
				// no swap needed
				break;
			// Each point moves one slot later and P3 wraps around to P0.
			case 1: {
				int tmpX = verts[offset + 6];
				int tmpY = verts[offset + 7];
				verts[offset + 6] = verts[offset + 4];
				verts[offset + 7] = verts[offset + 5];
				verts[offset + 4] = verts[offset + 2];
				verts[offset + 5] = verts[offset + 3];
				verts[offset + 2] = verts[offset + 0];
				verts[offset + 3] = verts[offset + 1];
				verts[offset + 0] = tmpX;
				verts[offset + 1] = tmpY;
				break;
			}
			// Swaps P0 with P2 and P1 with P3.
			case 2: {
				int tmpX = verts[offset + 4];
				int tmpY = verts[offset + 5];
				verts[offset + 4] = verts[offset + 0];
				verts[offset + 5] = verts[offset + 1];
				verts[offset + 0] = tmpX;
				verts[offset + 1] = tmpY;
				tmpX = verts[offset + 6];
				tmpY = verts[offset + 7];
				verts[offset + 6] = verts[offset + 2];
				verts[offset + 7] = verts[offset + 3];
				verts[offset + 2] = tmpX;
				verts[offset + 3] = tmpY;
				break;
			}
			// Each point moves one slot earlier and P0 wraps around to P3.
			case 3: {
				int tmpX = verts[offset + 0];
				int tmpY = verts[offset + 1];
				verts[offset + 0] = verts[offset + 2];
				verts[offset + 1] = verts[offset + 3];
				verts[offset + 2] = verts[offset + 4];
				verts[offset + 3] = verts[offset + 5];
				verts[offset + 4] = verts[offset + 6];
				verts[offset + 5] = verts[offset + 7];
				verts[offset + 6] = tmpX;
				verts[offset + 7] = tmpY;
				break;
			}
		}
		// Swaps only the x values, P0 with P3 and P1 with P2; the y values stay.
		if ((pattern & 4) != 0) {
			int tmpX = verts[offset + 0];
			verts[offset + 0] = verts[offset + 6];
			verts[offset + 6] = tmpX;
			tmpX = verts[offset + 2];
			verts[offset + 2] = verts[offset + 4];
			verts[offset + 4] = tmpX;
		}
	}

	/**
	 * Shared by pickWeighted and mutateCell, and null until the first LevelMap is constructed.
	 */
	private static Random rng = null;

	public LevelMap() {
		this.targetPos = new Vector3D();
		this.camPos = new Vector3D();
		this.collisionTree = new SpatialNode(true);
		// Replaces the generator other maps were using, so every new map restarts the same random
		// sequence.
		rng = new Random(0L);
	}
}

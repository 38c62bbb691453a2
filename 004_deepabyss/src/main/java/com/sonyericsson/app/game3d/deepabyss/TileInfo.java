/*
 * Groups tile constants, a static tileBytes array shared by all instances, a current id that
 * starts at -1, and per-instance commands and quad count.
 */
package com.sonyericsson.app.game3d.deepabyss;

public class TileInfo {
	public static final int MASK_FULL = 0xFE000001;
	public static final int MASK_HALF = 0x04003000;
	public static final int ENTRY_SIZE = 12;
	public static final int ENTRY_COUNT = 8;

	public static int[] tileBytes;

	public static int currentId = -1;
	public int[] commands;
	public int quadCount;
}

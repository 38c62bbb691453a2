/*
 * Tracks an axis-aligned box around a moving centre and sums the hit marks on its eight corners
 * into a bitmask of contact sides. Callers first call setCenter, which clears every mark and the
 * cache. They then set entries of corners, and of sideFlags, edgeFlags and inside for a collider
 * that setRadius or setExtents made non-flat, and read getFlags last. getFlags computes the result
 * once and caches it until the next setCenter, so marks set after the first getFlags are not seen.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class Collider {
    public static final int NONE = 0;
    public static final int Y_LOW = 1;
    public static final int Y_HIGH = 2;
    public static final int X_LOW = 4;
    public static final int X_HIGH = 8;
    public static final int Z_LOW = 16;
    public static final int Z_HIGH = 32;
    public static final int TOUCHES_EDGE = 64;
    public static final int FULL = 128;
    public static final int INSIDE = 256;
    public boolean isFlat = true;
    /**
     * Indexed [y][x][z]: 0 is the low side and 1 the high side of each axis, as getFlags reads
     * them.
     */
    public boolean[][][] corners;
    /**
     * Row 0 pushes toward Y_LOW or Y_HIGH and row 1 toward Z_LOW or Z_HIGH; getFlags reads it only
     * when isFlat is false.
     */
    public boolean[][] sideFlags;
    public boolean[][] edgeFlags;
    public boolean touchesEdge;
    public boolean inside;
    private int dy;
    private int dx;
    private int dz;
    private int cachedFlags;
    private boolean cached;
    private int halfX;
    private int halfY;
    private int halfZ;
    private int extentX;
    private int extentZ;
    public int centerX;
    public int centerY;
    public int centerZ;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int minZ;
    public int maxZ;
    public int lowX;
    public int highX;
    public int lowZ;
    public int highZ;

    public Collider(int half) {
        halfZ = half;
        halfY = half;
        halfX = half;
        corners = new boolean[2][2][2];
    }

    public Collider(int halfX, int halfY, int halfZ) {
        this.halfX = halfX;
        this.halfY = halfY;
        this.halfZ = halfZ;
        corners = new boolean[2][2][2];
    }

    /**
     * Switches to non-flat mode and allocates the side and edge arrays that setCenter and getFlags
     * then use, so it must run before setCenter.
     */
    public void setRadius(int radius) {
        extentZ = radius;
        extentX = radius;
        sideFlags = new boolean[2][2];
        edgeFlags = new boolean[2][2];
        isFlat = false;
    }

    public void setExtents(int extentX, int extentZ) {
        this.extentX = extentX;
        this.extentZ = extentZ;
        sideFlags = new boolean[2][2];
        edgeFlags = new boolean[2][2];
        isFlat = false;
    }

    public void setCenter(Vector3D center) {
        cached = false;
        corners[0][0][0] = false;
        corners[0][0][1] = false;
        corners[0][1][0] = false;
        corners[0][1][1] = false;
        corners[1][0][0] = false;
        corners[1][0][1] = false;
        corners[1][1][0] = false;
        corners[1][1][1] = false;
        touchesEdge = false;
        inside = false;
        // The box bounds use the constructor's half sizes; the low and high X and Z values below
        // use the separate extents.
        minX = center.x - halfX;
        maxX = center.x + halfX;
        minY = center.y - halfY;
        maxY = center.y + halfY;
        minZ = center.z - halfZ;
        maxZ = center.z + halfZ;
        if (isFlat) {
            return;
        }
        centerX = center.x;
        centerY = center.y;
        centerZ = center.z;
        sideFlags[0][0] = false;
        sideFlags[0][1] = false;
        sideFlags[1][0] = false;
        sideFlags[1][1] = false;
        edgeFlags[0][0] = false;
        edgeFlags[0][1] = false;
        edgeFlags[1][0] = false;
        edgeFlags[1][1] = false;
        lowX = center.x - extentX;
        highX = center.x + extentX;
        lowZ = center.z - extentZ;
        highZ = center.z + extentZ;
    }

    public int getFlags() {
        if (cached) {
            return cachedFlags;
        }
        // With no corner marked, the result is NONE, plus INSIDE (256) if inside is set.
        if (!corners[0][0][0] && !corners[0][0][1] && !corners[0][1][0]
                && !corners[0][1][1] && !corners[1][0][0] && !corners[1][0][1]
                && !corners[1][1][0] && !corners[1][1][1]) {
            cachedFlags = 0;
            if (inside) {
                cachedFlags += 256;
            }
            cached = true;
            return cachedFlags;
        }
        if (corners[0][0][0] && corners[0][0][1] && corners[0][1][0]
                && corners[0][1][1] && corners[1][0][0] && corners[1][0][1]
                && corners[1][1][0] && corners[1][1][1]) {
            // With every corner marked, the result is FULL, plus TOUCHES_EDGE for a non-flat
            // collider, whatever edgeFlags hold.
            cachedFlags = 128 + (isFlat ? 0 : 64);
            if (inside) {
                cachedFlags += 256;
            }
            cached = true;
            return cachedFlags;
        }
        // Otherwise each marked corner votes -1 or +1 on each axis by its indices. For example,
        // marking only corners[0][0][0] and [0][1][0] gives dy -2, dx 0 and dz -2, so the result
        // is Y_LOW + Z_LOW = 17.
        dy = 0;
        dx = 0;
        dz = 0;
        if (corners[0][1][0]) {
            dy--;
            dx++;
            dz--;
        }
        if (corners[0][1][1]) {
            dy--;
            dx++;
            dz++;
        }
        if (corners[1][1][0]) {
            dy++;
            dx++;
            dz--;
        }
        if (corners[1][1][1]) {
            dy++;
            dx++;
            dz++;
        }
        if (corners[0][0][0]) {
            dy--;
            dx--;
            dz--;
        }
        if (corners[0][0][1]) {
            dy--;
            dx--;
            dz++;
        }
        if (corners[1][0][0]) {
            dy++;
            dx--;
            dz--;
        }
        if (corners[1][0][1]) {
            dy++;
            dx--;
            dz++;
        }
        if (!isFlat) {
            if (sideFlags[0][0]) {
                dy--;
            }
            if (sideFlags[0][1]) {
                dy++;
            }
            if (sideFlags[1][0]) {
                dz--;
            }
            if (sideFlags[1][1]) {
                dz++;
            }
            touchesEdge = edgeFlags[0][0] || edgeFlags[0][1]
                    || edgeFlags[1][0] || edgeFlags[1][1];
        }
        // Each axis adds its low bit for a negative sum, its high bit for a positive one and
        // nothing for a tie, so opposing marks cancel out.
        cachedFlags = 0;
        if (dy < 0) {
            cachedFlags++;
        } else {
            if (dy > 0) {
                cachedFlags += 2;
            }
        }
        if (dx < 0) {
            cachedFlags += 4;
        } else {
            if (dx > 0) {
                cachedFlags += 8;
            }
        }
        if (dz < 0) {
            cachedFlags += 16;
        } else {
            if (dz > 0) {
                cachedFlags += 32;
            }
        }
        if (touchesEdge) {
            cachedFlags += 64;
        }
        if (inside) {
            cachedFlags += 256;
        }
        cached = true;
        return cachedFlags;
    }
}

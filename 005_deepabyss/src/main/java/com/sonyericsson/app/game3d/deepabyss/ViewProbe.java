/*
 * Keeps a box centered on a point and collects which of its corners and faces a SpatialNode
 * traversal touches, then packs them into a bit code. Use it in order: construct it with
 * half-sizes, optionally call setExtents to enable the face fields, then for each query call
 * updateBounds, SpatialNode.applyToProbe and computeCode. computeCode caches its result until the
 * next updateBounds.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class ViewProbe {
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int minZ;
    public int maxZ;
    public int centerX;
    public int centerZ;
    public int innerMinX;
    public int innerMaxX;
    public int innerMinZ;
    public int innerMaxZ;
    public boolean flat;
    /**
     * Indexed [x][y][z], where 0 is the min side and 1 the max side of each axis.
     */
    public boolean[][][] octants;
    public boolean[][] nearFaces;
    public boolean[][] outerFaces;
    public boolean partial;
    public boolean special;

    private int code;
    private int signX;
    private int signY;
    private int signZ;
    private boolean codeValid;
    private int x;
    private int y;
    private int z;
    private int extentX;
    private int extentZ;

    public ViewProbe(int halfWidth, int halfHeight, int halfDepth) {
        this.x = halfWidth;
        this.y = halfHeight;
        this.z = halfDepth;
        // Stays flat until setExtents, so nearFaces and outerFaces are null and skipped until
        // then.
        this.flat = true;
        this.octants = new boolean[2][2][2];
    }

    public final void setExtents(int extX, int extZ) {
        this.extentX = extX;
        this.extentZ = extZ;
        // Allocating these and clearing flat makes updateBounds and applyToProbe also track the
        // near faces and the inner rectangle.
        this.nearFaces = new boolean[2][2];
        this.outerFaces = new boolean[2][2];
        this.flat = false;
    }

    public final void updateBounds(Vector3D center) {
        // Invalidates the cached code so the next computeCode recomputes it from fresh flags.
        this.codeValid = false;
        this.octants[0][0][0] = false;
        this.octants[0][0][1] = false;
        this.octants[0][1][0] = false;
        this.octants[0][1][1] = false;
        this.octants[1][0][0] = false;
        this.octants[1][0][1] = false;
        this.octants[1][1][0] = false;
        this.octants[1][1][1] = false;
        this.partial = false;
        this.special = false;
        this.minX = center.x - this.x;
        this.maxX = center.x + this.x;
        this.minY = center.y - this.y;
        this.maxY = center.y + this.y;
        this.minZ = center.z - this.z;
        this.maxZ = center.z + this.z;

        if (this.flat)
            return;

        this.centerX = center.x;
        this.centerZ = center.z;
        this.nearFaces[0][0] = false;
        this.nearFaces[0][1] = false;
        this.nearFaces[1][0] = false;
        this.nearFaces[1][1] = false;
        this.outerFaces[0][0] = false;
        this.outerFaces[0][1] = false;
        this.outerFaces[1][0] = false;
        this.outerFaces[1][1] = false;
        this.innerMinX = center.x - this.extentX;
        this.innerMaxX = center.x + this.extentX;
        this.innerMinZ = center.z - this.extentZ;
        this.innerMaxZ = center.z + this.extentZ;
    }

    // Bit flags: 1/2 = -x/+x, 4/8 = -y/+y, 16/32 = -z/+z, 64 = partial,
    // 128 = all octants set, 256 = special.
    public final int computeCode() {
        // Returns the cached code until updateBounds resets the flags.
        if (this.codeValid)
            return this.code;

        // With no corner set the code is 0, plus 256 if special.
        if ((!this.octants[0][0][0]) && (!this.octants[0][0][1]) && (!this.octants[0][1][0]) && (!this.octants[0][1][1]) && (!this.octants[1][0][0]) && (!this.octants[1][0][1]) && (!this.octants[1][1][0]) && (!this.octants[1][1][1])) {
            this.code = 0;
            if (this.special)
                this.code += 256;
            this.codeValid = true;
            return this.code;
        }

        if ((this.octants[0][0][0]) && (this.octants[0][0][1]) && (this.octants[0][1][0]) && (this.octants[0][1][1]) && (this.octants[1][0][0]) && (this.octants[1][0][1]) && (this.octants[1][1][0]) && (this.octants[1][1][1])) {
            // With all corners set, 64 is added whenever the probe is not flat, whatever
            // outerFaces holds.
            this.code = 128 + (this.flat ? 0 : 64);
            if (this.special)
                this.code += 256;
            this.codeValid = true;
            return this.code;
        }

        this.signX = 0;
        this.signY = 0;
        this.signZ = 0;

        // Each set corner votes ±1 on each axis. With only [0][0][0] and [0][0][1] set, signX is
        // -2, signY is -2 and signZ is 0, giving code 5.
        if (this.octants[0][1][0]) { --this.signX; ++this.signY; --this.signZ; }
        if (this.octants[0][1][1]) { --this.signX; ++this.signY; ++this.signZ; }
        if (this.octants[1][1][0]) { ++this.signX; ++this.signY; --this.signZ; }
        if (this.octants[1][1][1]) { ++this.signX; ++this.signY; ++this.signZ; }
        if (this.octants[0][0][0]) { --this.signX; --this.signY; --this.signZ; }
        if (this.octants[0][0][1]) { --this.signX; --signY; ++this.signZ; }
        if (this.octants[1][0][0]) { ++this.signX; --this.signY; --this.signZ; }
        if (this.octants[1][0][1]) { ++this.signX; --signY; ++this.signZ; }

        if (!this.flat) {
            // Each near face adds one more vote on its axis.
            if (this.nearFaces[0][0]) --this.signX;
            if (this.nearFaces[0][1]) ++this.signX;
            if (this.nearFaces[1][0]) --this.signZ;
            if (this.nearFaces[1][1]) ++this.signZ;
            this.partial = (this.outerFaces[0][0]) || (this.outerFaces[0][1]) || (this.outerFaces[1][0]) || (this.outerFaces[1][1]);
        }

        this.code = 0;

        // The sign of each sum sets at most one bit per axis; a zero sum sets neither.
        if (this.signX < 0)
            this.code += 1;
        else if (this.signX > 0)
            this.code += 2;

        if (this.signY < 0)
            this.code += 4;
        else if (this.signY > 0)
            this.code += 8;

        if (this.signZ < 0)
            this.code += 16;
        else if (this.signZ > 0)
            this.code += 32;

        if (this.partial)
            this.code += 64;

        if (this.special)
            this.code += 256;

        this.codeValid = true;

        return this.code;
    }
}

/*
 * Holds an axis-aligned box as min and max corners, which callers assign, and tests whether a
 * point lies inside it, with both bounds inclusive.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class BoundingBox
{
    public Vector3D min;
    public Vector3D max;
    public Vector3D point;

    public BoundingBox()
    {
        this.point = new Vector3D();
    }

    public final boolean contains(final float x, final float y, final float z)
    {
        return x >= this.min.x && x <= this.max.x && y >= this.min.y && y <= this.max.y && z >= this.min.z && z <= this.max.z;
    }
}

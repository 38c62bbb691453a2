package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Represents a 3D BoundingBox.
 * 
 */
public class BoundingBox {

    /**
     * The minimum bounds.
     */
    public Vector3D min;

    /**
     * The maximum bounds.
     */
    public Vector3D max;

    public Vector3D force = new Vector3D();

    /**
     * Creates a new instance of BoundingBox.
     */
    public BoundingBox() {
    }

    /**
     * Creates a new instance of BoundingBox.
     * 
     * @param min The minimum bounds.
     * @param max The maximum bounds.
     */
    public BoundingBox(Vector3D min, Vector3D max) {
        // Stores the given vectors without copying them, so later changes to them move this box.
        this.min = min;
        this.max = max;
    }

    /**
     * @param x
     * @param y
     * @param z
     * @return True if this BoundingBox contains the point
     */
    public boolean contains(float x, float y, float z) {
        // Bounds are inclusive on all axes. A box whose min exceeds its max on any axis contains
        // no point.
        return x >= min.x && x <= max.x && y >= min.y && y <= max.y && z >= min.z
                && z <= max.z;
    }

}

// Stand-in for the Micro3D v3 renderer's vector: computes for real in its fixed point (4096 = 1.0).
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public Vector3D(Vector3D v) {
        set(v);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    /** Scales this vector to length 4096; a zero vector stays zero. */
    public void unit() {
        double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (len > 0) {
            set((int) Math.round(x * 4096.0 / len), (int) Math.round(y * 4096.0 / len),
                    (int) Math.round(z * 4096.0 / len));
        }
    }

    /** Plain sum of the products, not rescaled (two 4096-long vectors give 4096 * 4096 * cos). */
    public static int innerProduct(Vector3D a, Vector3D b) {
        return (int) ((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z);
    }

    /** this = this x v, not rescaled; callers unit() the result. */
    public void outerProduct(Vector3D v) {
        long cx = (long) y * v.z - (long) z * v.y;
        long cy = (long) z * v.x - (long) x * v.z;
        long cz = (long) x * v.y - (long) y * v.x;
        set((int) cx, (int) cy, (int) cz);
    }
}

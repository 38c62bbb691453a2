// Stand-in for the Micro3D v3 renderer's math helpers: computes for real in its fixed point
// (4096 = 1.0, 4096 angle units = one turn).
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
    }

    public static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
    }

    /** Integer square root. */
    public static int sqrt(int value) {
        return (int) Math.sqrt(value);
    }
}

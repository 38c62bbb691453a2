// Stand-in for the Micro3D v3 renderer's light: draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Light {
    public Light(Vector3D direction, int directional, int ambient) {
    }
}

// Stand-in for the Micro3D v3 renderer's texture: draws nothing; only checks that the bitmap
// resource exists.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    public Texture(String name, boolean forModel) throws IOException {
        Figure.open(name).close();
    }

    public void dispose() {
    }
}

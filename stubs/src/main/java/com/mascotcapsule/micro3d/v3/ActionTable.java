// Stand-in for the Micro3D v3 renderer's animation table: draws nothing; only checks that the
// resource exists. The placeholder files hold no frame data, so every action has FRAMES frames.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {
    static final int FRAMES = 90;

    public ActionTable(String name) throws IOException {
        Figure.open(name).close();
    }

    public int getNumActions() {
        return 1;
    }

    /** Frame count in 16.16 fixed point. */
    public int getNumFrames(int action) {
        return FRAMES << 16;
    }
}

// Stand-in for the Micro3D v3 renderer's model: draws nothing; only checks that the model
// resource exists.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class Figure {
    public Figure(String name) throws IOException {
        open(name).close();
    }

    public void setTexture(Texture texture) {
    }

    public void setPosture(ActionTable actions, int action, int frame) {
    }

    /** The resource from the running MIDlet's jar (or the class path); IOException when missing. */
    static InputStream open(String name) throws IOException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        InputStream in = (midlet != null ? midlet.getClass() : Figure.class).getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        return in;
    }
}

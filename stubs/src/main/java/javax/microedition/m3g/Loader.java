package javax.microedition.m3g;

import java.io.IOException;

/** Stand-in for JSR-184 (M3G) Loader: parses no scene file, so every load fails as an unreadable file does. */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        throw new IOException("M3G files cannot be read by this stand-in: " + name);
    }
}

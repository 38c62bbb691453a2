package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Image2D: converts nothing. */
public class Image2D extends Object3D {
    public static final int RGB = 99;

    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
    }
}

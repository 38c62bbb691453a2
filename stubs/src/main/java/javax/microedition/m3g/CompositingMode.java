package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) CompositingMode: nothing is drawn, so the settings are not kept. */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    public void setBlending(int mode) {
    }

    public void setAlphaThreshold(float threshold) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }
}

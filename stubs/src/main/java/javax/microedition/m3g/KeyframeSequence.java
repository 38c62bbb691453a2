package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) KeyframeSequence: nothing is animated. */
public class KeyframeSequence extends Object3D {
    public void setRepeatMode(int mode) {
    }
}

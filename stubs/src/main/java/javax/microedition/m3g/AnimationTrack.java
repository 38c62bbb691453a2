package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) AnimationTrack: no scene is loaded, so no track has a sequence. */
public class AnimationTrack extends Object3D {
    public KeyframeSequence getKeyframeSequence() {
        return null;
    }
}

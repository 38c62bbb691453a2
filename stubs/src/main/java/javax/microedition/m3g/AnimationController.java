package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) AnimationController: nothing is animated. */
public class AnimationController extends Object3D {
    public void setSpeed(float speed, int worldTime) {
    }
}

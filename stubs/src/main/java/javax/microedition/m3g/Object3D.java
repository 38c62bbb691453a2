package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Object3D: no scene file is ever read here, so no object carries a user ID. */
public abstract class Object3D {
    public Object3D find(int userID) {
        return null;
    }

    public int animate(int time) {
        return 0;
    }

    public AnimationTrack getAnimationTrack(int index) {
        throw new IndexOutOfBoundsException("no animation tracks");
    }
}

package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Transformable: keeps its translation; nothing is drawn, so scale and rotation are not kept. */
public abstract class Transformable extends Object3D {
    private final float[] t = new float[3];

    public void scale(float sx, float sy, float sz) {
    }

    public void setTranslation(float tx, float ty, float tz) {
        t[0] = tx; t[1] = ty; t[2] = tz;
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(t, 0, xyz, 0, 3);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
    }
}

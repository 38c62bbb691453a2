package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Camera: nothing is drawn, so the projection is not kept. */
public class Camera extends Node {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}

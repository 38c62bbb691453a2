package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) World: nothing is drawn, so background and camera are not kept. */
public class World extends Group {
    public void setBackground(Background background) {
    }

    public void setActiveCamera(Camera camera) {
    }
}

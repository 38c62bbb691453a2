package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Background: nothing is drawn, so the image is not kept. */
public class Background extends Object3D {
    public void setImage(Image2D image) {
    }
}

package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Appearance: no scene is loaded, so no texture is ever set; nothing is drawn. */
public class Appearance extends Object3D {
    public Texture2D getTexture(int index) {
        return null;
    }

    public void setCompositingMode(CompositingMode mode) {
    }
}

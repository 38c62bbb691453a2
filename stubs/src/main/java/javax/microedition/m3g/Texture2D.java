package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Texture2D: keeps its image, draws nothing. */
public class Texture2D extends Transformable {
    private Image2D image;

    public Image2D getImage() {
        return image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }
}

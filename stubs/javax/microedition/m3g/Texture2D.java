/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): a texture over an Image2D.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private final Image2D image;

    /**
     * No power-of-two size check, unlike JSR 184.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }
}

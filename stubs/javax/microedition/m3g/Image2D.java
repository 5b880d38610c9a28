/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): an image of a given size; its pixels are not kept.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;

    private final int format, width, height;

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}

/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Texture2D, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {

    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;

    Image2D image;
    /** Texture2D.FUNC_MODULATE. */
    int blending = 227;
    /** Texture2D.WRAP_REPEAT. */
    int wrapS = 241;
    int wrapT = 241;
    /** Texture2D.FILTER_BASE_LEVEL. */
    int levelFilter = 208;
    int imageFilter = FILTER_NEAREST;

    Texture2D() {
    }

    public Texture2D(Image2D image) {
        setImage(image);
    }

    /** The image's width and height must be powers of two. */
    public void setImage(Image2D image) {
        if (!powerOfTwo(image.width) || !powerOfTwo(image.height)) {
            throw new IllegalArgumentException("Texture size is not a power of two");
        }
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    private static boolean powerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }

    void references(Vector refs) {
        refs.addElement(image);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Texture2D t = (Texture2D) copy;
        t.image = image;
        t.blending = blending;
        t.setWrapping(wrapS, wrapT);
        t.setFiltering(levelFilter, imageFilter);
    }
}

/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Image2D, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format;
    int width;
    int height;

    Image2D() {
    }

    /** format is Image2D.ALPHA (96) to RGBA (100); image is a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        this.format = format;
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Image2D image = (Image2D) copy;
        image.format = format;
        image.width = width;
        image.height = height;
    }
}

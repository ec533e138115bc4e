/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Background, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Background extends Object3D {

    public static final int REPEAT = 33;

    int color;
    Image2D image;
    /** Background.BORDER. */
    int modeX = 32;
    int modeY = 32;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    public void setColor(int argb) {
        color = argb;
    }

    /** Also resets the crop rectangle to the whole image. */
    public void setImage(Image2D image) {
        this.image = image;
        if (image != null) {
            setCrop(0, 0, image.width, image.height);
        }
    }

    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        cropWidth = width;
        cropHeight = height;
    }

    void references(Vector refs) {
        add(refs, image);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Background b = (Background) copy;
        b.color = color;
        b.image = image;
        b.setImageMode(modeX, modeY);
        b.setCrop(cropX, cropY, cropWidth, cropHeight);
    }
}

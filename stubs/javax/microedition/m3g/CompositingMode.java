/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class CompositingMode, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;

    /** CompositingMode.REPLACE. */
    int blending = 68;

    public void setBlending(int mode) {
        blending = mode;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((CompositingMode) copy).blending = blending;
    }
}

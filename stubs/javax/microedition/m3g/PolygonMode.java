/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class PolygonMode, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_NONE = 162;

    /** PolygonMode.CULL_BACK. */
    int culling = 160;

    public void setCulling(int mode) {
        culling = mode;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((PolygonMode) copy).culling = culling;
    }
}

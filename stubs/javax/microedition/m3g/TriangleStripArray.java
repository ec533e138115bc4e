/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class TriangleStripArray, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    int[] indices;
    int[] stripLengths;

    TriangleStripArray() {
    }

    /** Keeps the arrays as given; nothing here changes them afterwards. */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices;
        this.stripLengths = stripLengths;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((TriangleStripArray) copy).indices = indices;
        ((TriangleStripArray) copy).stripLengths = stripLengths;
    }
}

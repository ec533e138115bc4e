/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class VertexArray, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    int componentCount;
    int componentSize;
    /** componentCount values per vertex. */
    short[] values;

    VertexArray() {
    }

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        componentCount = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount,
                numVertices * componentCount);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        VertexArray a = (VertexArray) copy;
        a.componentCount = componentCount;
        a.componentSize = componentSize;
        a.values = new short[values.length];
        System.arraycopy(values, 0, a.values, 0, values.length);
    }
}

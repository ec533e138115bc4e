/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class VertexBuffer, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class VertexBuffer extends Object3D {

    VertexArray positions;
    VertexArray normals;
    VertexArray colors;
    /** VertexArray per texture unit; null where a unit has none. */
    Vector texCoords = new Vector();

    /** Nothing is drawn, so scale and bias are not kept. */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    /** Nothing is drawn, so scale and bias are not kept. */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index >= this.texCoords.size()) {
            this.texCoords.setSize(index + 1);
        }
        this.texCoords.setElementAt(texCoords, index);
    }

    void references(Vector refs) {
        add(refs, positions);
        add(refs, normals);
        add(refs, colors);
        for (int i = 0; i < texCoords.size(); i++) {
            add(refs, (Object3D) texCoords.elementAt(i));
        }
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        VertexBuffer b = (VertexBuffer) copy;
        b.positions = positions;
        b.normals = normals;
        b.colors = colors;
        for (int i = 0; i < texCoords.size(); i++) {
            b.setTexCoords(i, (VertexArray) texCoords.elementAt(i), 1, null);
        }
    }
}

/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Mesh, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Mesh extends Node {

    VertexBuffer vertexBuffer;
    IndexBuffer[] indexBuffers;
    Appearance[] appearances;

    Mesh() {
    }

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        init(vertices, new IndexBuffer[] {submesh}, new Appearance[] {appearance});
    }

    void init(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException("Index buffer is null");
            }
        }
        if (vertices == null) {
            throw new NullPointerException("Vertex buffer is null");
        }
        vertexBuffer = vertices;
        indexBuffers = submeshes;
        this.appearances = appearances;
    }

    void references(Vector refs) {
        refs.addElement(vertexBuffer);
        for (int i = 0; i < indexBuffers.length; i++) {
            refs.addElement(indexBuffers[i]);
            add(refs, appearances[i]);
        }
    }

    /** The copy shares the vertex buffer, index buffers and appearances. */
    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Mesh) copy).init(vertexBuffer, indexBuffers, appearances);
    }
}

/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Appearance, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {

    /** Texture2D per texture unit; null where a unit has none. */
    Vector textures = new Vector();
    PolygonMode polygonMode;
    CompositingMode compositingMode;

    public void setTexture(int index, Texture2D texture) {
        if (index >= textures.size()) {
            textures.setSize(index + 1);
        }
        textures.setElementAt(texture, index);
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    void references(Vector refs) {
        for (int i = 0; i < textures.size(); i++) {
            add(refs, (Object3D) textures.elementAt(i));
        }
        add(refs, polygonMode);
        add(refs, compositingMode);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Appearance a = (Appearance) copy;
        for (int i = 0; i < textures.size(); i++) {
            a.setTexture(i, (Texture2D) textures.elementAt(i));
        }
        a.polygonMode = polygonMode;
        a.compositingMode = compositingMode;
    }
}

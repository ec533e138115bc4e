/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class World, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class World extends Group {

    Camera activeCamera;
    Background background;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    void references(Vector refs) {
        super.references(refs);
        add(refs, activeCamera);
        add(refs, background);
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((World) copy).activeCamera = activeCamera;
        ((World) copy).background = background;
    }
}

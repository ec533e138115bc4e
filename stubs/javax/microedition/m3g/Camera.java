/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Camera, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {

    float fovy;
    float aspectRatio;
    float near;
    float far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Camera) copy).setPerspective(fovy, aspectRatio, near, far);
    }
}

/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Light, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

public class Light extends Node {

    public static final int AMBIENT = 128;
    public static final int OMNI = 130;

    /** Light.DIRECTIONAL. */
    int mode = 129;
    float intensity = 1;
    int color = 0xFFFFFF;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Light light = (Light) copy;
        light.mode = mode;
        light.intensity = intensity;
        light.color = color;
    }
}

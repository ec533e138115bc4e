/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class IndexBuffer, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}

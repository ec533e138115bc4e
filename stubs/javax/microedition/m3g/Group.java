/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Group, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child instanceof World || child.parent != null) {
            throw new IllegalArgumentException("Child is a World or already has a parent");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("Child is this group or its ancestor");
            }
        }
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    void references(Vector refs) {
        for (int i = 0; i < children.size(); i++) {
            refs.addElement(children.elementAt(i));
        }
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        for (int i = 0; i < children.size(); i++) {
            ((Group) copy).addChild((Node) ((Node) children.elementAt(i)).duplicate());
        }
    }
}

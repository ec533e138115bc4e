/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Object3D, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {

    int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** No animation tracks exist in this project, so there is nothing to update. */
    public int animate(int time) {
        return 0;
    }

    /** Returns this object if its user ID matches, else the first match reachable from it. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Vector refs = new Vector();
        references(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) getClass().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        copyTo(copy);
        return copy;
    }

    /** Adds the objects this one references directly. */
    void references(Vector refs) {
    }

    /** Copies this object's state into a new instance of its own class. */
    void copyTo(Object3D copy) {
        copy.userID = userID;
    }

    static void add(Vector refs, Object3D ref) {
        if (ref != null) {
            refs.addElement(ref);
        }
    }
}

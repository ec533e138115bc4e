/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Node, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Node extends Transformable {

    Node parent;

    /** The transform from this node's coordinates to target's; false without a common ancestor. */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        Vector path = new Vector();
        for (Node n = this; n != null; n = n.parent) {
            path.addElement(n);
        }
        Node common = target;
        while (common != null && !path.contains(common)) {
            common = common.parent;
        }
        if (common == null) {
            return false;
        }
        Transform t = new Transform();
        for (Node n = target; n != common; n = n.parent) {
            n.compose(t, true);
        }
        for (int i = path.indexOf(common) - 1; i >= 0; i--) {
            ((Node) path.elementAt(i)).compose(t, false);
        }
        transform.m = t.m;
        return true;
    }
}

/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): a node holding child nodes.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    /**
     * Only null is checked; JSR 184 also rejects a child that already has a parent.
     */
    public void addChild(Node child) {
        if (child == null)
            throw new NullPointerException();
        children.addElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID) {
        if (getUserID() == userID)
            return this;
        for (int i = 0; i < children.size(); i++) {
            Object3D found = getChild(i).find(userID);
            if (found != null)
                return found;
        }
        return null;
    }
}

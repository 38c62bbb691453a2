package javax.microedition.m3g;

import java.util.Vector;

/** Stand-in for JSR-184 (M3G) Group: holds its children, a node has one parent at most. */
public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null || child == this || child.parent != null) {
            throw new IllegalArgumentException();
        }
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (children.removeElement(child)) {
            child.parent = null;
        }
    }
}

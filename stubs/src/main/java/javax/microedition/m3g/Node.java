package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Node. */
public abstract class Node extends Transformable {
    Group parent;
}

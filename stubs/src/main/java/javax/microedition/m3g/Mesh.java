package javax.microedition.m3g;

/** Stand-in for JSR-184 (M3G) Mesh. */
public class Mesh extends Node {
}

/*
 * Holds an int buffer with a count, a shared static buffer, and a -1 marker.
 */
package com.sonyericsson.app.game3d.deepabyss;

public final class RenderBuffers {

    public static int NONE = -1;

    public int count;
    public int[] values;

    public static int[] sharedBuffer;
}

// Stand-in for the Micro3D v3 renderer's drawing context: draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public void bind(Graphics g) {
    }

    public void release(Graphics g) {
    }

    public void flush() {
    }

    /**
     * Draws nothing, unlike Micro3D, which renders the figure into the bound Graphics.
     */
    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] uvs, int[] colors) {
    }

    public void drawCommandList(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int[] commands) {
    }
}

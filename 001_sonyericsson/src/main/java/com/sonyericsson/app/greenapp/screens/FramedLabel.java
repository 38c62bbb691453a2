/*
 * Draws a text label inside a rectangular frame: the text is drawn two pixels in from the top-left
 * corner, then the border is drawn over the full area in the label's border color.
 */
package com.sonyericsson.app.greenapp.screens;

import com.sonyericsson.jme.ui.TextLabel;

import javax.microedition.lcdui.Graphics;

final class FramedLabel extends TextLabel {
    public FramedLabel(ScoreOverviewScreen scoreOverviewScreen, String text, String caption) {
        super(text, null);
    }

    protected final void drawContent(Graphics graphics, int x, int y, int width, int height) {
        super.drawContent(graphics, x + 2, y + 2, width, height);
        graphics.setColor(getBorderColor());
        graphics.drawRect(x, y, width, height);
    }
}

/*
 * Check box item that draws its box as one of two cached images and its label as wrapped, colored
 * text, using fixed pixel offsets. drawContent and drawFocus both cut the width by 17 and add 2 to
 * the height before drawing, so the box, the label and the focus frame line up; setSize reserves
 * the same 2 extra pixels.
 */
package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.jme.ui.BaseScreen;
import com.sonyericsson.jme.ui.CheckBoxItem;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;

import javax.microedition.lcdui.Graphics;

/**
 * A custom check item.
 */
final class CheckItem extends CheckBoxItem {

    public CheckItem(final String text) {
        super(text);
    }

    protected final void attach(final BaseScreen screen) {
        super.attach(screen);
    }

    /**
     * Set the size with two extra pixels of height.
     */
    protected final void setSize(int width, int height) {
        super.setSize(width, height + 2);
    }

    protected final void updateMetrics() {
        super.updateMetrics();
    }

    /**
     * Draw a rectangle around the item and then the focus.
     */
    protected final void drawFocus(Graphics g, int x, int y, int width, int height) {
        // The area is shifted in place so the frame and the base focus use the same box; for
        // example, a 200-wide item at x=0 gets a frame starting at x=5 that is 184 pixels wide.
        width -= 17;
        y -= 4;
        x += 6;
        height += 2;

        // draw frame
        g.drawRect(x - 1, y - 1, width + 1, height + 1);

        super.drawFocus(g, x, y, width, height);
    }

    /**
     * Draw the label of the text item the correct adapted color.
     */
    protected final void drawLabel(Graphics g, int x, int y, int width, int height) {
        // The label starts 6 pixels past the box and gets the remaining width minus 2; with
        // boxSize 16 and width 183, it starts 22 pixels right of x and wraps within 165.
        int w = width - boxSize - 2;
        int xAdjusted = x + boxSize + 2 + 4;

        if (label != null) {
            GraphicsUtils.drawWrappedText(
                    g,        xAdjusted,  y-1,  w,                             height,        label, labelFont,     labelAlignment | Graphics.TOP,  (useNormalColor ? backgroundColor : disabledColor),    true);
        }
    }

    protected final void paintBox(Graphics g, int x, int y, int width, int height, boolean checked) {
        y -= 2;
        y += GraphicsUtils.alignOffset(boxSize, height, false, Graphics.TOP);

        if (checked) {
        	g.drawImage(ImageCache.getImage( "/images/welcome_check_selected.png" ), x, y, Graphics.LEFT | Graphics.TOP);
        }
        else {
        	g.drawImage(ImageCache.getImage( "/images/welcome_check_empty.png" ), x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draw the check box and its label.
     */
    protected final void drawContent(Graphics g, int x, int y, int width, int height) {
        width -= 17;
        y--;
        x += 11;
        height += 2;

        // paintBox gets boxSize as its width, so only drawLabel sees the reduced item width; x
        // moves 11 right here, 5 more than in drawFocus.
        paintBox(g, x, y, boxSize, height, checked);
        drawLabel(g, x, y, width, height);
    }
}

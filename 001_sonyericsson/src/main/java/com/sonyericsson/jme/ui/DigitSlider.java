/*
 * Draws a Slider as ten numbered rounded buttons, 1 to 10, filled up to the end of the value bar,
 * and leaves out the focus frame.
 */
package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.GraphicsUtils;

public class DigitSlider extends Slider {

    private int borderColor2;

    private static final int COLOR_R = 152;
    private static final int COLOR_G = 253;
    private static final int COLOR_B = 0;

    public DigitSlider(final String label, final int min, final int max) {
        super(label, min, max);
        final UiHooks uiHooks = UiHooks.current;
        if (uiHooks != null) {
            uiHooks.componentCreated(this);
        }
    }

    public final void setBorderColor2(final int red, final int green, final int blue) {
        borderColor2 = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    /**
     * Left empty so that no focus frame is drawn.
     */
    protected void drawFocus(final Graphics g,
    final int x, final int y, final int width, final int height) {
    }

    protected void drawContent(final Graphics g,

    final int barStart, final int y, final int width, final int height) {
        int barEnd = barStart + barWidth(width);
        int x = barStart;

        final Font font = owner.getFont();

        // Each button is a tenth of the width, and the tenth button takes the rounding remainder;
        // for example, a width of 105 gives nine buttons of 10 and one of 15.
        final int buttonWidth = width / 10;

        g.setColor(borderColor);
        g.setFont(font);

        String text;

        for (int i = 1; i <= 10; i++) {
            text = i + "";

            final int bw = (i == 10) ? width - buttonWidth * 9 : buttonWidth;

            // Buttons that lie wholly inside the bar get barColor. The last such button, whose
            // neighbour would cross barEnd, is outlined in borderColor2. Example: width 100 at 35%
            // fills buttons 1 to 3 and gives button 3 the second border, while the rest use
            // focusColor.
            if (x + bw <= barEnd && x + bw + bw > barEnd) {
                g.setColor(barColor);
                g.fillRoundRect(x, y + 1, bw - 2, height - 2, 8, 8);

                g.setColor(borderColor2);
                g.drawRoundRect(x, y + 1, bw - 2, height - 2, 8, 8);
            } else if (x + bw <= barEnd) {
                g.setColor(barColor);
                g.fillRoundRect(x, y + 1, bw - 2, height - 2, 8, 8);

                g.setColor(borderColor);
                g.drawRoundRect(x, y + 1, bw - 2, height - 2, 8, 8);
            } else {
                g.setColor(focusColor);
                g.fillRoundRect(x, y + 1, bw - 2, height - 2, 8, 8);

                g.setColor(borderColor);
                g.drawRoundRect(x, y + 1, bw - 2, height - 2, 8, 8);
            }

            // Labels are always drawn in black, whatever the button colour.
            g.setColor(0, 0, 0);
            g.drawString(text,

            x + GraphicsUtils.textAlignOffset(text, font, bw, true, 2),

            y + GraphicsUtils.textAlignOffset(text, font, height, false, 16),
                    Graphics.TOP | Graphics.LEFT);

            x += bw;
        }
    }
}

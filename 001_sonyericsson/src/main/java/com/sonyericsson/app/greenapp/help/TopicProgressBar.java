/*
 * Draws the help progress bar as a percentage. The bar image is shown, the part past the current
 * value is covered with the frame colour, and the percentage is printed over it. HelpTopicDetail
 * creates it, sets its range and value, and calls its draw methods directly.
 */
package com.sonyericsson.app.greenapp.help;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.jme.ui.DigitSlider;

final class TopicProgressBar extends DigitSlider {
    private Image barImage;
    private int textColor = 0x22598d;
    private int frameColor = 0xffffff;
    private Font labelFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public TopicProgressBar(HelpTopicDetail p, String labelText, int minValue, int maxValue) {
        // minValue and maxValue are not passed on; the range is set later through setRange.
        super(labelText, 0, 0);
        attach(p);
        barImage = ImageCache.getImage("/images/help_detail_bar.png");
    }

    protected final void updateMetrics() {
        super.updateMetrics();
        // The size follows the bar image's height and is 2 pixels narrower than the content width.
        setSize(getContentWidth() - 2, barImage.getHeight());
    }

    protected final void drawLabel(Graphics g, int x, int y, int w, int h) {
        super.drawLabel(g, x, y, w, h);
    }

    protected final void drawFocus(Graphics g, int x, int y, int w, int h) {
        super.drawFocus(g, x, y, w, h);
    }

    protected final void drawContent(Graphics g, int x, int y, int w, int h) {
        w += 2;
        w -= 2;
        // Each step adds 20 percent. For example, value 2 gives 200 / 5 = 40; with w = 100, blue
        // is 40, so the white fill starts 40 pixels into the frame and the image shows only to its
        // left.
        int level = (int) ((100.0 * getValue()) / 5.0);

        int blue = (int) (w * (level / 100.0));

        g.drawImage(barImage, x + 4, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(frameColor);
        g.drawRect(x + 2 + 1, y, w, h);
        g.fillRect(x + 2 + 1 + blue, y + 1, w - blue, h);
        GraphicsUtils.drawWrappedText(g, x + 2 + 1, y + 2, w, barImage.getHeight(), level + "%", labelFont2, Graphics.TOP | Graphics.VCENTER, textColor, false);
    }

    public final int getContentHeight() {
        return barImage.getHeight();
    }
}

/*
 * Holds an integer value within a range and draws it as a filled bar. In animated mode it draws a
 * band that widens from the centre and restarts, and no value is shown. The animated band's bounds
 * are set in setSize, which updateMetrics calls with the owner's width.
 */
package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.GraphicsUtils;

public class Slider extends Widget {

    int barColor;

    private boolean animated;

    private int minValue, maxValue;
    private int value;

    public Slider(final String label, final int min, final int max) {
        super(label);
        setRange(min, max);
        final UiHooks uiHooks = UiHooks.current;
        if (uiHooks != null) {
            uiHooks.componentCreated(this);
        }
    }

    public Slider(final String title, final boolean animated) {
        super(title);
        this.animated = animated;
        final UiHooks uiHooks = UiHooks.current;
        if (uiHooks != null) {
            uiHooks.componentCreated(this);
        }
    }

    /**
     * Values outside the range are clamped to the nearest bound.
     */
    public final void setValue(final int value) {
        this.value = value;
        if (value < minValue) {
            this.value = minValue;
        } else if (value > maxValue) {
            this.value = maxValue;
        }
    }

    public final int getValue() {
        return value;
    }

    /**
     * Resets the value to the new minimum.
     */
    public final void setRange(final int min, final int max) {
        minValue = min;
        maxValue = max;
        value = minValue;
    }

    public final void setBarColor(final int red, final int green, final int blue) {
        barColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    /**
     * Scales the width by the value's fraction of the range; for example, range 0 to 10 at value 3
     * over 100 pixels gives 30. If min equals max, the float division gives NaN, which the int
     * cast turns into 0.
     */
    protected final int barWidth(final int width) {
        return (int) (width * (100.0F * (value - minValue) / (maxValue - minValue) / 100.0F));
    }

    protected void updateMetrics() {
        if (owner != null) {
            contentWidth = owner.width - 4;
            contentHeight = owner.getFont().getHeight() + 2;
            setSize(contentWidth, contentHeight);
        }
    }

    /**
     * In animated mode the band collapses to the centre; for example, a width of 100 puts value,
     * min and max at 50.
     */
    protected final void setSize(final int width, final int height) {
        super.setSize(width, height);
        if (animated) {
            value = minValue = maxValue = contentWidth / 2;
        }
    }

    protected void drawContent(final Graphics g,

    final int x, final int y, final int width, final int height) {
        g.setColor(focusColor);
        g.fillRect(x, y, width, height);

        if (animated) {
            int animationStep = 1;
            final UiHooks uiHooks = UiHooks.current;
            if (uiHooks != null) {
                animationStep = uiHooks.getAnimationStep();
            }

            // x + value - (value - minValue) equals x + minValue, so the band spans minValue to
            // maxValue.
            GraphicsUtils.fillStyledRect(g, x + value - (value - minValue), y, value - minValue
                    + (maxValue - value), height, barColor, animationStep);

            // The band widens from the centre each frame and restarts once it reaches the left edge
            if (minValue > 0) {
                minValue--;
                // maxValue stops at contentWidth, so the right edge can stop before the left edge
                // reaches 0.
                if (maxValue < contentWidth) {
                    maxValue++;
                }
            } else {
                minValue = maxValue = value;
            }

            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
        } else {

            int animationStep = 1;
            final UiHooks uiHooks = UiHooks.current;
            if (uiHooks != null) {
                animationStep = uiHooks.getAnimationStep();
            }

            GraphicsUtils.fillStyledRect(g, x, y, barWidth(width), height, barColor, animationStep);

            g.setColor(borderColor);
            g.drawRect(x, y, width, height);

        }
    }
}

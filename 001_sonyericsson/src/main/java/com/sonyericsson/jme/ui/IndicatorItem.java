package com.sonyericsson.jme.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.GraphicsUtils;

/**
 * A screen with a title that shows a progress indicator.
 */
public class IndicatorItem extends BaseScreen
{
    /**
     * Meter that displays the status
     */
    protected Slider indicator;

    /**
     * Creates an indicator with a title.
     *
     * @param l the title.
     *
     * @param iSteps not used
     *
     * @param fMax not used
     *
     * @see {@link #setProgress(int)}
     */
    public IndicatorItem(String l,
                         int iSteps,
                         int fMax)
    {
        super();
        setTitle(l);

        // iSteps and fMax are not passed on; the slider always gets the same arguments.
        indicator = new Slider(null, 1, 100);
        indicator.attach(this);

        busy = true;
    }

    /**
     * Creates an indicator with a title.
     *
     * @param l the title.
     *
     * @param fixed not used
     *
     * @see {@link #setProgress(int)}
     */
    public IndicatorItem(String l, boolean fixed)
    {
        super();
        setTitle(l);

        indicator = new Slider(null, true);
        indicator.attach(this);

        busy = true;
    }

    public void onEnter(Hashtable p)
    {
        super.onEnter(p);
        indicator.updateMetrics();
        // Metrics are computed on each entry, then the width is narrowed by 4 pixels.
        indicator.setSize(indicator.contentWidth - 4, indicator.contentHeight);
    }

    /**
     * Sets the progress value of the indicator.
     *
     * @param fPercent the value of the progress.
     */
    public void setProgress(int fPercent)
    {
        // The value is passed to the slider unchanged, with no clamping here.
        indicator.setValue(fPercent);
    }

    protected void drawContent(Graphics g, int iX, int iY, int iW, int iH)
    {
        final int barW = indicator.contentWidth;
        final int barH = indicator.contentHeight;

        // Centred horizontally; the vertical offset is then moved up 4 pixels.
        iX += GraphicsUtils.alignOffset(barW, iW,
                                        true, 2);
        iY += GraphicsUtils.alignOffset(barH, iH,
                                        false, 32) - 4;

        indicator.drawFocus(g, iX, iY, barW, barH);
        indicator.drawContent(g, iX, iY, barW, barH);
    }
}

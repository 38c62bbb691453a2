package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.jme.ui.IndicatorItem;
import com.sonyericsson.i18n.GraphicsUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Progress indicator showing a title, a text and an optional icon
 * while the user has to wait.
 */
public class ProgressState extends IndicatorItem {
    /** Title displayed. */
    private String progressTitle;
    /** Text displayed. */
    private String progressText;
    /** Icon displayed. */
    private Image progressIcon;

    /**
     * Constructor.
     */
    public ProgressState() {
        // Passes an empty title; the real title is set in onEnter.
        super("", true);

        // Keeps the inherited face and size and makes the text bold.
        font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    }

    /**
     * Setup the progress state.
     *
     * @param params Parameters used for the progress state
     */
    public final void onEnter(Hashtable params) {
        super.onEnter(params);

        // Without params the title, text and icon from the previous entry are kept. The title is
        // still reapplied on every entry.
        if (params != null) {
            progressTitle = (String)params.get(
                    "com.sonyericsson.app.greenapp.ui.ProgressState.PROGRESS_TITLE");
            progressText = (String)params.get(
                    "com.sonyericsson.app.greenapp.ui.ProgressState.PROGRESS_TEXT");
            progressIcon = (Image)params.get(
                    "com.sonyericsson.app.greenapp.ui.ProgressState.PROGRESS_ICON");
        }

        setTitle(progressTitle);
    }

    /**
     * Draws the indicator background.
     *
     * @param g {@inheritDoc}
     * @param x {@inheritDoc}
     * @param y {@inheritDoc}
     * @param w {@inheritDoc}
     * @param h {@inheritDoc}
     */
    protected final void drawBackground(Graphics g, int x, int y, int w, int h) {
        super.drawBackground(g, x, y, w, h);

        if (progressIcon != null) {
            // Both coordinates are shifted 2 pixels up and left. The y position is also lifted by
            // the command bar height so the icon clears the bar.
            int ix = x + GraphicsUtils.imageAlignOffset(progressIcon, w,
                    true, 4) - 2;
            int iy = y + GraphicsUtils.imageAlignOffset(progressIcon, h,
                    false,
                    32) - commandBarHeight - 2;

            g.drawImage(progressIcon, ix, iy, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    /**
     * Draws the indicator text.
     *
     * @param g {@inheritDoc}
     * @param x {@inheritDoc}
     * @param y {@inheritDoc}
     * @param w {@inheritDoc}
     * @param h {@inheritDoc}
     */
    protected final void drawContent(Graphics g, int x, int y, int w, int h) {
        super.drawContent(g, x, y, w, h);

        // The text is wrapped across the whole content area; a null icon only skips the icon
        // drawing.
        GraphicsUtils.drawWrappedText(g, x, y, w, h, progressText,
                font, 18,
                textColor, true);
    }
}

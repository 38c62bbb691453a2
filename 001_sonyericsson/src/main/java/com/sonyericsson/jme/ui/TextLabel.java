/*
 * Wraps a string to its owner's width and sets contentHeight from the wrapped row count. setText,
 * setSize and updateMetrics each rewrap, and wrapping is skipped until an owner is attached.
 * drawContent draws the text with the owner's font and colour inside a 2-pixel inset on each side.
 */
package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.GraphicsUtils;

public class TextLabel extends Widget
{
    private String text;
    private int alignment = Graphics.HCENTER;

    public TextLabel(final String contentDescription, final String text)
    {
        super(contentDescription);
        setText(text);
        UiHooks uiHooks;
        if((uiHooks = UiHooks.current) != null) uiHooks.componentCreated(this);
    }

    public final void setText(final String text)
    {
        this.text = text;
        wrapText(contentWidth);
    }

    protected final void setSize(final int w, final int h)
    {
        super.setSize(w, h);
        wrapText(w);
    }

    protected void drawContent(final Graphics g, final int x, final int y, final int w, final int h)
    {
        if(text!=null)
        {
            GraphicsUtils.drawWrappedText(g, x + 2, y, w - 4, h, text, owner.font, alignment, owner.textColor, true);
        }
    }

    protected final void updateMetrics()
    {
        if (owner != null)
        {
            // The label spans the owner's width minus its scrollbar.
            contentWidth = owner.width - owner.scrollbarWidth;
            wrapText(contentWidth);
        }
    }

    private void wrapText(final int width)
    {
        if (owner == null)
        {
            return;
        }

        final Font f = owner.getFont();
        final String[] rows;
        if (text != null)
        {
            // Wrapping at width - 4 matches the x + 2, w - 4 inset used by drawContent.
            rows = GraphicsUtils.wrapText(text, width - 4, f);
        }
        else
        {
            rows = new String[]{""};
        }
        // Each row takes the font height plus 2 pixels, e.g. 3 rows in a 14-pixel font give 48;
        // null text counts as one empty row.
        contentHeight = rows.length*f.getHeight() + 2*rows.length;
        // If wrapping returns no rows, the height of one row is used instead.
        if (contentHeight == 0)
        {
            contentHeight = f.getHeight() + 2;
        }
    }
}

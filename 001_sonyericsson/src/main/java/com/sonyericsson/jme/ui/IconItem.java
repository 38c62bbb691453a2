package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.i18n.GraphicsUtils;

/**
 * A container that shows an Image as an icon to the left of another
 * item.
 */
public final class IconItem extends Widget
{
    /**
     * The icon to put to the left.
     */
    private Image icon;

    /**
     * The wrapped widget, to which focus, keys, labels and editing are delegated.
     */
    private Widget item;

    /**
     * The fraction of the control's width to allocate for the image.
     */
    private float scale = 0.3f;

    /**
     * Constructs a panel with an image to the left of the given item.
     * The medium icon size is always used.
     *
     * @param item the item to display on the right of the icon.
     *
     * @param image the image to display on the left.
     *
     * @param sizeType - not used.
     */
    public IconItem(Widget item, Image image, int sizeType)
    {
        super(item.getLabel());
        this.item = item;
        icon = image;
        final int type = 2;
        switch (type)
        {
            case 1:
                scale = 0.1f;
                break;

            case 2:
                scale = 0.2f;
                break;

            case 4:
                scale = 0.3f;
                break;

            default:
                throw new IllegalArgumentException("Invalid icon size type.");
        }
    }

    protected final void updateMetrics()
    {
        item.updateMetrics();

        // The icon column is scale times the width, e.g. 200 at 0.2 gives 40. The item gets 200 -
        // 40 - 4 = 156, and the height is the larger of the item height and 40.
        final int iH = scaled(item.contentWidth);
        contentWidth = item.contentWidth;
        contentHeight = item.contentHeight > iH ? item.contentHeight : iH;

        item.setSize(contentWidth - iH - 4,
                     item.contentHeight);
    }

    protected final void setSize(int width, int height)
    {
        super.setSize(width, height);
        // The wrapped item keeps its own height unless that exceeds the new one.
        item.setSize(width - scaled(width) - 4,
                     item.contentHeight > height ? height : item.contentHeight);
    }

    protected final void drawLabel(Graphics g, int x, int y, int w, int h)
    {
        item.drawLabel(g, x, y, w, h);
    }

    protected final void drawFocus(Graphics g, int x, int y, int w, int h)
    {
        super.drawFocus(g, x, y, w, h);

        // The wrapped item is placed right of the icon column and clamped to this item's size.
        final int iw = scaled(w);

        final int workingW = item.contentWidth > w ? w : item.contentWidth;
        final int workingH = item.contentHeight > h ? h : item.contentHeight;

        item.drawFocus(g,
                       x + iw +
                       GraphicsUtils.alignOffset(workingW,
                                                 w - iw, true, 2),
                       y + GraphicsUtils.alignOffset(workingH, h, false, 16),
                       workingW, workingH);
    }

    protected final boolean handleKey(int keyCode)
    {
        return item.handleKey(keyCode);
    }

    protected final void drawContent(Graphics g, int x, int y, int w, int h)
    {
        // A borderColor of -1 means no border is drawn.
        if (borderColor != -1)
        {
            g.setColor(borderColor);
            g.drawRect(x, y, w, h);
        }

        final int iw = scaled(w);
        final int alignedW = item.contentWidth > w ? w : item.contentWidth;
        final int alignedH = item.contentHeight > h ? h : item.contentHeight;

        // The fitted image is drawn without replacing the icon, so each paint fits the original image.
        final Image fitted = GraphicsUtils.fitImage(icon, iw - 2, h - 2, true);
        g.drawImage(fitted,
                    x + GraphicsUtils.imageAlignOffset(fitted, iw, true, 2),
                    y + GraphicsUtils.imageAlignOffset(fitted, h, false, 16),
                    Graphics.TOP | Graphics.LEFT);
        if (borderColor != -1)
        {
            g.setColor(borderColor);
            g.drawRect(x, y, iw, h);
        }

        item.drawContent(g,
                         x + iw +
                         GraphicsUtils.alignOffset(alignedW, w - iw, true, 2),
                         y + GraphicsUtils.alignOffset(alignedH, h, false, 16),
                         alignedW, alignedH);
    }

    protected final boolean canEdit()
    {
        return item.canEdit();
    }

    protected final boolean isSelected()
    {
        return item.isSelected();
    }

    protected final void onFocus()
    {
        item.onFocus();
    }

    protected final void onShow()
    {
        item.onShow();
    }

    protected final boolean isScrollable()
    {
        return item.isScrollable();
    }

    private int scaled(int width)
    {
        // The cast truncates, e.g. 199 * 0.2 = 39.8 gives 39.
        return (int)(width * scale);
    }

    protected final void attach(BaseScreen form)
    {
        super.attach(form);
        // The wrapped item is attached to the same form so it shares the owner.
        item.attach(form);
    }
}

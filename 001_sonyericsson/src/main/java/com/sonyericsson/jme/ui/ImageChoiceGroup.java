/*
 * List whose entries are Object arrays of texts, each with an optional Image array, kept at the
 * same index in the inherited items and images vectors. paintItems walks rows from topIndex and
 * gives the selected row double height; paintItem and paintItemImage then draw up to two texts and
 * two images for that row, but only the first of each for other rows.
 */
package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.i18n.GraphicsUtils;

public class ImageChoiceGroup extends SelectableList
{
    public ImageChoiceGroup(String title, int choiceType)
    {
        this(title, choiceType, (Object[])null, (Image[])null);
    }

    private ImageChoiceGroup(final String title,
                             final int type,
                             final Object[] data,
                             final Image[] img)
    {
        // Bit 1 is always added to the given type, and no initial data or images are passed up.
        super(title, type | 1, null, null);
    }

    public synchronized final int addOptions(final Object[] data,
                                             final Image[] img)
    {
        // Both vectors must grow together so an index names the same entry in each; the returned
        // size is the new entry's index plus one.
        items.addElement(data);
        images.addElement(img);
        return items.size();
    }

    public final int addItem(Object data, Image img)
    {
        // A lone object is wrapped so paintItem can always cast an entry to Object[]; for example,
        // addItem("a", null) stores {"a"} and a null image slot, which paintItems skips.
        return addOptions(data instanceof Object[] ?
                              (Object[])data :
                              new Object[] { data },
                          img != null ? new Image[] { img } : null);
    }

    public synchronized final void updateCommands()
    {
        sortItems(new FirstElementAdapter(this));
    }

    public synchronized final int getVisibleCount()
    {
        // One less than the base count; paintItems adds it back, so the base number of rows is
        // still painted.
        return super.getVisibleCount() - 1;
    }

    protected void paintItems(Graphics g, int x, int y, int w, int h)
    {
        int count = items.size();
        final int itemHeight = getRowHeight();
        int item = topIndex;
        int visible = getVisibleCount() + 1;
        // Markers are square, half a line high.
        final int markerSize = getLineHeight() / 2;
        while (visible > 0)
        {
            int l = x;
            int lineHeight = itemHeight;

            if (item == selectedIndex)
            {
                // Doubled height lets the selected row hold a second text line and a second
                // stacked image; a 20-pixel row becomes 40.
                lineHeight <<= 1;
                paintSelectedRow(g, l, y, w, lineHeight);
            }
            else
            {
                paintNormalRow(g, l, y, w, lineHeight);
            }

            if ((mode & 8) != 0)
            {
                // Centred vertically: with lineHeight 40 and markerSize 10 the marker starts 15
                // pixels down. Checked state is looked up by the entry object, so two rows sharing
                // one array share that state.
                paintCheckbox(g, l + 2, y + (lineHeight - markerSize) / 2,
                              markerSize, markerSize,
                              checkedItems.indexOf(items.elementAt(item)) != -1);
                l += markerSize + 4;
            }
            else if ((mode & 0x10) != 0)
            {
                paintRadioButton(g, l + 2, y + (lineHeight - markerSize) / 2,
                                 markerSize, markerSize,
                                 checkedItems.indexOf(items.elementAt(item)) != -1);
                l += markerSize + 4;
            }

            if (images.elementAt(item) != null)
            {
                // Image cells use the single row height, so on a selected row paintItemImage
                // stacks its two images within the doubled height.
                paintItemImage(g, l + 2, y, itemHeight, itemHeight, item);
                l += itemHeight + 4;
            }

            paintItem(g, l + 2, y, w - (l - x) - 4, lineHeight, item);
            --visible;
            y += lineHeight + 1;
            // Stops at the last entry even if visible rows remain.
            if (++item == count)
            {
                break;
            }
        }
    }

    protected void paintItem(Graphics g, int x, int y, int w, int h, int index)
    {
        int textRows = 2;
        int lh = font.getHeight() + 2;

        Object[] texts = (Object[])getItem(index);

        for (int i = 0; i < texts.length && (i < textRows); ++i)
        {
            y += 2;

            if (texts[i] != null)
            {
                // Only the selected row's first text scrolls; other texts wrap centred.
                final boolean scrolling = (i == 0) &&
                                          (index == selectedIndex);
                if (scrolling)
                {
                    paintScrollingText(g, x + 2, y, w - 4, lh,
                                       texts[i].toString());
                }
                else
                {
                    GraphicsUtils.drawWrappedText(g, x + 2, y, w - 4, lh,
                                                  texts[i].toString(), font,
                                                  Graphics.TOP | Graphics.HCENTER,
                                                  textColor,
                                                  true);
                }
            }

            // Unselected rows stop after the first text line.
            if (selectedIndex != index)
            {
                break;
            }

            y += lh;
        }
    }

    protected final void paintItemImage(Graphics g, int x, int y, int w, int h, int index)
    {
        final Image[] img = (Image[])images.elementAt(index);
        if (img == null)
        {
            return;
        }

        // An OutOfMemoryError while scaling or drawing drops the remaining images of this row
        // without failing the paint.
        try
        {
            for (int i = 0; i < img.length && (i < 2); ++i)
            {
                Image iimg = img[i];
                if (iimg != null)
                {
                    // Fitted within a 2-pixel margin on every side.
                    iimg = GraphicsUtils.fitImage(iimg, w - 4, h - 4, true);

                    g.drawImage(iimg,
                                x + GraphicsUtils.imageAlignOffset(iimg, w, true, 2),
                                y + GraphicsUtils.imageAlignOffset(iimg, h, false, 16),
                                Graphics.TOP | Graphics.LEFT);

                    // Keep the scaled image for the next paint
                    img[i] = iimg;
                }

                if (selectedIndex != index)
                {
                    return;
                }

                y += h;
            }

            // Make sure the image is kept, so that fetching the image
            // after scaling actually returns the modified image.
            images.setElementAt(img, index);
        } catch (OutOfMemoryError e)
        {
            // Just ignore.
        }
    }
}

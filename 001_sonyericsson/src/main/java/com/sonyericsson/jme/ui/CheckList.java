/*
 * Shows a list of items with optional icons, either as a scrolling list of up to three rows or,
 * with flag 8, as a single row stepped with the left and right keys. Items and icons sit in
 * parallel vectors with matching indexes. Checked items are kept as object references in a third
 * vector, so a check follows the item object rather than its position. Key handling moves
 * selectedIndex and topIndex, then either refreshes the Check and Uncheck commands (flags 1 or 2)
 * or notifies listeners. Drawing reads the same indexes. Focus installs the two commands and
 * showing removes them again.
 */
package com.sonyericsson.jme.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.TextResources;

public class CheckList extends Widget implements CommandListener {
    /**
     * Colours for check marks, the scroll bar, the selection band and the pop-up arrows. They are
     * set only through the setters below, which pass the RGB parts through
     * GraphicsUtils.adjustColor.
     */
    private int checkColor;
    private int scrollBarColor;
    private int selectionColor;
    private int arrowColor;

    private static final int CHECK_R = 34;
    private static final int CHECK_G = 175;
    private static final int CHECK_B = 1;

    private static final int SBAR_R = 80;
    private static final int SBAR_G = 155;
    private static final int SBAR_B = 194;

    private static final int SELECTION_R = 34;
    private static final int SELECTION_G = 89;
    private static final int SELECTION_B = 141;

    private static final int ARROW_R = 255;
    private static final int ARROW_G = 255;
    private static final int ARROW_B = 255;

    /**
     * Rebuilt on every focus and set back to null by onShow.
     */
    private Command checkCommand, uncheckCommand;

    /**
     * items and images are parallel, so index i in one matches index i in the other; checkedItems
     * holds item objects, not indexes, in the order they were checked.
     */
    private Vector items, images, checkedItems;

    // Bit 1: check boxes, bit 2: exclusive choice, bit 8: single-line pop-up
    private int flags;

    /**
     * topIndex is the first row drawn in list mode. Key moves keep selectedIndex between topIndex
     * and the last visible row.
     */
    private int topIndex;
    /**
     * Horizontal alignment handed to GraphicsUtils for item text; nothing in this class changes
     * it.
     */
    private int alignment = 1;

    /**
     * Marquee state for the selected row: textOffset is the first character shown, and scrollTicks
     * counts paints between steps and turns negative during the pause at the end.
     */
    private int scrollTicks;
    private int textOffset;

    private int selectedIndex;

    public CheckList(final String label, final int flags) {
        this(label, flags, null, null);
    }

    /**
     * The hook call resolves to UiHooks.componentCreated(CheckList) because this has the static
     * type CheckList.
     */
    private CheckList(final String title, final int flags, final Object[] items, final Image[] images) {
        super(title);
        this.flags = flags;
        this.items = new Vector(5);
        this.images = new Vector(this.items.size());
        checkedItems = new Vector(5);
        final UiHooks uiHooks = UiHooks.current;
        if (uiHooks != null) {
            uiHooks.componentCreated(this);
        }
    }

    /**
     * Returns the new count, which is the appended index plus one. A null icon means no image is
     * drawn for that row.
     */
    public final synchronized int append(final Object item, final Image icon) {
        items.addElement(item);
        images.addElement(icon);
        return items.size();
    }

    /**
     * Also resets scroll and marquee state, so a later draw does not index past the emptied
     * vectors.
     */
    public final synchronized void clear() {
        items.removeAllElements();
        images.removeAllElements();
        checkedItems.removeAllElements();
        topIndex = 0;
        selectedIndex = 0;
        textOffset = 0;
        scrollTicks = 0;
    }

    public final synchronized Object getItem(final int index) {
        return items.elementAt(index);
    }

    /**
     * Maps each checked object back to a position with indexOf, so the result follows check order
     * rather than list order, and equal items report the first match. For example, checking row 3
     * and then row 1 gives [3, 1].
     */
    public final synchronized int[] getCheckedIndexes() {
        final int[] ret = new int[checkedItems.size()];
        for (int i = ret.length - 1; i >= 0; i--) {
            ret[i] = items.indexOf(checkedItems.elementAt(i));
        }
        return ret;
    }

    public final synchronized int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Also puts the chosen row at the top of the window; the caller must pass a valid index.
     */
    public final synchronized void setSelectedIndex(final int selectedIndex) {
        topIndex = selectedIndex;
        this.selectedIndex = topIndex;
        textOffset = 0;
        scrollTicks = 0;
    }

    /**
     * Membership is decided by equals through indexOf, so two equal items share one checked state.
     */
    private synchronized boolean isChecked(final int index) {
        if (checkedItems.indexOf(getItem(index)) != -1) {
            return true;
        } else {
            return false;
        }
    }

    public final synchronized int size() {
        return items.size();
    }

    public final void setSelectionColor(final int red, final int green, final int blue) {
        selectionColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public final void setScrollBarColor(final int red, final int green, final int blue) {
        scrollBarColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public final void setCheckColor(final int red, final int green, final int blue) {
        checkColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public final void setArrowColor(final int red, final int green, final int blue) {
        arrowColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    /**
     * With flag 2, any other check is cleared first, which keeps at most one item checked.
     * Checking an item that is already checked changes nothing but still fires notifyChanged.
     */
    private synchronized void setChecked(final int index, final boolean checked) {
        if (checked) {
            final Object item = items.elementAt(index);
            if (checkedItems.indexOf(item) == -1) {
                if ((flags & 2) != 0) {
                    checkedItems.removeAllElements();
                }
                checkedItems.addElement(item);
            }
        } else {
            checkedItems.removeElement(items.elementAt(index));
        }
        notifyChanged();
    }

    /**
     * Acts on the selected row, then refreshes which of the two commands the owner shows.
     */
    public void commandAction(final Command command, final Displayable disp) {
        if (command == checkCommand) {
            setChecked(selectedIndex, true);
            if ((flags & 1) != 0
                    || (flags & 2) != 0) {
                updateCommands();
            }
        } else if (command == uncheckCommand) {
            setChecked(selectedIndex, false);
            if ((flags & 1) != 0
                    || (flags & 2) != 0) {
                updateCommands();
            }
        }
    }

    /**
     * The widget is editable only while it is drawn in the normal colour rather than the disabled
     * one.
     */
    protected final boolean canEdit() {
        return useNormalColor;
    }

    /**
     * Both commands are installed with this list as their listener; updateCommands then leaves
     * only the one that suits the selected row.
     */
    protected final void onFocus() {
        selected = true;

        if ((flags & 1) != 0 || (flags & 2) != 0) {
            checkCommand = new Command(
                    TextResources.getUtilText("JAVA_APP_SEMC_UTIL_CHECK"),

                    Command.OK, -1);

            uncheckCommand = new Command(
                    TextResources.getUtilText("JAVA_APP_SEMC_UTIL_UNCHECK"),

                    Command.OK, -1);

            setCommands(new Command[] {
                        checkCommand, uncheckCommand,
                    }, this, false);

            updateCommands();
        }
    }

    /**
     * Restores the owner's earlier commands and clears marquee state and the busy flag before the
     * base class shows the widget.
     */
    protected final void onShow() {
        selected = false;
        if ((flags & 1) != 0 || (flags & 2) != 0) {
            restoreCommands(false);
            checkCommand = uncheckCommand = null;
        }

        scrollTicks = textOffset = 0;
        owner.busy = false;
        super.onShow();
    }

    protected final boolean isScrollable() {
        return true;
    }

    protected final boolean handleKey(final int keyCode) {
        boolean handled = false;

        // In list mode, end is one past the last visible row. Example: with 5 items, 3 visible,
        // topIndex 0 and selectedIndex 2, end is 3, so the window scrolls to topIndex 1 and
        // selectedIndex 3. At the last item the key is returned unhandled.
        if (keyCode == Canvas.DOWN) {
            if ((flags & 8) == 0) {
                handled = true;
                final int size = items.size();

                if (size == 0) {
                    handled = false;
                } else {
                    final int visCount = getVisibleCount();
                    int end;

                    if (visCount < size) {
                        end = topIndex + visCount;
                    } else {
                        end = topIndex + size;
                    }

                    if (selectedIndex < end - 1) {
                        selectedIndex++;
                    } else if (end + 1 <= size) {
                        topIndex++;
                        selectedIndex++;
                    } else {
                        handled = false;
                    }
                }
            }
        } else if (keyCode == Canvas.UP) {
            if ((flags & 8) == 0) {
                handled = true;

                if (items.size() == 0) {
                    handled = false;
                } else {
                    if (selectedIndex > topIndex) {
                        selectedIndex--;
                    } else {
                        if (topIndex - 1 >= 0) {
                            topIndex--;
                            selectedIndex--;
                        } else {
                            handled = false;
                        }
                    }
                }
            }
        } else if (keyCode == Canvas.LEFT) {
            // Pop-up mode steps through the items with wrap-around: left from the first item goes
            // to the last, and right from the last goes back to the first.
            if ((flags & 8) != 0) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else if (items.size() > 0) {
                    topIndex = items.size() - 1;
                    selectedIndex = topIndex;
                }
                handled = true;
            }
        } else if (keyCode == Canvas.RIGHT) {
            if ((flags & 8) != 0) {
                if (selectedIndex + 1 < items.size()) {
                    selectedIndex++;
                } else {
                    topIndex = 0;
                    selectedIndex = 0;
                }
                handled = true;
            }
        }

        // Any move restarts the marquee from the first character.
        if (handled) {
            textOffset = 0;
            scrollTicks = 0;
            if ((flags & 1) != 0
                    || (flags & 2) != 0) {
                updateCommands();
            } else {
                notifyChanged();
            }

            // In exclusive mode, updateCommands hides Check when this row is checked or when
            // another row already is. In that case the check moves to the new selection, as a
            // radio button does. While nothing is checked yet, Check stays visible and nothing is
            // checked automatically.
            if ((flags & 2) != 0) {
                if (!owner.hasCommand(checkCommand)) {

                    setChecked(selectedIndex, true);
                }
            }
        }

        return handled;
    }

    /**
     * Pop-up mode is one row high and list mode three rows high, which matches the three-row limit
     * in drawContent.
     */
    protected final void updateMetrics() {
        if (owner != null) {
            contentWidth = owner.width;
            if ((flags & 8) != 0) {
                contentHeight = getItemHeight();
            } else {
                contentHeight = getItemHeight() * 3;
            }
        }
    }

    private int getItemHeight() {
        return owner.getFont().getHeight() + 2;
    }

    /**
     * Example: a 16-pixel font gives 18-pixel rows and a list height of 54, so 3 rows are visible.
     */
    private int getVisibleCount() {
        return contentHeight / getItemHeight();
    }

    public final int getFlags() {
        return flags;
    }

    protected final void drawContent(final Graphics g,

    int x, int y, int width, int height) {
        if ((flags & 8) != 0) {
            if (borderColor != -1) {
                g.setColor(borderColor);
                g.drawRect(x, y, width, height);
            }

            if (size() != 0) {
                final Font font = owner.getFont();

                final int imageWidth, imageHeight;
                // The icon is square and inset two pixels from the top and bottom of the row.
                imageWidth = imageHeight = contentHeight - 4;

                if (size() > 1) {
                    // Two triangles share a box at the right edge that is as wide as the row is
                    // high. The first points left; the second, shifted one pixel, points right.
                    final int margin = contentHeight / 2;

                    final int arrowWidth = margin << 1;
                    final int arrowHeight = height;

                    int top = y;
                    int left = x + width - arrowWidth;

                    g.setColor((useNormalColor) ? arrowColor : disabledColor);

                    left += 4;
                    top += 4;

                    g
                            .fillTriangle(left + (arrowWidth - 8) / 2, top + arrowHeight
                                    - 8, left, top + (arrowHeight - 8) / 2, left
                                    + (arrowWidth - 8) / 2, top);

                    left++;

                    g.fillTriangle(left + (arrowWidth - 8) / 2, top + arrowHeight - 8,

                    left + arrowWidth - 8, top + (arrowHeight - 8) / 2, left
                            + (arrowWidth - 8) / 2, top);

                    // Keeps the text from running under the arrows.
                    width -= (margin << 1) - 2;
                }

                final boolean paintImage = paintImage(g,

                x + 2,
                        y + (contentHeight - imageHeight) / 2, imageWidth, imageHeight, selectedIndex);

                // The text moves past the icon and two 2-pixel gaps only when an icon was actually
                // drawn.
                if (paintImage) {
                    x += imageWidth + 2 + 2;
                    width -= imageWidth + 2 + 2;
                }

                g.setFont(font);
                g.setColor((useNormalColor) ? owner.getTextColor() : disabledColor);

                String item = items.elementAt(selectedIndex).toString();

                // Pop-up text is cut to fit and does not use the marquee in paintItem.
                item = GraphicsUtils.truncateText(item, width, font);

                g.drawString(item,

                x + 2 + GraphicsUtils.textAlignOffset(item, font, width, true, alignment),

                y
                        + GraphicsUtils.textAlignOffset(item, font, contentHeight, false,
                                16), Graphics.TOP | Graphics.LEFT);
            }
        } else {

            if (borderColor != -1) {
                g.setColor(borderColor);
                g.drawRect(x, y, width, height);
            }

            final int size = items.size();

            if (size != 0) {
                if (size > getVisibleCount()) {
                    // The bar takes 3% of the width; for example, 176 pixels gives a 5-pixel bar.
                    final int barWidth = (int) (width * ((6.0 * 0.5) / 100));

                    int animationStep = 1;
                    final UiHooks uiHooks = UiHooks.current;
                    if (uiHooks != null) {
                        animationStep = uiHooks.getIconScale();
                    }
                    GraphicsUtils.drawScrollThumb(

                    g,
                            x + width - barWidth, y + 1, barWidth, height - 3, topIndex,
                            getVisibleCount(), items.size(), borderColor, scrollBarColor,
                            animationStep);

                    width -= barWidth;
                }

                final int itemHeight = getItemHeight();
                final int imageSize = itemHeight / 2;

                y++;

                int linePosition = 1;
                int itemIndex = topIndex;

                // At most three rows are drawn, starting at topIndex.
                while (linePosition <= 3 && itemIndex < size) {
                    if (itemIndex == selectedIndex) {
                        GraphicsUtils.fillStyledRect(g, x, y, width, itemHeight,

                        selectionColor, 1);
                    }

                    int pos = x + 2;

                    // Flag 1 draws a square mark and takes precedence over flag 2, which draws a
                    // round mark. Either mark shifts the content by its size plus 2 pixels.
                    if ((flags & 1) != 0) {
                        GraphicsUtils.drawGradientPanel(g, pos, y + (itemHeight - imageSize) / 2, imageSize,
                                imageSize, checkedItems.indexOf(items.elementAt(itemIndex)) != -1,
                                borderColor, checkColor);
                        pos += imageSize + 2;
                    } else if ((flags & 2) != 0) {
                        paintCheckbox(g, pos, y + (itemHeight - imageSize) / 2, imageSize, imageSize,
                                checkedItems.indexOf(items.elementAt(itemIndex)) != -1);
                        pos += imageSize + 2;
                    }

                    if (paintImage(g,

                    pos,
                            y + (itemHeight - imageSize) / 2, imageSize, imageSize, itemIndex)) {
                        pos += imageSize + 2;
                    }

                    paintItem(g, pos, y, width - (pos - x), itemHeight, items.elementAt(itemIndex)
                            .toString(), itemIndex);

                    y += itemHeight;
                    itemIndex++;
                    linePosition++;
                }
            }
        }
    }

    protected void paintItem(final Graphics g,

    final int x, final int y, final int width, final int height, final String text, final int itemIndex) {
        g.setFont(owner.font);
        g.setColor((useNormalColor) ? owner.textColor : disabledColor);

        boolean ellipsis = true;
        String displayText = text;

        // The selected item scrolls word by word when it does not fit, then pauses and restarts
        if (itemIndex == selectedIndex && isSelected()) {
            ellipsis = false;
            displayText = text.substring(textOffset, text.length());

            if (owner.font.stringWidth(displayText) > width) {
                owner.busy = true;

                // scrollTicks++ == 12 is true on the 13th paint; the view then jumps past the next
                // space, or moves one character if that word alone is wider than the row. Example:
                // "Alpha Beta" at offset 0 finds the space at 5 and moves to offset 6 if "Alpha "
                // fits.
                if (scrollTicks++ == 12) {
                    int spc = text.indexOf(' ', textOffset);
                    if (spc != -1) {
                        spc++;
                    } else {
                        spc = text.length() - 1;
                    }

                    final String tmp = text.substring(textOffset, spc);

                    if (owner.font.stringWidth(tmp) > width) {
                        textOffset++;
                    } else {
                        textOffset = spc;
                    }
                    scrollTicks = 0;
                }
            } else {
                // The rest of the text fits. At offset 0 the whole text fits and busy clears.
                // Otherwise the row pauses: scrollTicks drops to -18 and climbs by one per paint,
                // and at -1 the offset returns to 0. busy stays true during the pause. After a
                // restart the counter climbs from -18 to 12, so the start is held for 31 paints.
                if (textOffset == 0) {
                    owner.busy = false;
                    textOffset = 0;
                } else {
                    if (scrollTicks >= 0) {
                        scrollTicks = -(12 + 6);
                    } else if (scrollTicks == -1) {
                        textOffset = 0;
                        scrollTicks = -(12 + 6);
                    } else {
                        scrollTicks++;
                    }
                }
            }
        }

        GraphicsUtils.drawWrappedText(

        g, x, y, width, height, displayText, owner.font, Graphics.TOP | alignment

        , (useNormalColor) ? owner.textColor : disabledColor, ellipsis);
    }

    /**
     * Scales the icon to the requested size once and stores the scaled copy back in images, so
     * later paints at the same size reuse it. An OutOfMemoryError while scaling or drawing returns
     * false, and the caller lays out the row as if it had no icon.
     */
    private boolean paintImage(final Graphics g,

    final int x, final int y, final int width, final int height, final int itemIndex) {
        Image image = (Image) images.elementAt(itemIndex);

        if (image != null) {
            try {
                if (image.getWidth() != width || image.getHeight() != height) {
                    image = GraphicsUtils.scaleImage(image, width, height, true);
                    images.setElementAt(image, itemIndex);
                }

                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

                return true;
            } catch (final OutOfMemoryError err) {
                return false;
            }
        }

        return false;
    }

    /**
     * Overridable hook that draws the round mark used in exclusive mode.
     */
    protected void paintCheckbox(final Graphics g,

    final int x, final int y, final int width, final int height, final boolean checked) {
        GraphicsUtils.drawCircleButton(g, x, y, width, height, checked, borderColor, checkColor);
    }

    /**
     * Keeps at most one of Check and Uncheck on the owner, chosen by the state of the selected
     * row. In exclusive mode a checked row gets neither, because unchecking is not offered there.
     * An unchecked row loses Check once any row is checked, which leaves handleKey to move the
     * check. An empty list shows neither command.
     */
    private void updateCommands() {
        if (items.size() > 0) {
            if (isChecked(selectedIndex)) {

                if (!owner.hasCommand(uncheckCommand)) {
                    owner.addCommand(uncheckCommand);
                }

                if (owner.hasCommand(checkCommand)) {
                    owner.removeCommand(checkCommand);
                }

                if ((flags & 2) != 0) {
                    if (owner.hasCommand(uncheckCommand)) {
                        owner.removeCommand(uncheckCommand);
                    }
                }
            } else {

                if (owner.hasCommand(uncheckCommand)) {
                    owner.removeCommand(uncheckCommand);
                }

                if (!owner.hasCommand(checkCommand)) {
                    owner.addCommand(checkCommand);
                }

                if ((flags & 2) != 0) {
                    if (owner.hasCommand(checkCommand)) {
                        if (getCheckedIndexes().length > 0) {
                            owner.removeCommand(checkCommand);
                        }
                    }
                }
            }
        } else {
            if (owner.hasCommand(checkCommand)) {
                owner.removeCommand(checkCommand);
            }

            if (owner.hasCommand(uncheckCommand)) {
                owner.removeCommand(uncheckCommand);
            }
        }
    }

}

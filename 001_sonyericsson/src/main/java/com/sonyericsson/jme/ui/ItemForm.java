package com.sonyericsson.jme.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.TextResources;

/**
 * Provides similar functionality to javax.microedition.lcdui.Form, but
 * Item class JME UI classes.
 *
 * @see {@link javax.microedition.lcdui.Form} and
 *      {@link javax.microedition.lcdui.Item}
 *
 * @see {@link Widget}
 */
public class ItemForm extends BaseScreen implements Pageable
{
    /**
     * The vector containing all items in this form.
     */
    private Vector items;

    /**
     * The index of the top visible item.
     */
    private int topIndex;

    /**
     * The index of the focused item.
     */
    int focusIndex;

    /**
     * The color for the focus rectangle.
     */
    private int highlightColor;

    /**
     * The menu command for editing.
     */
    Command menuCommand;

    /**
     * The CommandListener of this form.
     */
    CommandListener commandListener;

    /**
     * Whether the form has been entered and the item metrics computed.
     */
    private boolean shown;

    /**
     * The item listener attached to the form.
     */
    ItemListener itemListener;

    /**
     * The height of the visible part of the content.
     */
    protected int visibleHeight;

    /**
     * Constructs an empty Form with a label.
     *
     * @param label - the label of the form.
     */
    public ItemForm(String label)
    {
        this(label, null);
    }

    /**
     * Constructs an empty Form with a label.
     *
     * @param label - the label of the form.
     * @param items - not used.
     */
    private ItemForm(String label, Widget[] items)
    {
        super();
        setTitle(label);
        this.items = new Vector(5);
        // The base screen gets the form's own listener so it can intercept the edit command. This
        // class's setCommandListener only stores the application listener for forwarding.
        super.setCommandListener(new FormCommandListener(this));
        // Read once, so the null check and the call use the same value.
        final UiHooks hooks = UiHooks.current;
        if (hooks != null)
        {
            hooks.componentCreated(this);
        }
    }

    /**
     * Appends an item to the Form.
     *
     * @param item the item to append to the Form. Items are positioned in the
     *        order in which they are added.
     *
     * @return the number of items in the Form.
     */
    public final synchronized int addItem(Widget item)
    {
        items.addElement(item);
        item.attach(this);
        // onEnter computes metrics for existing items, so items added after it need them right
        // away.
        if (shown)
        {
            item.updateMetrics();
        }
        updateEditCommand();
        return items.size();
    }

    /**
     * Returns the item specified by the index. Index is relative to 0, thus
     * the last item in the Form is at <code>size() - 1</code>.
     *
     * @param index - the index of the item to return.
     *
     * @return the item at the given index.
     */
    public final synchronized Widget getItem(int index)
    {
        return (Widget)items.elementAt(index);
    }

    /**
     * Sets the focus to the given Item in the Form.
     *
     * @param item the item to give the focus to.
     */
    public final synchronized void setFocus(Widget item)
    {
        final int index = items.indexOf(item);
        if (index == -1)
        {
            throw new IllegalArgumentException("Item not appended to the Form: "
                                               + item.getLabel());
        }
        focusIndex = index;
        updateEditCommand();
    }

    /**
     * Returns the number of items in the form.
     *
     * @return the item count.
     */
    private synchronized int size()
    {
        return items.size();
    }

    /**
     * Gets the CommandListener of the Screen, if any. If there is no listener
     * currently set, null is returned.
     *
     * @return the listener or null.
     */
    public final CommandListener getCommandListener()
    {
        return commandListener;
    }

    /**
     * Changes the CommandListener that listens to commands for this Screen.
     *
     * @param listener - the new listener or null.
     */
    public final void setCommandListener(CommandListener listener)
    {
        commandListener = listener;
    }

    public final void setItemListener(ItemListener l)
    {
        itemListener = l;
    }

    /**
     * Returns the index of the top visible item.
     *
     * @return the top visible item's index.
     */
    public final synchronized int getFirstRow()
    {
        return topIndex;
    }

    /**
     * Sets a custom color for the focus rectangle.
     *
     * @param r - the red component, 0 <= r <= 255
     * @param g - the green component, 0 <= g <= 255
     * @param b - the blue component, 0 <= b <= 255
     */
    public final void setHighlightColor2(int r, int g, int b)
    {
        highlightColor = GraphicsUtils.adjustColor(r, g, b, 0);
    }

    /**
     * Returns the number of items in the form.
     *
     * @return the number of items.
     */
    public final int getRowCount()
    {
        return size();
    }

    public synchronized final int getVisibleCount()
    {
        final int count = items.size();
        int row = 0;
        int visible = 0;
        // Counts whole items from topIndex whose running height fits visibleHeight; a partly
        // visible item is not counted. E.g. visibleHeight 100 and item heights of 40 each gives 2.
        for (int index = topIndex;
             (index < count)
             && ((row += itemHeight((Widget)items.elementAt(index))) <= visibleHeight);
             ++index)
        {
            ++visible;
        }
        return visible;
    }

    public final boolean handleKey(int key)
    {
        // With an empty form the key is not consumed, and getItem(focusIndex) below would fail.
        if (size() == 0)
        {
            return false;
        }

        boolean setFocusCalled = false;
        Widget currentItem = getItem(focusIndex);
        // A selected item sees the key first. If it declines and is not scrollable, focus stays
        // put.
        if (currentItem.isSelected())
        {
            if (currentItem.handleKey(key))
            {
                return true;
            }
            else if (!currentItem.isScrollable())
            {
                return false;
            }
        }

        boolean screenChange = false;
        if (key == Canvas.DOWN)
        {
            final int count = items.size();
            final int next = findSelectable(focusIndex, false);
            // With no editable item below, pages down by the visible count, clamped to the last
            // item, and puts that item at the top. E.g. 10 items, focus 3 and 4 visible gives
            // focus and top 7.
            if (next == -1)
            {
                final int iVisible = getVisibleCount();
                if ((focusIndex + 1 < count) && (iVisible < count))
                {
                    focusIndex += Math.max(iVisible, 1);
                    // Keep the focus within the items.
                    if (focusIndex >= count)
                    {
                        focusIndex = count - 1;
                    }
                    topIndex = focusIndex;
                    screenChange = true;
                    setFocusCalled = true;
                }
            }
            else if ((next != -1) && (focusIndex + 1 < items.size()))
            {
                // Moves to the next editable item and scrolls so that it sits fully in view.
                focusIndex = next;
                topIndex = firstVisible(focusIndex);
                setFocusCalled = true;
                screenChange = true;
            }
            // The item being left is reset with onShow if focus moved; otherwise it gets onFocus
            // unless already selected.
            if (currentItem.isScrollable())
            {
                if (setFocusCalled)
                {
                    currentItem.onShow();
                }
                else if (!currentItem.isSelected())
                {
                    currentItem.onFocus();
                }
            }
        }
        else if (key == Canvas.UP)
        {
            final int prev = findSelectable(focusIndex, true);
            // With no editable item above, scrolls up one row and moves focus with it, unless
            // already at the top.
            if (prev == -1)
            {
                if (topIndex > 0)
                {
                    --topIndex;
                    --focusIndex;
                    screenChange = true;
                    setFocusCalled = true;
                }
            }
            else if (focusIndex > topIndex)
            {
                focusIndex = prev;
                screenChange = true;
                setFocusCalled = true;
            }
            else if (topIndex - 1 >= 0)
            {
                focusIndex = prev;
                topIndex = firstVisible(focusIndex);
                screenChange = true;
                setFocusCalled = true;
            }
            if (currentItem.isScrollable())
            {
                if (setFocusCalled)
                {
                    currentItem.onShow();
                }
                else if (!currentItem.isSelected())
                {
                    currentItem.onFocus();
                }
            }
        }

        if (screenChange)
        {
            updateEditCommand();
        }

        // True when focus or scrolling changed, so the key counts as handled.
        return setFocusCalled;
    }

    /**
     * Updates the item metrics and the visible height when the form is entered.
     */
    public void onEnter(Hashtable p)
    {
        super.onEnter(p);

        // Metrics must exist before shown is set, because addItem and updateEditCommand test
        // shown.
        for (int i = items.size() - 1; i >= 0; --i)
        {
            final Widget item = (Widget)items.elementAt(i);
            item.updateMetrics();
        }

        shown = true;
        // Screen height less the title bar and any command bar. drawContent later replaces it with
        // the height it is given.
        visibleHeight = height;

        if (title != null)
        {
            visibleHeight -= getTitleBarHeight();
        }

        if (isCommandBarVisible())
        {
            visibleHeight -= commandBarHeight;
        }

        updateEditCommand();
    }

    /**
     * Nearest editable index after or before from, not counting from itself, or -1 when there is
     * none. Recursion depth grows with each run of non-editable items.
     */
    private int findSelectable(int from, boolean prev)
    {
        final int nextIndex = prev ? from - 1 : from + 1;
        if ((nextIndex < 0) || (nextIndex == items.size()))
        {
            return -1;
        }
        final Widget item = (Widget)items.elementAt(nextIndex);
        if (item.canEdit())
        {
            return nextIndex;
        }
        else
        {
            return findSelectable(nextIndex, prev);
        }
    }

    /**
     * Lowest top index that still shows the item at from in full. If that item alone exceeds
     * visibleHeight, it becomes the top. E.g. visibleHeight 100, heights 30, from 5: items 5, 4
     * and 3 use 90, item 2 overflows, so the result is 3.
     */
    private int firstVisible(final int from)
    {
        int index = from;
        int h = visibleHeight;

        while (index >= 0)
        {
            final Widget item = (Widget)items.elementAt(index);
            h -= itemHeight(item);
            if (h < 0)
            {
                return index != from ? index + 1 : index;
            }
            --index;
        }

        return index + 1;
    }

    /**
     * Label height plus content height plus the 2-pixel gap that drawContent also adds per item.
     */
    private static int itemHeight(Widget item)
    {
        return item.getPreferredHeight() + item.getContentHeight() + 2;
    }

    protected void drawContent(Graphics g, int x, int y, int w, int h)
    {
        // Store the current height for the scrolling calculations.
        visibleHeight = h;
        final int count = items.size();
        if ((count > 0)
            && shown)
        {
            // Any topIndex set in handleKey is replaced here, so the focused item always decides
            // scrolling.
            topIndex = firstVisible(focusIndex);

            int ih = 0;

            // Keeps a 2-pixel margin on every side of the content area.
            x += 2;
            w -= 4;

            y += 2;
            h -= 4;

            for (int index = topIndex; index < count; ++index)
            {
                Widget item = (Widget)items.elementAt(index);
                boolean shrinked = false;

                final int lh = item.getPreferredHeight();
                item.drawLabel(g, x, y, w, lh);

                y += lh;
                ih += lh;

                int iw = item.contentWidth;
                int iItemHeight = item.getContentHeight();

                if (iw > w)
                {
                    iw = w;
                    shrinked = true;
                }

                if (iItemHeight > h)
                {
                    iItemHeight = h;
                    shrinked = true;
                }
                // The size is read back after setSize, so drawing uses what the item actually
                // took.
                if (shrinked)
                {
                    item.setSize(iw, iItemHeight);
                    iItemHeight = item.getContentHeight();
                    iw = item.contentWidth;
                    updateEditCommand();
                }

                int xAlign = x + GraphicsUtils.alignOffset(iw, w, true,
                                                           item.gap);
                item.drawFocus(g, xAlign, y, iw, iItemHeight);
                ih += iItemHeight;
                item.drawContent(g, xAlign, y, iw, iItemHeight);
                // The focus rectangle goes only on the focused item, and only if it is editable.
                if ((index == focusIndex)
                    && item.canEdit())
                {
                    g.setColor(highlightColor);
                    g.drawRect(xAlign, y, iw,
                               iItemHeight);
                }

                y += iItemHeight;

                ih += 2;
                y += 2;

                // Stops once the drawn height fills the area, so the last item may be cut off.
                if (ih >= h)
                {
                    break;
                }
            }
        }
    }

    private void updateEditCommand()
    {
        // Before onEnter sets shown, the edit command is left alone; onEnter calls this again.
        if (!shown)
        {
            return;
        }
        Widget editItem = null;
        if ((items.size() > 0)
            && (editItem = getItem(focusIndex)).canEdit())
        {
            if (menuCommand == null)
            {
                // Created on first need and reused, so later removeCommand calls find the same
                // instance.
                menuCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_EDIT"), Command.OK, -100);
            }
            if (editItem.isScrollable())
            {
                if (hasCommand(menuCommand))
                {
                    removeCommand(menuCommand);
                }
                if (!editItem.isSelected())
                {
                    editItem.onFocus();
                }
            }
            else if (!hasCommand(menuCommand))
            {
                addCommand(menuCommand);
            }
        }
        else
        {
            if (hasCommand(menuCommand))
            {
                removeCommand(menuCommand);
            }
        }
    }
}

package com.sonyericsson.jme.ui;

import java.util.Hashtable;
import java.util.Vector;

import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.QuickSorter;
import com.sonyericsson.i18n.TextResources;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable List that can have options to be selected.
 * It allows up/down navigation to scroll through the list,
 * as well as adding items and clearing the list. The cursor always
 * goes up and down one item at a time, when it hits either
 * the first or the last item of the visible part, it scrolls.
 */
public class SelectableList extends BaseScreen implements Pageable {
	/**
	 * Index of the first row shown. Navigation keeps selectedIndex within topIndex to topIndex +
	 * getVisibleCount() - 1.
	 */
	protected int topIndex = 0;
    protected int selectedIndex;
    
    /**
     * items and images are parallel: images holds one entry per item, null where a row has no
     * image, and paintItems reads both by the same index.
     */
    protected Vector items;
    protected Vector images;
    /**
     * Holds the item objects, not indexes. A checked item stays checked after sorting, and equal
     * items share one checked state.
     */
    protected Vector checkedItems;
    /**
     * Set from the screen layout in onEnter, then replaced with the real content height on every
     * paint. It is 0 before either runs.
     */
    protected int availableHeight;
    protected int mode;
    
    private int normalColor;
    private int borderColor;
    
    /**
     * Wrapped lines of the selected item, cached between paints. Cleared when the selection moves
     * so the new item is wrapped again.
     */
    private String[] wrappedLines;
    private int textOffset;
    /**
     * Frame counter for the text animation. Negative values count down a pause at the end of a
     * scroll.
     */
    private int textTick;
    
    CommandListener commandListener;
    
    Command uncheckCommand;
    Command checkCommand;
    
    /**
     * Constructs an empty list with the specified title.
     * @param title the list title
     * @param listMode not used; the list is always created with mode 1
     */
    public SelectableList(String title, int listMode) {
        // Mode 1 sets none of the bits 2, 4, 8 or 0x10, so rows are one line high and no check or
        // uncheck commands are created.
        this(title, 1, null, null);
    }
    
    /**
     * Constructs the list
     * @param title the title to display in the header
     * @param listMode the list mode (multiple or single selection)
     * @param stringItems the initial set of items
     * @param imageItems the initial set of images
     */
    public SelectableList(String title, int listMode, Object[] stringItems, Image[] imageItems) {
        setTitle(title);
        mode = listMode;
        items = new Vector(stringItems != null ? stringItems.length : 5);
        
        images = new Vector(items.size());
        checkedItems = new Vector(5); 
        // A missing or short image array is padded with nulls so images stays the same length as
        // items.
        if (stringItems != null) {
            for (int i = 0; i < stringItems.length; i++) {
                items.addElement(stringItems[i]);
                if (imageItems != null && i < imageItems.length) {
                    images.addElement(imageItems[i]);
                } else {
                    images.addElement(null);
                }
            }
        }
        
        // Calls the base version on purpose. This class's own setCommandListener only stores a
        // listener in commandListener.
        super.setCommandListener(new ChoiceCommandListener(this));
        // 8: checkbox mode, 0x10: radio button mode
        if ((listMode & 8) != 0 || (listMode & 0x10) != 0) {
            // The commands exist only in checkbox or radio mode; otherwise both stay null.
            checkCommand = new Command(
                    TextResources.getUtilText("JAVA_APP_SEMC_UTIL_CHECK"),
                    Command.OK, -1);
            uncheckCommand = new Command(
                    TextResources.getUtilText("JAVA_APP_SEMC_UTIL_UNCHECK"),
                    Command.OK, -1);
            // Puts the right command on screen from the start.
            updateCommands();
        }
        
        UiHooks hooks;
        // The hook runs last, once the list is fully built.
        if ((hooks = UiHooks.current) != null) {
            hooks.componentCreated(this);
        }
    }
    
    /**
     * Appends one item to the list at the end. 
     * @param stringItem the item to be added to the items, can not be null
     * @param imageItem the image to be added to the images, can be null
     * @return the number of items in the list
     */
    public synchronized int addItem(Object stringItem, Image imageItem) {
        items.addElement(stringItem);
        // Always adds an entry, even for null, so images stays aligned with items.
        images.addElement(imageItem);
        return items.size();
    }
    
    /**
     * Clears the list
     */
    public final synchronized void clear() {
        items.removeAllElements();
        images.removeAllElements();
        // Resets the scroll position and selection so they cannot point past the now empty list.
        topIndex = 0;
        selectedIndex = 0;
        textTick = 0;
        textOffset = 0;
        wrappedLines = null;
    }
    
    /**
     * Retrieves one item from the string list
     * @param index index of the item to retrieve
     * @return the element
     */
    public final synchronized Object getItem(int index) {
        return items.elementAt(index);
    }
    
    /**
     * Gets the index of the currently selected item
     * @return the selected index
     */
    public final synchronized int getSelectedIndex() {
        return selectedIndex;
    }
    
    /**
     * Sets the selected index
     * @param index the index of the item to select
     */
    public synchronized void setSelectedIndex(int index) {
        // The index is not checked against the list size. If the index is above the window, it
        // becomes the top row. If it is below the window, the list scrolls so it is the bottom
        // row. Example: topIndex 0, 5 visible, index 7 gives topIndex 3, showing rows 3 to 7. When
        // visible is 0 (no layout yet), only the selection changes.
        if (selectedIndex != index) {
            textTick = 0;
            textOffset = 0;
            wrappedLines = null;
            int visible = getVisibleCount();
            if (index < topIndex || visible < 0) {
                topIndex = index;
                selectedIndex = index;
            } else if (index >= topIndex) {
                if (index < topIndex + visible || visible == 0) {
                    selectedIndex = index;
                } else {
                    selectedIndex = index;
                    
                    int rows = topIndex + visible - 1;
                    rows = index - rows;
                    topIndex += rows;
                }
            } else {
                topIndex = index;
                selectedIndex = index;
            }
        }
    }
    
    /**
     * The number of items in the list.
     * @return the current size of the list
     */
    public final synchronized int getSize() {
        return items.size();
    }
    
	/**
	 * Sorts the items with the given sorter and resets the selection to the top.
	 * @param sorter the Sorter to use
	 */
	protected final synchronized void sortItems(QuickSorter sorter) {
		int size;
		// Sorting an empty list leaves the position untouched.
		if ((size = items.size()) > 0) {
			Object[] objs = new Object[size];
			items.copyInto(objs);
			// The upper bound passed is the last index, not the size. Images are not reordered
			// here; a ListSwapper sorter keeps them aligned.
			sorter.sort(objs, 0, size - 1);
			items.removeAllElements();
			for (int i = 0; i < size; i++) {
				items.addElement(objs[i]);
			}
			// Old positions mean nothing after sorting, so the view returns to the top.
			topIndex = 0;
			selectedIndex = 0;
		}
	}

    /**
     * Determines how many items can be shown at a time
     * @return number of items that can be displayed at a time
     */
    public synchronized int getVisibleCount() {
        // Example: availableHeight 200 with 20-pixel lines in one-line mode gives rows of 21
        // pixels, so 9 rows fit.
        return availableHeight / getRowHeight();
    }

    public int getRowCount() {
        return getSize();
    }
    
    public synchronized int getFirstRow() {
        return topIndex;
    }
    
    /**
     * Compares by object equality, so every item equal to a checked one reports checked.
     */
    private synchronized boolean isChecked(int index) {
        if (checkedItems.indexOf(getItem(index)) != -1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Sets whether the item at the specified index is checked.
     * In radio button mode, checking an item unchecks all other items.
     * @param index the index of the item that gets the checked flag set
     * @param value the flag telling true or false if the item should be checked
     */
    public final synchronized void setChecked(int index, boolean value) {
        if (value) {
            Object o = items.elementAt(index);
            if (checkedItems.indexOf(o) == -1) {
                // Radio mode drops the previous choice first, so at most one item is ever checked.
                if ((mode & 0x10) != 0) {
                    checkedItems.removeAllElements();
                }
                checkedItems.addElement(o);
            }
        } else {
            // Removes only the first equal entry.
            checkedItems.removeElement(items.elementAt(index));
        }

        // Called even when the state did not change.
        onItemChecked(index, value);
        updateCommands();
    }

    /**
     * Subclass hook, called after checkedItems has been updated.
     */
    protected void onItemChecked(int index, boolean value) {
    }
    
    public final int getRowHeightBase() {
        return getRowHeight();
    }
    
    /**
     * Sets the color for the selected item.
     * The arguments are not used; the color is fixed.
     * @param r color component
     * @param g color component 
     * @param b color component
     */
    public final void setNormalColor(int r, int g, int b) {
        normalColor = GraphicsUtils.adjustColor(43, 112, 176, 0x00);
    }

    /**
     * Like setNormalColor, the arguments are ignored and a fixed color is used.
     */
    public final void setBorderColor(int r, int g, int b) {
        borderColor = GraphicsUtils.adjustColor(34, 175, 1, 0x00);
    }
    
    public void onEnter(Hashtable context) {
        super.onEnter(context);
        // Example: height 320 with a 30-pixel title bar and a 30-pixel command bar leaves 260.
        // This must run before key navigation, which depends on getVisibleCount.
        availableHeight = height;
        if (title != null) {
            availableHeight -= getTitleBarHeight();
        }
        if (isCommandBarVisible()) {
            availableHeight -= commandBarHeight;
        }
        updateCommands();
    }
    
    public final CommandListener getCommandListener() {
        return commandListener;
    }

    public final void setCommandListener(CommandListener c) {
        commandListener = c;
    }
    
    public boolean handleKey(int key) {
        boolean found = false;
        if (key == Canvas.DOWN) {
            found = moveDown();
        } else if (key == Canvas.UP) {
            found = moveUp();
        }
        if (found) {
            textTick = 0;
            textOffset = 0;
            wrappedLines = null;
            if ((mode & 8) != 0) {
                updateCommands();
            } else if ((mode & 0x10) != 0 && checkedItems.size() > 0) {
                setChecked(selectedIndex, true);
            }
        }
        return found;
    }
    
    /**
     * A stripe helper method; does nothing here.
     * @param g the Graphics object
     * @param x the top left corner X
     * @param y the top left corner Y
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     */
    protected void drawStripes(Graphics g, int x, int y, int width, int height) {
    }

    /**
     * Paints the background of a row that is not selected.
     * @param gr Graphics object used for rendering
     * @param x X coordinate of the top left corner of the bounding Rectangle
     * @param y Y coordinate of the top left corner of the bounding Rectangle
     * @param width the width of the row
     * @param height height available for a single row
     */
    protected void paintNormalRow(Graphics gr, int x, int y, int width, int height) {
        // Calls BaseScreen's stripes directly, bypassing this class's empty override.
        super.drawStripes(gr, x, y, width, height);
    }
    
    protected void drawContent(Graphics gr, int x, int y, int width, int height) {
        // Keeps the visible row count in line with the actual paint area.
        availableHeight = height;
        if (items.size() > 0) {
            paintItems(gr, x, y, width, height);
        }
    }

    protected void paintItems(Graphics g, int x, int y, int w, int h) {
        int itemCount = items.size();
        int lh = getRowHeight();
        
        int i = topIndex;
        // One row more than fits is drawn, so a partly visible last row still shows. The loop
        // stops at the end of the list.
        int itemsLeft = getVisibleCount() + 1;
        // The checkbox or radio button is half a line square. Example: line height 20 in a
        // 21-pixel row gives a 10-pixel box drawn 5 pixels below the row top.
        int bt = getLineHeight() / 2;
        while (itemsLeft > 0) {
        	int rowX = x;
            if (i == selectedIndex) {
                paintSelectedRow(g, rowX, y, w, lh);
            } else {
            	paintNormalRow(g, rowX, y, w, lh);
            }
            if ((mode & 8) != 0) {
                paintCheckbox(g, rowX + 2, y + (lh - bt) / 2, bt, bt, checkedItems.indexOf(items.elementAt(i)) != -1);
                rowX += bt + 4;
            } else if ((mode & 0x10) != 0) {
                paintRadioButton(g, rowX + 2, y + (lh - bt) / 2, bt, bt, checkedItems.indexOf(items.elementAt(i)) != -1);
                rowX += bt + 4;
            }
            if (images.elementAt(i) != null) {
                paintItemImage(g, rowX + 2, y, lh, lh, i);
                rowX += lh + 4;
            }
            // The text width drops by everything drawn to the left of it, plus 2 pixels of padding
            // on each side.
            paintItem(g, rowX + 2, y, w - (rowX - x) - 4, lh, i);
            
            itemsLeft--;
            // Rows are placed one pixel further apart than their height.
            y += lh + 1;
            if (++i == itemCount) {
                break;
            }
        }     
    }
    
    protected void paintCheckbox(Graphics g, int x, int y, int width, int height, boolean checked) {
        GraphicsUtils.drawGradientPanel(g, x, y, width, height, 
                checked, textColor, borderColor);
    }

    protected final void paintRadioButton(Graphics g, int x, int y, int width, int height, boolean checked) {
        GraphicsUtils.drawCircleButton(g, x, y, width, height, checked, textColor, borderColor);
    }
    
    /**
     * Paints the image of an item to the Graphics at the specified position of the 
     * bounding rectangle.
     * @param gr Graphics object used for rendering
     * @param x X coordinate of the top left corner of the bounding Rectangle
     * @param y Y coordinate of the top left corner of the bounding Rectangle
     * @param w width of the bounding Rectangle
     * @param h height of the bounding Rectangle
     * @param index the index of the item
     */
    protected void paintItemImage(Graphics gr, int x, int y, int w, int h, int index) {
        paintImage(gr, (Image) images.elementAt(index), x, y, w, h, index);
    }
    
    protected void paintImage(Graphics gr, Image img, int x, int y, int w, int h, int index) {
        if (img == null) {
            return;
        }
        try {
            // The fitted image replaces the stored one, so later paints scale the already fitted
            // copy. An OutOfMemoryError skips only the image; the caller still paints the row
            // text.
            img = GraphicsUtils.fitImage(img, w, h, true);
            images.setElementAt(img, index);
            gr.drawImage(img, x + GraphicsUtils.imageAlignOffset(img, w, true, 2),
                             y + GraphicsUtils.imageAlignOffset(img, h, false, Graphics.TOP), Graphics.TOP | Graphics.LEFT);
        } catch (OutOfMemoryError oom) {
        }
    }

    /**
     * Paints the Item to the Graphics using the specified position of the 
     * bounding rectangle.
     * @param g Graphics object used for rendering
     * @param x X coordinate of the top left corner of the bounding Rectangle
     * @param y Y coordinate of the top left corner of the bounding Rectangle
     * @param itemWidth the with of the bounding rectangle
     * @param itemHeight the height of the bounding rectangle
     * @param i the index of the item
     */
    protected void paintItem(Graphics g, int x, int y, int itemWidth, int itemHeight, int i) {
        // Items can be any object; their toString() is what is shown.
        paintItemText(g, x, y, itemWidth, itemHeight, getItem(i).toString(), i);
    }
    
    /**
     * Paints the item text.
     * @param g an instance of the <code>Graphics</code> object to do the actual drawing.
     * @param x the starting x position of the item.
     * @param y the starting y position of the item.
     * @param itemWidth the item width.
     * @param itemHeight the item height.
     * @param text the item text.
     * @param index current item index.
     */
    protected void paintItemText(Graphics g, int x, int y, int itemWidth, int itemHeight, String text, int index) {
        // Only the selected row animates; the other rows are drawn wrapped and centered.
        if (index == selectedIndex) {
            int lineCount = itemHeight / getLineHeight();
            // One-line rows scroll sideways. Taller rows scroll their wrapped lines upward.
            if (lineCount == 1) {
                paintScrollingText(g, x, y, itemWidth, itemHeight, text);
            } else {
                if (wrappedLines == null) {
                    wrappedLines = GraphicsUtils.wrapText(text, itemWidth, font);
                }
                lineCount = itemHeight / getLineHeight();
                int itemTotal = wrappedLines.length;
                if (itemTotal > lineCount) {
                    busy = true;
                    int lineStep = font.getHeight() + 2;
                    // Advances one wrapped line after about 60 frames.
                    if (textTick++ == 60) {
                        textOffset++;
                        textTick = 0;
                    }
                    
                    g.setFont(font);
                    int itemTextColor = textColor;
                    g.setColor(itemTextColor);
                    for (int i = textOffset, nrOfWrappedLines = 0; i < wrappedLines.length && nrOfWrappedLines < lineCount; i++, nrOfWrappedLines++) {
                        g.drawString(wrappedLines[i], x, y, Graphics.TOP | Graphics.LEFT);
                        y += lineStep;
                    }
                    // Once the last page shows, textTick is set to -60 and counts up. When it
                    // reaches -1, textOffset returns to 0, so the last page stays up about 60
                    // frames before the text restarts from the top.
                    if (wrappedLines.length - lineCount != textOffset) {
                        // keep on scrolling.
                    } else if (textTick != 0) { // wait a little longer to loop.
                        if (textTick == -1) { // reset position
                            textOffset = 0;
                        }
                       
                        return;
                    } else {
                        textTick = -60;
                    }
                } else {
                    busy = false;
                    GraphicsUtils.drawWrappedText(g, x, y, itemWidth, itemHeight, text, font,
                            Graphics.TOP | Graphics.HCENTER, textColor, true);
                }     
            }
        } else {
            GraphicsUtils.drawWrappedText(g, x, y, itemWidth, itemHeight,
                    text, font, Graphics.TOP | Graphics.HCENTER, textColor, true);
        }
    }
    
    /**
     * Shares textOffset and textTick with paintItemText; handleKey resets both.
     */
    protected final void paintScrollingText(Graphics g, int x, int y, int itemWidth, int itemHeight, String text) {
        boolean center = false;
        String stringItem = text.substring(textOffset, text.length());
        if (font.stringWidth(stringItem) > itemWidth) {
            busy = true;
            // Every 13th frame, the start moves to the next word (just past the space), or by one
            // character if that word alone is wider than the row.
            if (textTick++ == 12) {
                int i = text.indexOf(' ', textOffset);
                if (i == -1) {
                    i = text.length() - 1;
                } else {
                    i++;
                }
                String s = text.substring(textOffset, i);
                if (font.stringWidth(s) > itemWidth) {
                    textOffset++;
                } else {
                    textOffset = i;
                }                    
                textTick = 0;
            }
        } else {
            // Text that fits from the start is static: busy is cleared and center passed as true.
            if (textOffset == 0) {
                busy = false;
                textOffset = 0;
                center = true;
            } else if (textTick < 0) {
                if (textTick == -1) {
                    textOffset = 0;
                    // After the text has scrolled to its end, it is held about 18 frames before
                    // restarting. Counting from -18 up to 12 makes the first step after a restart
                    // take about 31 frames.
                    textTick = -18;
                } else {
                    textTick++;
                }
            } else {
                textTick = -18;
            }
        }
        
        GraphicsUtils.drawWrappedText(g, x, y, itemWidth, itemHeight,
                stringItem, font, Graphics.TOP | Graphics.HCENTER, 
                textColor, center);
    }
    
    /** 
     * Paints the background of the selected row.
     * @param g Graphics object used for rendering
     * @param x X coordinate of the top left corner of the bounding Rectangle
     * @param y Y coordinate of the top left corner of the bounding Rectangle
     * @param w width of the row
     * @param h height of the row
     */
    protected void paintSelectedRow(Graphics g, int x, int y, int w, int h) {
        GraphicsUtils.fillStyledRect(g, x, y, w, h, normalColor, 1);
    }
    
    /**
     * Height of one row: one, two or three text lines depending on the mode, plus one pixel.
     */
    protected int getRowHeight() {
        // Bit 2 wins over bit 4. Example: a 20-pixel line gives rows of 21, 41 or 61 pixels.
        return getLineHeight() * ((mode & 2) != 0 ? 2 : (mode & 4) != 0 ? 3 : 1) + 1;
    }
    
    protected final int getLineHeight() {
    	// Two pixels of spacing are added to the font height.
    	return getFont().getHeight() + 2;
    }
    
    protected boolean moveDown() {
        if (items.size() == 0) {
            return false;
        }  
        // One past the last visible row. When everything fits, it is topIndex + size.
        int lastViewIndex = getVisibleCount() < items.size() ? topIndex + getVisibleCount() : topIndex + items.size();
        if (selectedIndex < lastViewIndex - 1) {
            selectedIndex++;
        } else if (lastViewIndex + 1 <= items.size()) {
            topIndex++;
            selectedIndex++;
        } else {
            // Moving down from the last item wraps to the first. Example: 10 items, 4 visible, top
            // 6, selected 9 goes back to 0.
            topIndex = 0;
            selectedIndex = 0;
        }    
        // Every move on a non-empty list counts as handled.
        return true;
    }
    
    protected boolean moveUp() {
        if (items.size() == 0) {
            return false;
        }  

        if (selectedIndex > topIndex) {
            selectedIndex--;
        } else if (topIndex - 1 >= 0) {
            topIndex--;
            selectedIndex--;
        } else {
            int size = items.size();
            int rowsFitOnScreen = getVisibleCount();
            // Moving up from the first item wraps so the last item sits on the bottom row.
            // Example: 10 items, 4 visible gives topIndex 6 and selected 9.
            topIndex = size <= rowsFitOnScreen ? 0 : size - rowsFitOnScreen;
            selectedIndex = size - 1;
        }
        return true;
    }

    /**
     * Requires selectedIndex to be in range whenever the list is not empty, since isChecked reads
     * that item. Checkbox mode follows the selected row's state; radio mode follows whether
     * anything is checked.
     */
    private void updateCommands() {
        if (items.size() > 0) {
            if ((mode & 8) != 0) {
                if (isChecked(selectedIndex)) {
                    if (!hasCommand(uncheckCommand)) {
                        addCommand(uncheckCommand);
                    }
                    if (hasCommand(checkCommand)) {
                        removeCommand(checkCommand);
                    }
                } else {
                    if (hasCommand(uncheckCommand)) {
                        removeCommand(uncheckCommand);
                    }
                    if (!hasCommand(checkCommand)) {
                        addCommand(checkCommand);
                    }
                }
            } else if ((mode & 0x10) != 0) {
                if (checkedItems.size() == 0) {
                    if (!hasCommand(checkCommand)) {
                        addCommand(checkCommand);
                    }
                } else {
                    if (hasCommand(checkCommand)) {
                        removeCommand(checkCommand);
                    }
                }
            }
        } else {
            if (hasCommand(checkCommand)) {
                removeCommand(checkCommand);
            }
            if (hasCommand(uncheckCommand)) {
                removeCommand(uncheckCommand);
            }
        }
    }
}

/*
 * Wraps its text into lines that fit the owner's width and, while locked, works as a read-only
 * viewer that scrolls one line at a time. While unlocked it passes commands, focus and editing to
 * the TextInputField behaviour. wrapText fills lines and sets contentHeight. handleKey moves
 * firstLine, and drawContent paints up to maxVisibleRows lines from firstLine, with a scroll thumb
 * when there is more text. Wrapping does nothing until owner is set, so updateMetrics or setSize
 * must run once an owner exists.
 */
package com.sonyericsson.jme.ui;

import com.sonyericsson.i18n.GraphicsUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Element that displays strings over several rows. 
 * The text can exceed more than the visible rows and the user can scroll down and up.
 */
public final class ScrollingTextBox extends TextInputField {
    
    private String[] lines;
    private int scrollbarColor;
    private int layoutHeight;
    
    private int firstLine;
    private int maxVisibleRows = 7;

    /**
     * Constructs the scrolling text box
     * @param label text label
     * @param text not used
     * @param modifiers not used
     * @param constraints not used
     * @param maxSize not used
     */
    public ScrollingTextBox(String label, String text, int modifiers, int constraints, int maxSize) {
        // Only the label reaches the superclass; the given text and size arguments are replaced by
        // fixed values.
        super(label, null, 1000, 0);

        UiHooks hooks;
        if ((hooks = UiHooks.current) != null) {
            hooks.componentCreated(this);
        }
    }
    
    public final void setText(String s) {
        super.setText(s);
        wrapText();
        // Scrolling goes back to the top so firstLine cannot point past the end of the newly
        // wrapped array.
        firstLine = 0;
    }

    public final void setScrollbarColor(int r, int g, int b) {
        scrollbarColor = GraphicsUtils.adjustColor(r, g, b, 0x00);
    }
    
    public final void commandAction(Command c, Displayable d) {
        if (locked) {
            if (c == doneCommand || c == BaseScreen.BACK_COMMAND) {
                onShow();
            }
        } else {
            super.commandAction(c, d);
        }
    }

    protected final void onFocus() {
        if (locked) {
            selected = true;
        } else {
            super.onFocus();
        }
    }
    
    protected final void onShow() {
        if (locked) {
            selected = false;
            firstLine = 0;
        }
        super.onShow();
    }
    
    protected final boolean canEdit() {
        if (locked) {
            String[] l;
            if (lines == null) {
                wrapText();
                if (lines == null) {
                    return false;
                }
                l = lines;
                lines = null;
            } else {
                l = lines;
            }
            // When locked, the result depends on height. For example, with a line height of 14,
            // ten lines need 140 pixels, which is more than a seven-row contentHeight of 98, so
            // the method returns true.
            int contentHeight = getLineHeight() * l.length;
            if (contentHeight > this.contentHeight) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Only a locked box can scroll, and only when its text is taller than the box.
     */
    protected final boolean isScrollable() {
        if (locked) {
            return canEdit();
        } else {
            return false;
        }
    }
    
    protected final void drawContent(Graphics g, int x, int y, int contentWidth, int contentHeight) {
        if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawRect(x, y, contentWidth, contentHeight);
        }
        // The thumb appears only for a selected, locked box whose text has more lines than
        // maxVisibleRows. Its width is then taken off contentWidth so the text alignment below
        // leaves room for the bar.
        if (selected && locked && lines.length > maxVisibleRows) {
            int scrollbarWidth = owner.scrollbarWidth;
            int scrollbarHeight = contentHeight - 3;
            int barX = x + contentWidth - scrollbarWidth;
            int scale = 1;
            UiHooks hooks;
            if ((hooks = UiHooks.current) != null) {
                scale = hooks.getIconScale();
            }
            GraphicsUtils.drawScrollThumb(g, barX, y + 1, scrollbarWidth, scrollbarHeight, firstLine, 
                    getVisibleLineCount(), lines.length, borderColor, scrollbarColor, scale);
            contentWidth -= scrollbarWidth;
        }
        Font f = owner.getFont();
        int lineHeight = getLineHeight();
        g.setFont(f);
        g.setColor(owner.getTextColor());
        y += 1;
        x += 2;
        // The loop counter named lines hides the field, so the wrapped array is reached through
        // this.lines.
        for (int i = firstLine, lines = 0; lines < maxVisibleRows && i < this.lines.length; i++, lines++) {
            String line = this.lines[i];
            g.drawString(line, x + GraphicsUtils.textAlignOffset(line, f, contentWidth, true, textAlignment), y, 
            		Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }

    private int getVisibleLineCount() {
        // The line height adds two pixels to the font height. For example, a contentHeight of 98
        // and a font height of 12 give 98 / 14 = 7 visible lines.
        return contentHeight / (owner.getFont().getHeight() + 2);
    }
    
    protected final void updateMetrics() {
        if (owner != null) {
            contentWidth = owner.width;
            // layoutHeight is the height of a full seven-row box, and wrapText never lets
            // contentHeight grow past it.
            layoutHeight = getLineHeight() * maxVisibleRows;
            wrapText();
        }
    }
    
    /**
     * We need to rewrap the text on size change to show all the content
     */
    protected final void setSize(int w, int h) {
        super.setSize(w, h);
        wrapText();
    }

    protected final boolean handleKey(int eventType) {
        boolean handledByThis = false;
        if (eventType == Canvas.DOWN) {
            // If every line fits, the last index becomes firstLine + lines.length, so the check
            // below fails and the box does not scroll. For example, with ten lines, seven visible
            // and firstLine 2, lastViewIndex is 9; since 10 <= 10, firstLine becomes 3, and the
            // next DOWN gets 11 > 10 and is not handled.
            int lastViewIndex = getVisibleLineCount() < lines.length ? 
                    firstLine + getVisibleLineCount() : firstLine + lines.length;
            if (lastViewIndex + 1 <= lines.length) {
                firstLine++;
                handledByThis = true;
            } else {
                handledByThis = false;
            }    
        } else if (eventType == Canvas.UP) {
            if (firstLine - 1 >= 0) {
                firstLine--;
                handledByThis = true;
            } else {
                handledByThis = false;
            }
                
        } 
        return handledByThis;
    }

    
    private int getLineHeight() {
        return owner.getFont().getHeight() + 2;
    }
    
    private void wrapText() {
        if (owner == null) {
            return;
        }
        // The trimmed text is stored back into text. The wrap width takes off four pixels of
        // margin and always reserves the scrollbar width, whether or not a thumb is drawn.
        if (text != null && (text = text.trim()).length() > 0) {
            lines = GraphicsUtils.wrapText(text, contentWidth - 4 - owner.scrollbarWidth, owner.getFont());
            // Height is the line count capped at maxVisibleRows; for example, three lines at 14
            // pixels give 42, which fits within the 98-pixel layout.
            int height = lines.length <= maxVisibleRows ? 
                    getLineHeight() * lines.length : getLineHeight() * maxVisibleRows;
            if (height <= layoutHeight) {
                contentHeight= height;
            }
        } else {
            // Empty or null text still yields a one-line array, so drawContent and handleKey
            // always have lines to index.
            lines = new String[] { "" };
            contentHeight = getLineHeight();
        }
    }
}

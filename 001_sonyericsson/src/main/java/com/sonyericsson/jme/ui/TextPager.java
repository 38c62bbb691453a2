/*
 * Shows long text as wrapped lines that scroll one line per up or down key. setText resets the
 * offset and drops the cached lines. drawContent wraps the text once, at the width minus the
 * scroll bar. Until then, getRowCount wraps it without caching. onEnter sets the area height that
 * the visible-line count depends on.
 */
package com.sonyericsson.jme.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.GraphicsUtils;

public class TextPager extends BaseScreen implements Pageable {
    private String text;
    private String[] lines;
    private int lineOffset;

    private int alignment = 1;

    protected int areaHeight;

    public TextPager(final String title, final String text) {
        super();
        setTitle(title);
        setText(text);
    }

    public final void setText(final String text) {
        this.text = text;
        lineOffset = 0;
        lines = null;
    }

    public final void setAlignment(final int mode) {
        alignment = mode;
    }

    /**
     * Example: an areaHeight of 200 with a 16-pixel font gives 200 / 18 = 11 lines.
     */
    public final int getVisibleCount() {
        return areaHeight / getLineHeight();
    }

    public final int getFirstRow() {
        return lineOffset;
    }

    public final int getRowCount() {
        if (lines == null) {
            return GraphicsUtils.wrapText(
                    text, width - scrollbarWidth, font).length;
        }
        return lines.length;
    }

    /**
     * The title and command bar heights are subtracted only when those bars are present.
     */
    public void onEnter(final Hashtable parameters) {
        super.onEnter(parameters);
        areaHeight = height;
        if (title != null) {
            areaHeight -= getTitleBarHeight();
        }
        if (isCommandBarVisible()) {
            areaHeight -= commandBarHeight;
        }
    }

    /**
     * Uses the row count, which wraps the text if no draw has happened yet.
     */
    public boolean handleKey(final int keyCode) {
        boolean handled = false;

        // Scrolls only while rows remain below the window. Example: 10 rows, 4 visible and offset
        // 6 give end 10, so the key is not handled.
        if (keyCode == Canvas.DOWN) {
            final int rowCount = getRowCount();
            int end;
            if (getVisibleCount() < rowCount) {
                end = lineOffset + getVisibleCount();
            } else {
                end = lineOffset + rowCount;
            }
            if (end + 1 <= rowCount) {
                lineOffset++;
                handled = true;
            }
        } else if (keyCode == Canvas.UP) {
            if (lineOffset - 1 >= 0) {
                lineOffset--;
                handled = true;
            }
        }

        return handled;
    }

    private int getLineHeight() {
        return font.getHeight() + 2;
    }

    protected void drawContent(final Graphics g, int x, int y, final int width, final int height) {
        final int lineWidth = width - scrollbarWidth;

        if (lines == null) {
            lines = GraphicsUtils.wrapText(text, lineWidth, font);
        }

        // One extra line is drawn so that a partly visible line at the bottom still appears.
        final int drawLines = getVisibleCount() + 1;

        final int lineHeight = getLineHeight();
        String line = null;

        g.setFont(font);
        g.setColor(textColor);

        y++;
        x = x + 2;

        int lineIndex = lineOffset;

        int location = 0;

        while (true) {
            if (location >= drawLines) {
                break;
            }
            if (lineIndex >= lines.length) {
                break;
            }
            line = lines[lineIndex];
            g.drawString(line,

            x + GraphicsUtils.textAlignOffset(line, font, lineWidth, true, alignment),

            y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
            lineIndex++;
            location++;
        }
    }
}

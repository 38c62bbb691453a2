/*
 * Grid list that shows items two per row in square cells and maps item indices to rows for
 * BaseScreen's scrollbar. topIndex is the item index of the first visible row and moves in steps
 * of 2, so getFirstRow is topIndex / 2. Left and right move the selection one item and cross rows
 * at the edges; moveUp and moveDown move it two items, scroll a row when the selection leaves the
 * visible rows, and wrap around at either end. paintItems draws one more row than fits, and the
 * clip cuts the partial row at the bottom.
 */
package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.i18n.GraphicsUtils;

public class PagedList extends SelectableList {
    public PagedList(String label) {
        this(label, (Object[])null, (Image[])null);
    }

    private PagedList(String label, Object[] fixedContent, Image[] contentImages) {
        super(label, 1, (Object[])null, (Image[])null);
    }

    public final int getVisibleCount() {
        // Whole rows that fit: 272 pixels of available height and a 105-pixel cell give 2.
        return this.availableHeight / this.getCellSize();
    }

    // Two items per row
    public final int getRowCount() {
        // Two items per row, plus one row for an odd leftover; when the superclass count is the
        // item count, 5 items give 2 + 1 = 3 rows.
        return super.getRowCount() / 2 + (this.getSize() % 2 == 0?0:1);
    }

    public final synchronized int getFirstRow() {
        return this.topIndex / 2;
    }

    public boolean handleKey(int key) {
        boolean handled;
        if(key == Canvas.LEFT) {
            if(this.items.size() == 0) {
                handled = false;
            } else {
                // In the right column (odd index), Left steps to the left neighbour in the same
                // row.
                if(this.selectedIndex % 2 != 0) {
                    this.selectedIndex--;
                } else if(this.selectedIndex > 0) {
                    // From the left column, Left goes up a row through moveUp and then to that
                    // row's right item: from 4, moveUp gives 2, and the increment gives 3.
                    this.moveUp();
                    ++this.selectedIndex;
                } else {
                    // Wrap around to the last item
                    int size = this.items.size();
                    int visible = this.getVisibleCount();
                    // When every row fits, the list stays at the top. Otherwise the last page
                    // starts visible rows before the end: 9 items with 2 visible rows give 9 - 4 =
                    // 5, rounded up to the even 6, so the rows shown hold items 6-7 and 8.
                    if((size + 1) / 2 <= visible) {
                        this.topIndex = 0;
                    } else {
                        this.topIndex = size - (visible << 1);
                        if(size % 2 != 0) {
                            ++this.topIndex;
                        }
                    }

                    this.selectedIndex = size - 1;
                }

                handled = true;
            }
        } else {
            if(key != Canvas.RIGHT) {
                return super.handleKey(key);
            }

            if(this.items.size() == 0) {
                handled = false;
            } else {
                if(this.selectedIndex % 2 == 0) {
                    // From the left column, Right steps to the neighbour, or wraps to the first
                    // item when the last item sits alone in its row.
                    if(this.selectedIndex + 1 < this.getSize()) {
                        ++this.selectedIndex;
                    } else {
                        this.topIndex = 0;
                        this.selectedIndex = 0;
                    }
                } else if(this.selectedIndex + 1 < this.getSize()) {
                    // From the right column, Right moves down a row and then back to its left
                    // item: from 3, moveDown gives 5, then 4. If moveDown lands on the final item
                    // at an even index it stays there.
                    this.moveDown();
                    if(this.selectedIndex % 2 != 0) {
                        --this.selectedIndex;
                    }
                } else {
                    this.topIndex = 0;
                    this.selectedIndex = 0;
                }

                handled = true;
            }
        }

        return handled;
    }

    /**
     * Rebuilds topIndex from the top, so the requested item ends on the bottom visible row when it
     * lies beyond the first page. With 2 visible rows, topIndex rises to 2 at item 4 and to 4 at
     * item 6, so selecting 6 shows rows 2-3. A value outside the items leaves selectedIndex
     * unchanged but topIndex at the last page.
     */
    public final synchronized void setSelectedIndex(int value) {
        int visible = this.getVisibleCount();
        this.topIndex = 0;

        for(int i = 0; i < this.getSize(); ++i) {
            if((i - this.topIndex) / 2 >= visible) {
                this.topIndex += 2;
            }

            if(i == value) {
                this.selectedIndex = value;
                return;
            }
        }

    }

    protected final boolean moveUp() {
        if(this.items.size() == 0) {
            return false;
        } else {
            // While the selection is below the first visible row, it moves up without scrolling.
            if(this.selectedIndex / 2 > this.getFirstRow()) {
                this.selectedIndex -= 2;
            } else if(this.getFirstRow() - 1 >= 0) {
                this.topIndex -= 2;
                this.selectedIndex -= 2;
            } else {
                // At the very first row, the selection wraps to the last item, with the view
                // placed as in the Left wrap.
                int size = this.items.size();
                int visible = this.getVisibleCount();
                if((size + 1) / 2 <= visible) {
                    this.topIndex = 0;
                } else {
                    this.topIndex = size - (visible << 1);
                    if(size % 2 != 0) {
                        ++this.topIndex;
                    }
                }

                this.selectedIndex = size - 1;
            }

            return true;
        }
    }

    protected final boolean moveDown() {
        int rows;
        if((rows = this.getRowCount()) == 0) {
            return false;
        } else {
            int visible = this.getVisibleCount();
            int row = this.selectedIndex / 2;
            int lastRow;
            // lastRow is one past the last visible row, capped at the row count.
            if(visible < rows) {
                lastRow = this.getFirstRow() + visible;
            } else {
                lastRow = this.getFirstRow() + rows;
            }

            if(row < lastRow - 1) {
                // Moving down lands on the item below, or on the next item when the row below has
                // no item in that column.
                if(this.selectedIndex + 2 < this.getSize()) {
                    this.selectedIndex += 2;
                } else {
                    ++this.selectedIndex;
                }
            } else if(lastRow + 1 <= rows) {
                this.topIndex += 2;
                if(this.selectedIndex + 2 < this.getSize()) {
                    this.selectedIndex += 2;
                } else {
                    ++this.selectedIndex;
                }
            } else {
                // From the last row the selection wraps to the first item and the view returns to
                // the top.
                this.topIndex = 0;
                this.selectedIndex = 0;
            }

            return true;
        }
    }

    /**
     * Each cell is square, half of the width minus 30 pixels: 240 gives 105.
     */
    protected int getCellSize() {
        return (this.width - 30) / 2;
    }

    protected void drawStripes(Graphics g, int x, int y, int width, int height) {
        // Replaces BaseScreen's highlight band with the superclass's normal row painting.
        this.paintNormalRow(g, x, y, width, height);
    }

    protected final void paintItems(Graphics g, int x, int y, int width, int height) {
        int size = this.items.size();
        int colHeight = this.getCellSize();
        // Each cell reserves a label line plus 4 pixels under the image; the image gets the rest
        // of the cell, less 2 pixels.
        int textHeight = this.font.getHeight() + 4;
        int imageHeight = colHeight - textHeight - 2;
        // Each column is half of the content width wide, and cells are centred within it.
        int current = width / 2;
        int index = this.topIndex;
        y += 2;

        // visible + 1 rows are drawn so a partly visible row at the bottom is filled; the row
        // pitch is one cell plus 1 pixel.
        for(int count = this.getVisibleCount() + 1; count > 0; y += colHeight + 1) {
            --count;
            int startx = x + GraphicsUtils.alignOffset(colHeight, current, true, 2);

            for(int col = 0; col < 2 && index < size; ++col, ++index) {
                if(this.images.elementAt(index) != null) {
                    if(index == this.selectedIndex) {
                        // The selected cell's background is painted before its image and label so
                        // they appear on top of it.
                        this.paintSelectedRow(g, startx, y, colHeight, colHeight);
                    }

                    this.paintItemImage(g, startx, y + 2, colHeight, imageHeight, index);
                    this.paintItem(g, startx, y + imageHeight + 2, colHeight, textHeight, index);
                    startx += current;
                }
            }
        }

    }

    protected final void paintImage(Graphics g, Image img, int x, int y, int width, int height, int index) {
        // The image area is the cell width minus one font line and 2 pixels, centred horizontally:
        // a 105-pixel cell with a 14-pixel font gives 89.
        int baseline = width - this.font.getHeight() - 2;
        super.paintImage(g, img, x + GraphicsUtils.alignOffset(baseline, width, true, 2), y, baseline, height, index);
    }

    protected void paintItemText(Graphics g, int x, int y, int width, int height, String text, int index) {
        GraphicsUtils.drawWrappedText(g, x, y, width, height, text, this.font, 18, this.textColor, true);
    }
}

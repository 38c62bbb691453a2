package com.sonyericsson.jme.ui;

import com.sonyericsson.i18n.QuickSorter;

/**
 * Helper class to reuse the QuickSorter and to sort a Widget-list 
 */
public class ListSwapper extends QuickSorter {

    private final SelectableList list;

    /**
     * Construct a new instance
     * @param list the list whose images are swapped along with its items
     */
    protected ListSwapper(SelectableList list) {
        this.list = list;
    }

    /**
     * Mirrors every item swap made by the sort in list.images. The array is copied from items in
     * order, so array and vector indexes match.
     */
    protected final void swap(Object[] a, int x, int y) {
        super.swap(a, x, y);
        Object tmp = list.images.elementAt(x);
        list.images.setElementAt(list.images.elementAt(y), x);
        list.images.setElementAt(tmp, y);
    }
}

/*
 * Gives BaseScreen the first visible row and the total and visible row counts it uses to place and
 * size the scrollbar thumb.
 */
package com.sonyericsson.jme.ui;

public interface Pageable {
    int getFirstRow();

    int getRowCount();

    int getVisibleCount();
}

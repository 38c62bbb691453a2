/*
 * A check list for quiz answers whose rows start 6 pixels further right. It replaces the base
 * checkbox drawing with two cached icons: one for a selected row, one for an unselected row.
 */
package com.sonyericsson.app.greenapp.quiz.ui;

import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.jme.ui.CheckList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CheckItem extends CheckList {
    private Image selectedIcon = ImageCache.getImage("/images/check_selected.png");

    private Image emptyIcon = ImageCache.getImage("/images/check_empty.png");

    public CheckItem(QuizScreen quizScreen, String question, int multiple) {
        super(question, 2);
    }

    protected final void paintItem(Graphics g, int x, int y, int formW, int height, String text, int cursor) {
        // The row is narrowed by the same 6 pixels it is shifted, so its right edge stays at x +
        // formW.
        super.paintItem(g, x + 6, y, formW - 6, height, text, cursor);
    }

    /**
     * Draws only the icon, 2 px right of and 2 px above the given point, and does not call the
     * base drawing.
     */
    protected final void paintCheckbox(Graphics g, int x, int y, int fontSize, int fontYExtra, boolean selected) {
        if (selected) {
            g.drawImage(selectedIcon, x + 2, y - 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(emptyIcon, x + 2, y - 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}

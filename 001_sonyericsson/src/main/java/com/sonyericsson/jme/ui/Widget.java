/*
 * Abstract base for items placed on a BaseScreen: label, colours, content size and focus painting,
 * with drawContent left to subclasses. attach must run before the owner's font is used, because it
 * sets owner and derives labelFont from that font; getPreferredHeight and drawLabel rely on it.
 * setCommands adds the widget's commands to the owner's soft key bar and routes commands through a
 * CommandForwarder until restoreCommands removes them and restores the saved listener.
 * notifyChanged reports changes to an ItemForm owner's itemListener, and onShow delivers a
 * notification that was held back.
 */
package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.GraphicsUtils;

public abstract class Widget {
    int contentWidth;
    int contentHeight;
    protected String label;
    int gap;
    BaseScreen owner;
    protected int backgroundColor;
    int borderColor;
    boolean selected;
    protected Font labelFont;
    CommandListener previousListener;
    CommandListener changeListener;
    Command[] commands;
    private Command[] savedCommands;
    int focusColor;
    private int focusBorderColor;
    private int[] rowBuffer;
    private boolean pendingShow;
    protected int labelAlignment;
    protected boolean useNormalColor;
    protected int disabledColor;

    public Widget(String label) {
        this.gap = 2;
        // -1 turns focus painting off in drawFocus.
        this.focusColor = -1;
        // This value makes drawFocus use a solid fill; any other value, including the 0 set by
        // clearFocusBorder, selects the row buffer path when the widget is not selected.
        this.focusBorderColor = -16777216;
        this.labelAlignment = 1;
        this.useNormalColor = true;
        this.label = label;
        this.setBorderColor(0, 0, 0);
        UiHooks hooks;
        if((hooks = UiHooks.current) != null) {
            hooks.componentCreated(this);
        }

    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * One label line plus 4 pixels, doubled when the label is wider than the content: a 16-pixel
     * font gives 20 or 40, and a widget without a label gives 0.
     */
    public int getPreferredHeight() {
        int pref = 0;
        if(this.label != null) {
            pref = this.labelFont.getHeight() + 4;
            // A label wider than the content takes two lines
            if(this.labelFont.stringWidth(this.label) > this.contentWidth) {
                pref <<= 1;
            }
        }

        return pref;
    }

    public final int getContentWidth() {
        return this.contentWidth;
    }

    public final void setBackgroundColor(int red, int green, int blue) {
        this.backgroundColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public final void setBorderColor(int red, int green, int blue) {
        this.borderColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public final void setFocusColor(int red, int green, int blue) {
        this.focusColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public final void setDisabledColor(int red, int green, int blue) {
        this.disabledColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public final void clearFocusBorder(int color) {
        this.focusBorderColor = 0;
    }

    public final int getBorderColor() {
        return this.borderColor;
    }

    protected void drawLabel(Graphics g, int x, int y, int width, int height) {
        if(this.label != null) {
            // The label is drawn in backgroundColor, or in disabledColor when useNormalColor is
            // false.
            GraphicsUtils.drawWrappedText(g, x, y, width, height, this.label, this.labelFont, 16 | this.labelAlignment, this.useNormalColor?this.backgroundColor:this.disabledColor, true);
        }

    }

    protected void drawFocus(Graphics g, int x, int y, int width, int height) {
        if(this.focusColor != -1) {
            if(!this.isSelected() && this.focusBorderColor != -16777216) {
                // The one-pixel row is rebuilt on every call and drawn line by line with its alpha
                // applied.
                this.rowBuffer = GraphicsUtils.createFilledArray(this.focusColor, width, 1, this.focusBorderColor);

                for(int i = 0; i < height; ++i) {
                    g.drawRGB(this.rowBuffer, 0, width, x, y, width, 1, true);
                    ++y;
                }
            } else {
                g.setColor(this.focusColor);
                g.fillRect(x, y, width, height);
            }
        }

    }

    protected abstract void drawContent(Graphics g, int x, int y, int width, int height);

    protected void setSize(int width, int height) {
        this.contentWidth = width;
        this.contentHeight = height;
    }

    protected boolean handleKey(int key) {
        return false;
    }

    protected void updateMetrics() {
    }

    protected void onFocus() {
    }

    protected void onShow() {
        if(this.pendingShow) {
            this.notifyChanged();
            this.pendingShow = false;
        }

    }

    protected boolean isSelected() {
        return this.selected;
    }

    protected boolean canEdit() {
        return false;
    }

    protected boolean isScrollable() {
        return false;
    }

    /**
     * Saves the owner's current listener and installs a forwarder in its place; restoreCommands
     * must run before another call, or the saved listener would be this widget's own forwarder.
     */
    protected final void setCommands(Command[] commands, CommandListener listener, boolean replace) {
        this.commands = commands;
        this.changeListener = listener;
        this.previousListener = this.owner.getCommandListener();

        // Commands are added and later removed in reverse array order.
        for(int i = commands.length - 1; i >= 0; --i) {
            this.owner.addCommand(commands[i]);
        }

        this.owner.setCommandListener(new CommandForwarder(this, false));
    }

    protected final void restoreCommands(boolean replace) {
        if(this.commands != null) {
            for(int i = this.commands.length - 1; i >= 0; --i) {
                this.owner.removeCommand(this.commands[i]);
            }
        }

        // The saved listener goes back on the owner and every reference is cleared, so a second
        // call only sets the owner's listener to null.
        this.owner.setCommandListener(this.previousListener);
        this.commands = null;
        this.savedCommands = null;
        this.changeListener = null;
        this.previousListener = null;
    }

    protected void attach(BaseScreen owner) {
        this.owner = owner;
        Font font = owner.getFont();
        // The label uses the owner's face and size in bold (style 1).
        this.labelFont = Font.getFont(font.getFace(), 1, font.getSize());
    }

    final void notifyChanged() {
        // Only ItemForm owners are notified; any other owner, or none, makes this a no-op.
        if(this.owner != null && this.owner instanceof ItemForm) {
            // Delay the notification while the widget is being edited
            if(this.isSelected() && this.savedCommands != null) {
                this.pendingShow = true;
            } else {
                this.pendingShow = false;
                ItemForm form = (ItemForm)this.owner;
                if(form.itemListener != null) {
                    form.itemListener.onItemChanged(this);
                }

            }
        }
    }
}

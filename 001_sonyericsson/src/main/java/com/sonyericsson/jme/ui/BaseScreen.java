/*
 * Abstract base for full-screen scenes that paints a fixed frame around content supplied by
 * subclasses. paint draws, in order, the background (child panel, scaled image or plain fill), an
 * optional title bar, an optional highlight or stripe band, the clipped subclass content, a
 * scrollbar when the subclass is Pageable and has more rows than fit, and finally the soft key bar
 * at the bottom. Painting can go through a lazily created offscreen image, which snapshot later
 * crops to the content area. Key events reach the soft key bar first and fall through to the
 * subclass hooks only when the bar ignores them. The dialog helpers pack their arguments into a
 * Hashtable and push scene 5 onto the canvas.
 */
package com.sonyericsson.jme.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.app.greenapp.action.ui.ActionPromptForm;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.scene.Scene;
import com.sonyericsson.scene.SceneCanvas;

/**
 * Subclasses only implement drawContent and, optionally, the key and lifecycle hooks; paint and
 * the key dispatchers are final and synchronized, so key handling never interleaves with a paint.
 */
public abstract class BaseScreen extends Scene {
    public static final Command BACK_COMMAND = SoftKeyBar.BACK_COMMAND;
    private SoftKeyBar commands;
    protected String title;
    private int titleBackgroundColor;
    protected Font titleFont;
    private int titleTextColor;
    protected int commandBarHeight;
    protected int contentTop;
    private int fillColor;
    private Image backgroundImage;
    protected Font font;
    protected int textColor;
    private int scrollTrackColor;
    private int scrollThumbColor;
    protected int scrollbarWidth;
    private int highlightColor;
    private int stripeColor;
    private int[] stripeCache;
    private boolean useOffscreen;
    private Image offscreenImage;
    protected Scene childPanel;

    public BaseScreen() {
        // -1 means no title background; drawTitle tests for it before filling.
        titleBackgroundColor = -1;
        this.titleFont = Font.getFont(0, 1, 16);
        this.fillColor = GraphicsUtils.adjustColor(255, 255, 255, 0);
        this.scrollbarWidth = 3;
        // -1 leaves drawStripes doing nothing until setHighlightColor is called.
        this.highlightColor = -1;
        // This value tells drawStripes to fill plainly with highlightColor instead of building a
        // stripe row.
        this.stripeColor = -16777216;
        this.busy = false;
        this.pollsKeys = false;
        this.commands = new SoftKeyBar();
        // This later assignment replaces the large title font set above, so titles use the bold
        // medium system font.
        this.titleFont = Font.getFont(0, 1, 0);
        this.titleTextColor = GraphicsUtils.adjustColor(255, 255, 255, 0);
        this.font = Font.getFont(0, 0, 8);
        this.setTextColor(0, 0, 0);
        this.fillColor = GraphicsUtils.adjustColor(255, 255, 255, 0);
        this.setScrollTrackColor(50, 80, 80);
        this.setScrollThumbColor(0, 0, 0);
        // The bar gets 4 pixels of padding above and below one line of the small font; a 14-pixel
        // font gives 22.
        this.commandBarHeight = this.font.getHeight() + 8;
        UiHooks hooks;
        // A global hook, when installed, is told about each screen as it is constructed.
        if((hooks = UiHooks.current) != null) {
            hooks.componentCreated(this);
        }

    }

    /**
     * Final, so the scrollbar width and child panel size always follow the canvas size.
     */
    public final void setup(int width, int height, SceneCanvas canvas) {
        super.setup(width, height, canvas);
        // The scrollbar takes 3.5% of the width, truncated: 240 pixels gives 8.
        this.scrollbarWidth = (int)((double)width * 0.035D);
        if(this.childPanel != null) {
            // The child panel receives the full screen size because drawBackground paints it under
            // everything.
            this.childPanel.setup(width, height, canvas);
        }

    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final synchronized void paint(Graphics g) {
        Graphics dc = g;
        if(this.useOffscreen) {
            // The buffer is created at the size current on first use and reused on every later
            // paint.
            if(this.offscreenImage == null) {
                this.offscreenImage = Image.createImage(this.width, this.height);
            }

            dc = this.offscreenImage.getGraphics();
        }

        // The clip is reset before the background and again before the title, since either may
        // change it.
        dc.setClip(0, 0, this.width, this.height);
        this.drawBackground(dc, 0, 0, this.width, this.height);
        dc.setClip(0, 0, this.width, this.height);
        // contentTop is the title height, or 0 without a title; snapshot and the command bar clip
        // depend on it.
        this.contentTop = this.drawTitle(dc, 0, 0, this.width, this.height);
        boolean scroll = this.needsScrollbar();
        boolean hasBar = this.commands.isVisible();
        // Content fills what remains between title and bar: for a height of 320, a 26-pixel title
        // and a 22-pixel bar, the clip is 272 pixels high.
        int clipHeight = hasBar?this.height - this.contentTop - this.commandBarHeight:this.height - this.contentTop;
        int clipWidth = scroll?this.width - this.scrollbarWidth:this.width;
        dc.setClip(0, this.contentTop, clipWidth, clipHeight);
        // Stripes get full-screen coordinates, but the clip set above limits them to the content
        // area.
        this.drawStripes(dc, 0, 0, this.width, this.height);
        this.drawContent(dc, 0, this.contentTop, clipWidth, clipHeight);
        if(scroll) {
            // needsScrollbar returned true only after checking instanceof Pageable, so this cast
            // holds.
            Pageable src = (Pageable)this;
            // The scrollbar gets its own clip column just right of the content.
            dc.setClip(clipWidth, this.contentTop, this.scrollbarWidth, clipHeight);
            UiHooks hooks;
            int scale = 1;
            if((hooks = UiHooks.current) != null) {
                scale = hooks.getIconScale();
            }

            GraphicsUtils.drawScrollThumb(dc, clipWidth, this.contentTop, this.scrollbarWidth, clipHeight, src.getFirstRow(), src.getVisibleCount(), src.getRowCount(), this.scrollThumbColor, this.scrollTrackColor, scale);
        }

        if(this.useOffscreen) {
            // The buffer covers the screen from its top-left corner.
            g.drawImage(this.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // The command bar is drawn straight to the screen, never into the offscreen buffer
        if(hasBar) {
            // Without the offscreen buffer g is dc and still holds the content or scrollbar clip,
            // so it is widened before the bar is painted over the bottom of the screen.
            g.setClip(0, this.contentTop, this.width, this.height - this.contentTop);
            this.commands.paint(g, 0, this.height - this.commandBarHeight, this.width, this.commandBarHeight);
        }

    }

    /**
     * Returns null until paint has run once with the offscreen buffer enabled.
     */
    public final synchronized Image snapshot() {
        if(this.offscreenImage == null) {
            return null;
        } else {
            int titleHeight = 0;
            int width = this.width;
            int height = this.height;
            if(this.title != null && this.title.length() != 0) {
                // The title bar is subtracted only when drawTitle draws it, that is for a
                // non-empty title.
                titleHeight = this.getTitleBarHeight();
                height -= titleHeight;
            }

            // The bar and scrollbar are subtracted by the same tests paint uses, so the copy
            // matches the area drawContent was clipped to.
            if(this.commands.isVisible()) {
                height -= this.commandBarHeight;
            }

            if(this.needsScrollbar()) {
                width -= this.scrollbarWidth;
            }

            // With a 240x320 screen, a 26-pixel title, a 22-pixel bar and an 8-pixel scrollbar,
            // the image is 232x272, copied from y = 26 of the buffer.
            Image res = Image.createImage(width, height);
            Graphics g = res.getGraphics();
            // Transform 0 copies without rotation or mirroring; anchor 20 is TOP | LEFT.
            g.drawRegion(this.offscreenImage, 0, titleHeight, width, height, 0, 0, 0, 20);
            return res;
        }
    }

    /**
     * Returns the pixel height used, which paint stores as contentTop; with a null or empty title
     * nothing is drawn and 0 is returned.
     */
    protected int drawTitle(Graphics g, int x, int y, int width, int height) {
        if(this.title != null && this.title.length() != 0) {
            int titleHeight = this.getTitleBarHeight();
            if(this.titleBackgroundColor != -1) {
                int scale = 1;
                UiHooks hooks;
                if((hooks = UiHooks.current) != null) {
                    scale = hooks.getTextScale();
                }

                GraphicsUtils.fillStyledRect(g, x, y, width, titleHeight, this.titleBackgroundColor, scale);
            }

            g.setFont(this.titleFont);
            if(this.title != null) {
                // The text offset centres one line of the title font within the bar height.
                int textY = GraphicsUtils.textAlignOffset(this.title, this.titleFont, titleHeight, false, 16);
                // The title is shortened to leave a 2-pixel margin on each side.
                String cut = GraphicsUtils.truncateText(this.title, width - 4, this.titleFont);
                // Shadow first, then the text one pixel up and left
                g.setColor(0, 0, 0);
                g.drawString(cut, 3, textY + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(this.titleTextColor);
                g.drawString(cut, 2, textY, Graphics.TOP | Graphics.LEFT);
            }

            return titleHeight;
        } else {
            return 0;
        }
    }

    /**
     * Priority is child panel, then background image, then fillColor fill; only one of them is
     * drawn.
     */
    protected void drawBackground(Graphics g, int x, int y, int width, int height) {
        if(this.childPanel != null) {
            this.childPanel.paint(g);
        } else if(this.backgroundImage != null) {
            // The scaled image replaces the stored one, so scaling happens again only when the
            // screen size changes.
            if(this.backgroundImage.getWidth() != width || this.backgroundImage.getHeight() != height) {
                this.backgroundImage = GraphicsUtils.scaleImage(this.backgroundImage, width, height, false);
            }

            g.drawImage(this.backgroundImage, 0, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(this.fillColor);
            g.fillRect(x, y, width, height);
        }

    }

    protected void drawStripes(Graphics g, int x, int y, int width, int height) {
        if(this.highlightColor != -1) {
            if(this.stripeColor != -16777216) {
                // The single stripe row is cached and rebuilt when the screen width changes or the
                // stripe colour is set.
                if(this.stripeCache == null || this.stripeCache.length != this.width) {
                    this.stripeCache = GraphicsUtils.createFilledArray(this.highlightColor, this.width, 1, this.stripeColor);
                }

                // An image of the row keeps its alpha where drawRGB does not (MicroEmulator).
                Image row = Image.createRGBImage(this.stripeCache, width, 1, true);
                for(int pos = 0; pos < height; ++pos) {
                    // The same one-pixel row is drawn for every line.
                    g.drawImage(row, x, y, Graphics.TOP | Graphics.LEFT);
                    ++y;
                }
            } else {
                // Without a stripe colour the whole area takes a single solid highlight.
                g.setColor(this.highlightColor);
                g.fillRect(x, y, width, height);
            }
        }

    }

    protected abstract void drawContent(Graphics g, int x, int y, int width, int height);

    public final void setCommandBarVisible(boolean value) {
        this.commands.setBackAvailable(value);
    }

    public final void enableOffscreen(boolean useOffscreen) {
        this.useOffscreen = useOffscreen;
    }

    /**
     * Subclass hook, reached only for keys the soft key bar did not consume; returning false
     * reports the key as unhandled.
     */
    public boolean handleKey(int key) {
        return false;
    }

    public boolean handleKeyRepeated(int key) {
        return false;
    }

    public boolean handleKeyReleased() {
        return false;
    }

    public final synchronized boolean onKeyPressed(int key) {
        boolean handled;
        // The soft key bar gets each press first.
        if(!(handled = this.commands.handleKeyPress(key))) {
            handled = this.handleKey(key);
        }

        return handled;
    }

    public final synchronized boolean onKeyReleased(int key) {
        boolean handled;
        // Releases are offered to the bar as actions, where the commands fire; handleKeyReleased
        // receives no key code.
        if(!(handled = this.commands.handleKeyAction(key))) {
            handled = this.handleKeyReleased();
        }

        return handled;
    }

    public final synchronized boolean onKeyRepeated(int key) {
        // Repeats skip the soft key bar.
        return this.handleKeyRepeated(key);
    }

    /**
     * True only for Pageable screens whose visible row count is below the total, for example 5
     * visible of 8 rows.
     */
    private boolean needsScrollbar() {
        if(this instanceof Pageable) {
            Pageable src;
            if((src = (Pageable)this).getVisibleCount() < src.getRowCount()) {
                return true;
            }
        }

        return false;
    }

    public final void addCommand(Command cmd) {
        this.commands.addCommand(cmd);
    }

    public final boolean hasCommand(Command cmd) {
        return this.commands.hasCommand(cmd);
    }

    public final void removeCommand(Command cmd) {
        this.commands.removeCommand(cmd);
    }

    public final void setBackgroundImage(Image backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public final void setChildPanel(Scene child) {
        this.childPanel = child;
    }

    public void setCommandListener(CommandListener listener) {
        this.commands.setCommandListener(listener);
    }

    public CommandListener getCommandListener() {
        return this.commands.getCommandListener();
    }

    public final void clearCommands() {
        this.commands.clearCommands();
    }

    public final boolean isCommandBarVisible() {
        return this.commands.isVisible();
    }

    public final Font getFont() {
        return this.font;
    }

    public final int getTextColor() {
        return this.textColor;
    }

    public final void setFont(Font value) {
        this.font = value;
    }

    public final void setTextColor(int red, int green, int blue) {
        this.textColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public final void setHighlightColor(int red, int green, int blue) {
        this.highlightColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    /**
     * Dropping the cache makes the next drawStripes rebuild the row with the new colour.
     */
    public final void setStripeColor(int color) {
        this.stripeColor = color;
        this.stripeCache = null;
    }

    public final void setTitleFont(Font value) {
        this.titleFont = value;
    }

    public final void setScrollTrackColor(int red, int green, int blue) {
        this.scrollTrackColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public final void setScrollThumbColor(int red, int green, int blue) {
        this.scrollThumbColor = GraphicsUtils.adjustColor(red, green, blue, 0);
    }

    public void onEnter(Hashtable params) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * The dialog type is 1 combined with typeFlags. The id comes from this screen's hash code, so
     * every timed dialog from one screen shares an id. No listener is attached and there is no
     * negative next state.
     */
    public final void showTimedDialog(int type, int typeFlags, String title, String message, int timeout, int nextState, Hashtable context) {
        Hashtable params;
        (params = buildDialogTable(1 | typeFlags, "id" + this.hashCode(), title, message, (ActionPromptForm)null, nextState, -1, context)).put("com.sonyericsson.jme.ui.Dialog.DIALOG_TIMEOUT", new Integer(timeout));
        this.canvas.pushScene(5, params, false);
    }

    /**
     * Dialog type 4, carrying the caller's id, listener and both next states.
     */
    public final void showDialog(int type, String id, String title, String message, ActionPromptForm listener, int nextState, int nextStateNA, Hashtable context) {
        Hashtable params = buildDialogTable(4, id, title, message, listener, nextState, nextStateNA, context);
        this.canvas.pushScene(5, params, false);
    }

    public final void showCancelableDialog(int type, String id, String title, String message, boolean animate, ActionPromptForm listener, int nextState, Hashtable context) {
        Hashtable params;
        (params = buildDialogTable(64, id, title, message, listener, nextState, -1, context)).put("com.sonyericsson.jme.ui.Dialog.DIALOG_CANCEL_OPTION", new Boolean(false));
        this.canvas.pushScene(5, params, false);
    }

    /**
     * One line of the title font plus 8 pixels; drawTitle and snapshot both use it, so they agree.
     */
    protected final int getTitleBarHeight() {
        return this.titleFont.getHeight() + 8;
    }

    /**
     * Builds the parameter table passed to pushScene. Hashtable rejects null values, so id, title
     * and message must be non-null, while listener and context are simply left out when null.
     */
    private static Hashtable buildDialogTable(int type, String id, String title, String message, ActionPromptForm listener, int nextState, int nextStateNA, Hashtable context) {
        Hashtable table;
        (table = new Hashtable()).put("com.sonyericsson.jme.ui.Dialog.DIALOG_ID", id);
        table.put("com.sonyericsson.jme.ui.Dialog.DIALOG_TYPE", new Integer(type));
        table.put("com.sonyericsson.jme.ui.Dialog.DIALOG_TITLE", title);
        table.put("com.sonyericsson.jme.ui.Dialog.DIALOG_MESSAGE", message);
        if(listener != null) {
            table.put("com.sonyericsson.jme.ui.Dialog.DIALOG_LISTENER", listener);
        }

        table.put("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE", new Integer(nextState));
        table.put("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE_NEGATIVE_ANSWER", new Integer(nextStateNA));
        if(context != null) {
            table.put("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE_CONTEXT", context);
        }

        return table;
    }
}

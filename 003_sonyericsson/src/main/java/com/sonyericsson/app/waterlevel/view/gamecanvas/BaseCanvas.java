/*
 * Base for the app's full-screen canvases. The constructor loads the shared background,
 * command-bar, ok and cancel images through ImageCache. paint lays these out as a frame that
 * subclasses draw over after calling super.paint. keyPressed forwards key code -7 to the stored
 * listener as cancelCommand. setState and getState do nothing here, so subclasses that carry state
 * override both.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.view.factory.UiScreen;

import java.util.Hashtable;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas implements UiScreen {

    /**
     * A property to store the command listener that gets
     * any command from this class.
     */
    protected CommandListener commandListener;

    protected Image commandBarImage, okImage;
    private Image cancelImage;
    protected Image backgroundImage;

    /**
     * Makes sure the canvas works in full-screen mode.
     */
    protected BaseCanvas() {
        // Passing false keeps key events flowing to keyPressed, which this class and its
        // subclasses rely on.
        super(false);
        setFullScreenMode(true);
        backgroundImage = ImageCache.getImage("/background.jpg");
        commandBarImage = ImageCache.getImage("/commandBar.png");
        okImage = ImageCache.getImage("/ok.png");
        cancelImage = ImageCache.getImage("/cancel.png");
    }

    /**
     * Saves a reference to the given <code>CommandListener</code>.
     *
     * @param cl The new <code>CommandListener</code>
     */
    public void setCommandListener(final CommandListener cl) {
        // The superclass still registers the listener for normal command delivery. The private
        // copy lets keyPressed call commandAction directly, because MIDP offers no getter for a
        // Displayable's listener.
        super.setCommandListener(cl);
        this.commandListener = cl;
    }

    public void setState(final Hashtable state) {
    }

    public Hashtable getState() {
        return null;
    }

    protected void keyPressed(final int keyCode) {
        if (keyCode == -7) {
            // cancelCommand is inherited from UiScreen, so every subclass that calls
            // super.keyPressed gets this cancel handling.
            commandListener.commandAction(cancelCommand, this);
        }
    }

    public void paint(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(commandBarImage, 0, this.getHeight() - commandBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The ok image is centred on the clip width and sits on the clip's bottom edge. For
        // example, a clip 240 wide with a 40-wide image gives x = 120 - 20 = 100.
        g.drawImage(okImage, (g.getClipWidth() / 2) - (okImage.getWidth() / 2), g.getClipHeight() - okImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The cancel image is pinned to the bottom-right corner of the clip.
        g.drawImage(cancelImage, g.getClipWidth() - cancelImage.getWidth(), g.getClipHeight() - cancelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

}

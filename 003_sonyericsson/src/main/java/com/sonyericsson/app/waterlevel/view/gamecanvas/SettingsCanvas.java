/*
 * Settings screen with two rows: sound on/off and a measurement type flag. setState copies both
 * Boolean values out of the caller's Hashtable and draws at once. keyPressed moves the selected
 * row (0 or 1) with up/down and sets the row's value with left (true) or right (false). Key -5
 * writes the values back into that same Hashtable before sending confirmCommand. The screen is
 * drawn by hand through refreshScreen, which paints into the GameCanvas off-screen buffer and
 * flushes it after every change.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.view.factory.UiScreen;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SettingsCanvas extends BaseCanvas {

    /**
     * 0 selects the sound row and 1 the measurement row; keyPressed keeps it within 0..1.
     */
    private int selectedRow = 0;
    /**
     * The off-screen buffer Graphics is fetched once here and reused by refreshScreen on every
     * redraw.
     */
    private Graphics graphics;

    // The different types of images used on this screen.
    private Image groupBgImage;
    /**
     * The Alt images come from the same resources as the two above. The top row draws the plain
     * pair and the bottom row draws the Alt pair.
     */
    private Image groupBgSelectedImage;
    private Image groupBgImageAlt;
    private Image groupBgSelectedImageAlt;
    private Image audioOnImage, audioOnSelectedImage;
    private Image audioOffImage, audioOffSelectedImage;
    private Image degreeImage, degreeSelectedImage;
    private Image radImage, radSelectedImage;

    // The settings that can be changed on this screen.
    private boolean soundOn, measurementType;
    /**
     * This is the caller's own table, not a copy, so confirming changes what the caller sees. It
     * stays null until setState runs.
     */
    private Hashtable settings;

    public SettingsCanvas() {

        super();
        graphics = getGraphics();

        groupBgImage = ImageCache.getImageFor(this, "/bgGroup.png");
        groupBgSelectedImage = ImageCache.getImageFor(this, "/bgGroupSelected.png");

        groupBgImageAlt = ImageCache.getImageFor(this, "/bgGroup.png");
        groupBgSelectedImageAlt = ImageCache.getImageFor(this, "/bgGroupSelected.png");

        audioOnImage = ImageCache.getImageFor(this, "/btAudio01.png");
        audioOnSelectedImage = ImageCache.getImageFor(this, "/btAudio02.png");
        audioOffImage = ImageCache.getImageFor(this, "/btNoAudio01.png");
        audioOffSelectedImage = ImageCache.getImageFor(this, "/btNoAudio02.png");

        degreeImage = ImageCache.getImageFor(this, "/btDegree01.png");
        degreeSelectedImage = ImageCache.getImageFor(this, "/btDegree02.png");

        radImage = ImageCache.getImageFor(this, "/btRad01.png");
        radSelectedImage = ImageCache.getImageFor(this, "/btRad02.png");

    }

    /**
     * Sets the state. Loads the current settings to be modified.
     *
     * @param newState the hashtable with the settings.
     */
    public final void setState(final Hashtable newState) {

        // Only the reference is kept. getState and the confirm key later hand back and modify this
        // same object.
        settings = newState;
        // Both keys must be present and hold Boolean values. A missing key gives a
        // NullPointerException on booleanValue, and a different type gives a ClassCastException.
        soundOn = ((Boolean) newState.get("SOUND")).booleanValue();
        measurementType = ((Boolean) newState.get("MEASUREMENT_TYPE")).booleanValue();
        refreshScreen();

    }

    /**
     * Paints the screen
     *
     * @param g the Graphics context
     */
    public void paint(Graphics g) {
        super.paint(g);

        // Row backgrounds sit at 1/4 and 3/4 of the background height, and the selected row uses
        // the highlighted image. With a height of 320, the top group is centred at y = 80 and the
        // bottom group ends at y = 240, because it uses a BOTTOM anchor.
        if (selectedRow == 0) {
            g.drawImage(groupBgSelectedImage, backgroundImage.getWidth() / 2, backgroundImage.getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(groupBgImageAlt, backgroundImage.getWidth() / 2, backgroundImage.getHeight() / 4 * 3, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            g.drawImage(groupBgImage, backgroundImage.getWidth() / 2, backgroundImage.getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(groupBgSelectedImageAlt, backgroundImage.getWidth() / 2, backgroundImage.getHeight() / 4 * 3, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // First row
        if (soundOn) {
            // The two buttons are centred half a button width left and right of the screen centre,
            // so they meet in the middle. With a width of 240 and buttons 60 wide, the centres are
            // 90 and 150. The highlighted image marks the current value: the left button means on.
            g.drawImage(audioOnSelectedImage, backgroundImage.getWidth() / 2 - audioOnImage.getWidth() / 2, backgroundImage.getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(audioOffImage, backgroundImage.getWidth() / 2 + audioOnImage.getWidth() / 2, backgroundImage.getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(audioOnImage, backgroundImage.getWidth() / 2 - audioOnImage.getWidth() / 2, backgroundImage.getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(audioOffSelectedImage, backgroundImage.getWidth() / 2 + audioOnImage.getWidth() / 2, backgroundImage.getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Second row
        if (measurementType) {
            // This y value is the vertical centre of the bottom group: its bottom edge at 3/4
            // height minus half its height. For example, 240 - 60/2 = 210. The left button
            // (degree) is highlighted when measurementType is true.
            g.drawImage(degreeSelectedImage, backgroundImage.getWidth() / 2 - degreeImage.getWidth() / 2, backgroundImage.getHeight() / 4 * 3 - groupBgImageAlt.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(radImage, backgroundImage.getWidth() / 2 + degreeImage.getWidth() / 2, backgroundImage.getHeight() / 4 * 3 - groupBgImageAlt.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(degreeImage, backgroundImage.getWidth() / 2 - degreeImage.getWidth() / 2, backgroundImage.getHeight() / 4 * 3 - groupBgImageAlt.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(radSelectedImage, backgroundImage.getWidth() / 2 + degreeImage.getWidth() / 2, backgroundImage.getHeight() / 4 * 3 - groupBgImageAlt.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Handles the key press events.
     *
     * @param keyCode the pressed key
     */
    protected void keyPressed(final int keyCode) {
        // Cancel handling in the base class runs first, and processing then continues for every
        // key.
        super.keyPressed(keyCode);

        // GameCanvas key states are latched and cleared by this call, so each press is seen once.
        // The bits test game actions, while the -5 check below tests the raw key code.
        int keyStates = getKeyStates();

        if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
            // Up stops at row 0 and down stops at row 1, so selectedRow never leaves 0..1.
            if (selectedRow > 0) {
                selectedRow--;
            }
        }

        if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            if (selectedRow < 1) {
                selectedRow++;
            }
        }

        // Right always stores false and left always stores true, for whichever row is selected.
        if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            if (selectedRow == 0) {
                soundOn = false;
            } else if (selectedRow == 1) {
                measurementType = false;
            }
        }

        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            if (selectedRow == 0) {
                soundOn = true;
            } else if (selectedRow == 1) {
                measurementType = true;
            }
        }

        if (keyCode == -5) {
            // The values are written back before the listener is notified, so a listener reading
            // getState sees the confirmed values.
            settings.put("SOUND", new Boolean(soundOn));
            settings.put("MEASUREMENT_TYPE", new Boolean(measurementType));
            commandListener.commandAction(UiScreen.confirmCommand, this);
        }

        // The screen is redrawn after every key, including keys that changed nothing.
        refreshScreen();
    }

    private void refreshScreen() {
        // paint is called directly on the buffer, and flushGraphics then copies the buffer to the
        // display.
        paint(graphics);
        flushGraphics();
    }

    /**
     * Gets the state.
     *
     * @return a hastable with the state: 1. "SOUND" 2. "MEASUREMENT_TYPE"
     */
    public final Hashtable getState() {
        return settings;
    }
}

/*
 * Two-axis surface level screen. applyReading takes the tilt readings at indices 4 and 5 of the
 * normalized array and subtracts the reference values at 8 and 9 to get deltas. It moves the eased
 * display position toward those deltas by computeStep. updateState places the TubeView at the
 * eased position and decides when its centre mark shows. paint writes the readings with one of
 * three sprite fonts: whole numbers when interactive is true, otherwise radians rounded to one
 * decimal.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.util.MathUtils;
import com.sonyericsson.app.waterlevel.util.SpriteText;
import com.sonyericsson.app.waterlevel.view.component.TubeView;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SurfaceLevelToolCanvas extends LevelToolCanvas {

    /**
     * Raw readings, clamped in place each time paint runs.
     */
    private int sensorX = 0;
    private int sensorY = 0;
    /**
     * Eased position handed to the TubeView, moved step by step toward deltaX/deltaY.
     */
    private int displayX = 0;
    private int displayY = 0;
    /**
     * Reading minus reference. This equals the raw reading when no reference is set.
     */
    private int deltaX = 0;
    private int deltaY = 0;
    private TubeView scaleComponent;
    private SpriteText labelFont, labelAlphaFont, labelReferenceFont;
    /**
     * True when either reference value (index 8 or 9) is non-zero.
     */
    private boolean hasOffset = false;

    public SurfaceLevelToolCanvas() {

        scaleComponent = new TubeView(this);
        final Image characterImage = ImageCache.getImageFor(this, "/alphabet.png");
        final Image characterAlphaImage = ImageCache.getImageFor(this, "/alphabet_alpha.png");
        final Image characterReferenceAlphaImage = ImageCache.getImageFor(this, "/alphabet_reference_angle.png");
        // All three fonts share one character set. The labels built in paint end with one of the
        // last two characters as a unit suffix.
        labelFont = new SpriteText(characterImage, "0123456789.-\ufffd#");
        labelAlphaFont = new SpriteText(characterAlphaImage, "0123456789.-\ufffd#");
        labelReferenceFont = new SpriteText(characterReferenceAlphaImage, "0123456789.-\ufffd#");
        // The first layout uses the initial display position of 0,0.
        scaleComponent.setPosition(background.getWidth() / 2 - scaleComponent.getWidth() / 2, 0, displayX, displayY);
        setActive(true);
    }

    public final void applyReading(final int[] normalizedData) {
        sensorX = normalizedData[4];
        sensorY = normalizedData[5];
        // For example, a reading of 12 with a reference of 5 gives deltaX = 7.
        deltaX = sensorX - normalizedData[8];
        deltaY = sensorY - normalizedData[9];
        hasOffset = normalizedData[8] != 0 || normalizedData[9] != 0;
        // This comparison picks the direction and computeStep gives the amount. When the delta
        // equals the display value, the else branch subtracts.
        if (deltaX > displayX) {
            displayX += computeStep(deltaX, displayX);
        } else {
            displayX -= computeStep(deltaX, displayX);
        }

        if (deltaY > displayY) {
            displayY += computeStep(deltaY, displayY);
        } else {
            displayY -= computeStep(deltaY, displayY);
        }
    }

    public final void updateState() {
        // The TubeView is re-laid out on every update with the latest eased values.
        scaleComponent.setPosition(background.getWidth() / 2 - scaleComponent.getWidth() / 2, 0, displayX, displayY);
        // With a reference set, the centre mark means level relative to the reference. Without
        // one, it means absolute level.
        if (hasOffset) {
            scaleComponent.setCenterVisible(deltaX == 0 && deltaY == 0);
        } else {
            scaleComponent.setCenterVisible(sensorX == 0 && sensorY == 0);
        }

        //Hide unused buttons
        keyThree = Canvas.KEY_NUM9;
        // These four key fields trade key codes in rotation here, whereas VerticalLevelToolCanvas
        // maps each one to its own key.
        keyOne = Canvas.KEY_NUM3;
        keySeven = Canvas.KEY_NUM1;
        keyNine = Canvas.KEY_NUM7;
    }

    /**
     * Paints the screen.
     *
     * @param g the Graphics context.
     */
    public void paint(final Graphics g) {
        super.paint(g);

        // ROW1 and ROW3 are the same value, so the delta and raw horizontal labels share a base y.
        final int ROW1 = background.getWidth() + 15;
        final int ROW2 = 33;
        final int ROW3 = background.getWidth() + 15;
        int textYOffset = 18;
        int deltaLeft = 20;
        int deltaRight = 40;
        // Clamping overwrites the fields, so painting changes the values that updateState reads
        // next.
        sensorY = MathUtils.clamp(sensorY);
        sensorX = MathUtils.clamp(sensorX);
        deltaY = MathUtils.clamp(deltaY);
        deltaX = MathUtils.clamp(deltaX);

        String displayValueN;
        String displayValuePh;
        String displayValueDeltaN;
        String displayValueDeltaPh;

        // The interactive flag picks the unit. For example, sensorY = 30 gives "30" plus the first
        // suffix when interactive, and otherwise Math.toRadians(30) ≈ 0.524, rounded to one
        // decimal, plus '#'. The non-interactive branch also widens the spacing offsets.
        if (interactive) {
            displayValueN = String.valueOf(sensorY) + "\ufffd";
            displayValuePh = String.valueOf(sensorX) + "\ufffd";
            displayValueDeltaN = String.valueOf(deltaY) + "\ufffd";
            displayValueDeltaPh = String.valueOf(deltaX) + "\ufffd";
        } else {
            displayValueN = String.valueOf(
                    MathUtils.round(Math.toRadians(sensorY), 1)).concat("#");
            displayValuePh = String.valueOf(
                    MathUtils.round(Math.toRadians(sensorX), 1)).concat("#");
            displayValueDeltaN = String.valueOf(
                    MathUtils.round(Math.toRadians(deltaY), 1)).concat("#");
            displayValueDeltaPh = String.valueOf(
                    MathUtils.round(Math.toRadians(deltaX), 1)).concat("#");
            textYOffset = 24;
            deltaLeft = 22;
            deltaRight = 38;
        }

        scaleComponent.paint(g);
        if (hasOffset) {
            // The start y is pulled back 12 pixels for each character, so longer labels start
            // higher. For example, a three-character label on ROW2 with offset 18 starts at 33 -
            // 36 + 18 = 15.
            labelReferenceFont.drawText(g, displayValueDeltaN,
                    background.getWidth() / 2 - deltaRight,
                    ROW2 - displayValueDeltaN.length() * 12 + textYOffset,
                    5);
            labelReferenceFont.drawText(g, displayValueDeltaPh,
                    background.getWidth() / 2 - deltaRight,
                    ROW1 - displayValueDeltaPh.length() * 12 + textYOffset,
                    5);

            // With a reference set, the deltas use the reference font left of centre and the raw
            // readings use the alpha font right of centre.
            labelAlphaFont.drawText(g, displayValueN,
                    background.getWidth() / 2 + deltaLeft,
                    ROW2 - displayValueN.length() * 12 + textYOffset,
                    5);
            labelAlphaFont.drawText(g, displayValuePh,
                    background.getWidth() / 2 + deltaLeft,
                    ROW3 - displayValuePh.length() * 12 + textYOffset,
                    5);
            // Tells the soft buttons whether a reference is in use, in step with the labels just
            // drawn.
            softButtons.setReferenceActive(true);
        } else {
            labelFont.drawText(g, displayValueN,
                    background.getWidth() / 2 + deltaLeft,
                    ROW2 - displayValueN.length() * 12 + textYOffset,
                    5);
            labelFont.drawText(g, displayValuePh,
                    background.getWidth() / 2 + deltaLeft,
                    ROW3 - displayValuePh.length() * 12 + textYOffset,
                    5);
            softButtons.setReferenceActive(false);
        }

        // Softkeys
        softButtons.drawOutlinedButton(g, 185, -20, 5, 2);
        softButtons.drawOutlinedButton(g, 185, 222, 7, 3);
        softButtons.drawOutlinedButton(g, 5, -20, 4, 5);
        softButtons.drawOutlinedButton(g, 5, 222, 6, 4);
        // Soft-button positions are fixed pixel constants and do not depend on the canvas size.
        softButtons.drawButton(g, 190, 7, 2, 5);
        softButtons.drawNumber(g, 215, 47, 1, 5);
        softButtons.drawButton(g, 190, 240, 3, 5);
        softButtons.drawNumber(g, 215, 228, 3, 5);
        softButtons.drawButton(g, 10, 7, 5, 5);
        softButtons.drawNumber(g, 13, 47, 0, 5);
        softButtons.drawButton(g, 10, 240, 4, 5);
        softButtons.drawNumber(g, 13, 228, 2, 5);

        // The command bar is painted last so it sits on top of the labels and buttons.
        commandBar.paint(g);
    }
}

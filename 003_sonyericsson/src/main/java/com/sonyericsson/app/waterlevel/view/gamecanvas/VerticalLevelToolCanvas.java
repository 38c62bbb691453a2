/*
 * Single-axis vertical level screen. applyReading takes roll (index 1), angle (index 3) and
 * reference (index 8), and eases displayAngle toward the angle minus the reference. updateState
 * flips the centre marker and both sliders by 180° once roll passes ±200, and keeps the last
 * orientation inside that band. It also re-lays out the marker with displayAngle and updates the
 * slider values. The lower slider and the reference styling appear only when a reference is set,
 * which is detected as angleOffset differing from baseAngle.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.view.component.AngleDisplay;
import com.sonyericsson.app.waterlevel.view.component.TubeLevelView;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class VerticalLevelToolCanvas extends LevelToolCanvas {

    private int sensorRoll;
    private int baseAngle;
    private int angleOffset;
    private int displayAngle = 0;
    private AngleDisplay upperSlider, lowerSlider;
    private TubeLevelView centerMarker;
    /**
     * Holds the last orientation chosen by updateState; roll between -200 and 200 leaves it
     * unchanged.
     */
    private boolean upright = true;
    private final int centerX;

    public VerticalLevelToolCanvas() {

        upperSlider = new AngleDisplay(this, false);
        lowerSlider = new AngleDisplay(this, true);
        centerMarker = new TubeLevelView(this);
        // Left edge that centres the sliders horizontally. The marker is centred vertically in the
        // area above the command bar.
        centerX = background.getWidth() / 2 - (upperSlider.getWidth() / 2);

        //center
        centerMarker.layout(0, (background.getHeight() - commandBar.getBarHeight()) / 2 - (centerMarker.getHeight() / 2), displayAngle);

        //top meter
        upperSlider.setAngle(baseAngle, Sprite.TRANS_NONE);
        // The upper slider sits 8 px above the marker. For example, a marker origin y of 100 and a
        // slider height of 40 give y = 52.
        upperSlider.setPosition(centerX, centerMarker.getOriginY() - upperSlider.getHeight() - 8);

        //bottom meter
        lowerSlider.setPosition(centerX, centerMarker.getOriginY() + centerMarker.getHeight() + 8);

        setActive(true);
    }

    public final void applyReading(final int[] normalizedData) {

        sensorRoll = normalizedData[1];
        baseAngle = normalizedData[3];
        // For example, baseAngle 15 with reference 5 gives 10. A reference of 0 makes angleOffset
        // equal baseAngle, which is the no-reference test used in updateState and paint.
        angleOffset = baseAngle - normalizedData[8];

        // Same easing as the other level screens: the sign comes from this comparison and the
        // amount from computeStep.
        if (angleOffset > displayAngle) {
            displayAngle += computeStep(angleOffset, displayAngle);
        } else {
            displayAngle -= computeStep(angleOffset, displayAngle);
        }
    }

    public final void updateState() {

        //upright
        if (sensorRoll > 200) {
            // Roll above 200 selects the upright layout: the base angle is shown above the marker
            // and the offset below.
            centerMarker.setTransform(Sprite.TRANS_NONE);

            upperSlider.setTransform(Sprite.TRANS_NONE);
            upperSlider.setPosition(centerX, centerMarker.getOriginY() - upperSlider.getHeight() - 8);
            upperSlider.setAngle(baseAngle, Sprite.TRANS_NONE);

            lowerSlider.setTransform(Sprite.TRANS_NONE);
            lowerSlider.setPosition(centerX, centerMarker.getOriginY() + centerMarker.getHeight() + 8);
            lowerSlider.setAngle(angleOffset, Sprite.TRANS_NONE);
            upright = true;

        //rotated 180 degrees
        } else if (sensorRoll < -200) {
            // Roll below -200 rotates everything by 180° and swaps the slider positions, so the
            // upper slider moves below the marker and the lower one moves above.
            centerMarker.setTransform(Sprite.TRANS_ROT180);

            upperSlider.setTransform(Sprite.TRANS_ROT180);
            upperSlider.setPosition(centerX, centerMarker.getOriginY() + centerMarker.getHeight() + 8);
            upperSlider.setAngle(baseAngle, Sprite.TRANS_ROT180);

            lowerSlider.setTransform(Sprite.TRANS_ROT180);
            lowerSlider.setPosition(centerX, centerMarker.getOriginY() - upperSlider.getHeight() - 8);
            lowerSlider.setAngle(angleOffset, Sprite.TRANS_ROT180);
            upright = false;
        }

        // The marker is re-laid out on every update with the eased displayAngle, regardless of
        // orientation.
        centerMarker.layout(0, (background.getHeight() - commandBar.getBarHeight()) / 2 - (centerMarker.getHeight() / 2), displayAngle);

        upperSlider.setRawValue(interactive);
        lowerSlider.setRawValue(interactive);

        // The centre mark shows when the reference-relative angle is 0 if a reference is set, and
        // otherwise when the base angle is 0.
        if (angleOffset != baseAngle) {
            upperSlider.selectFont(true);
            softButtons.setReferenceActive(true);
            centerMarker.setCenterVisible(angleOffset == 0);
        } else {
            upperSlider.selectFont(false);
            softButtons.setReferenceActive(false);
            centerMarker.setCenterVisible(baseAngle == 0);
        }
        //Hide unused buttons
        keyThree = Canvas.KEY_NUM3;
        // Each key field maps to its own key here, undoing the rotation that
        // SurfaceLevelToolCanvas applies.
        keyOne = Canvas.KEY_NUM1;
        keySeven = Canvas.KEY_NUM7;
        keyNine = Canvas.KEY_NUM9;
    }

    /**
     * Paints the screen.
     *
     * @param g the Graphics context.
     */
    public void paint(final Graphics g) {
        super.paint(g);

        centerMarker.paint(g);

        // Without a reference the lower slider is not drawn.
        if (angleOffset != baseAngle) {
            lowerSlider.paint(g);
        }
        upperSlider.paint(g);

        // Softkeys
        softButtons.drawOutlinedButton(g, -24, 49, 0, 2);
        softButtons.drawOutlinedButton(g, -24, 185, 1, 5);
        softButtons.drawOutlinedButton(g, 180, 49, 2, 3);
        softButtons.drawOutlinedButton(g, 180, 185, 3, 4);

        // Both branches use the same positions and differ only in the last argument, chosen by the
        // current orientation.
        if (upright) {
            softButtons.drawButton(g, 4, 52, 2, 0);
            softButtons.drawNumber(g, 45, 55, 0, 0);

            softButtons.drawButton(g, 4, 188, 5, 0);
            softButtons.drawNumber(g, 45, 217, 2, 0);

            softButtons.drawButton(g, 194, 52, 3, 0);
            softButtons.drawNumber(g, 185, 55, 1, 0);

            softButtons.drawButton(g, 194, 188, 4, 0);
            softButtons.drawNumber(g, 185, 217, 3, 0);
        } else {
            softButtons.drawButton(g, 4, 52, 2, 3);
            softButtons.drawNumber(g, 45, 55, 0, 3);

            softButtons.drawButton(g, 4, 188, 5, 3);
            softButtons.drawNumber(g, 45, 217, 2, 3);

            softButtons.drawButton(g, 194, 52, 3, 3);
            softButtons.drawNumber(g, 185, 55, 1, 3);

            softButtons.drawButton(g, 194, 188, 4, 3);
            softButtons.drawNumber(g, 185, 217, 3, 3);
        }
    }
}

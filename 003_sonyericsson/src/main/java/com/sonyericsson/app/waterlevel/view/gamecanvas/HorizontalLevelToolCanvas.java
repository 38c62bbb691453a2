package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.view.component.AngleDisplay;
import com.sonyericsson.app.waterlevel.view.component.TubeLevelView;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Water level canvas for displaying horizontal tool.
 */
public class HorizontalLevelToolCanvas extends LevelToolCanvas {
    /**
     * Sliding tall drag offset.
     */
    private int dragOffset = 0;
    /**
     * Accelerometer value.
     */
    private int tilt;
    /**
     * Surface measured angle.
     */
    private int level;

    /**
     * Current angle value.
     */
    private int levelDelta;

    /**
     * Left or Right, TRUE is right(primary), FALSE is left(inverted).
     */
    private boolean flipped = true;

    /**
     * Indicator showing if the first tilt reading has be applied.
     * At boot up true to allow the first reading to flip this on screen.
     */
    private boolean firstReading = true;

    /**
     * Top angle display.
     */
    private AngleDisplay startButton;
    /**
     * Bottom angle display.
     */
    private AngleDisplay endButton;

    /**
     * Level tube view.
     */
    private TubeLevelView slider;

    /** Helper value for layout. */
    private final int baseY;

    /**
     * Default constructor.
     */
    public HorizontalLevelToolCanvas() {
        super();
        startButton = new AngleDisplay(this, false);
        endButton = new AngleDisplay(this, true);
        slider = new TubeLevelView(this);
        // Centers the angle displays vertically in the area above the info bar. For example,
        // background height 320, bar height 40 and display height 30 give 280 / 2 - 15 = 125.
        baseY = (background.getHeight() - commandBar.getBarHeight()) / 2 - (startButton.getHeight() / 2);
        // Start in the tilt > 200 orientation.
        tilt = 201;
        // The start display is placed from the slider's origin, so the slider is laid out first.
        slider.layout(background.getWidth() / 2 - slider.getWidth() / 2, 0, dragOffset);
        startButton.setAngle(level, Sprite.TRANS_ROT90);
        startButton.setPosition(slider.getOriginX() + slider.getWidth() + 8, baseY);
        setActive(true);
    }

    @Override
	public final void applyReading(final int[] reading) {
        tilt = reading[0];
        level = reading[3];
        levelDelta = level - reading[8];

        // Only the first reading is pushed out of the -200..200 band, so the screen takes a layout
        // at once. A tilt of exactly 0, 200 or -200 is left as it is.
        if (firstReading) {
            if (tilt < 200 && tilt > 0) {
                tilt = 201;
            } else if (tilt > -200 && tilt < 0) {
                tilt = -201;
            }
            firstReading = false;
        }

        //Use the delta between reading and startAngle
        if (levelDelta > dragOffset) {
            dragOffset += computeStep(levelDelta, dragOffset);
        } else {
            dragOffset -= computeStep(levelDelta, dragOffset);
        }
    }

    /**
     * Update button states with reading.
     */
    @Override    public final void updateState() {
        // Upright layout for tilt > 200
        if (tilt > 200) {
            slider.setTransform(Sprite.TRANS_NONE);
            startButton.setTransform(Sprite.TRANS_NONE);
            startButton.setPosition(slider.getOriginX() + slider.getWidth() + 8, baseY);
            startButton.setAngle(level, Sprite.TRANS_ROT90);
            endButton.setTransform(Sprite.TRANS_NONE);
            endButton.setPosition(slider.getOriginX() - startButton.getWidth() - 8, baseY);
            endButton.setAngle(levelDelta, Sprite.TRANS_ROT90);
            flipped = true;
            // Rotated layout for tilt < -200
        } else if (tilt < -200) {
            // Rotated 180 degrees, the start and end displays swap sides around the slider.
            slider.setTransform(Sprite.TRANS_ROT180);
            startButton.setTransform(Sprite.TRANS_ROT180);
            startButton.setPosition(slider.getOriginX() - startButton.getWidth() - 8, baseY);
            startButton.setAngle(level, Sprite.TRANS_ROT270);
            endButton.setTransform(Sprite.TRANS_ROT180);
            endButton.setPosition(slider.getOriginX() + slider.getWidth() + 8, baseY);
            endButton.setAngle(levelDelta, Sprite.TRANS_ROT270);
            flipped = false;
        } // else Don't change them.
        // Runs in every branch, so dragOffset is applied even when the layout is kept.
        slider.layout(background.getWidth() / 2 - slider.getWidth() / 2, 0, dragOffset);

        startButton.setRawValue(interactive);
        endButton.setRawValue(interactive);

        // A reference angle is active when the delta differs from the reading.
        if (levelDelta != level) {
            startButton.selectFont(true);
            softButtons.setReferenceActive(true);
            slider.setCenterVisible(levelDelta == 0);
        } else {
            startButton.selectFont(false);
            softButtons.setReferenceActive(false);
            slider.setCenterVisible(level == 0);
        }
        // These key fields are static in LevelToolCanvas. This remap applies to every tool canvas
        // until another canvas assigns them.
        keyThree = Canvas.KEY_NUM9;
        keyOne = Canvas.KEY_NUM3;
        keySeven = Canvas.KEY_NUM1;
        keyNine = Canvas.KEY_NUM7;
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    @Override
	public void paint(final Graphics g) {
        super.paint(g);
        slider.paint(g);
        // Uses the same condition as updateState, so the end display only appears while a
        // reference is active.
        if (levelDelta != level) {
            endButton.paint(g);
        }
        startButton.paint(g);
        softButtons.drawOutlinedButton(g, 165, 0, 5, 2);
        softButtons.drawOutlinedButton(g, 165, 200, 7, 3);
        softButtons.drawOutlinedButton(g, 25, 0, 4, 5);
        softButtons.drawOutlinedButton(g, 25, 200, 6, 4);

        // Draw the keypad and button labels depending on state.
        if (flipped) {
            // Draw flipped
            softButtons.drawButton(g, 168, 20, 2, 5);
            softButtons.drawNumber(g, 195, 65, 1, 5);

            softButtons.drawButton(g, 28, 20, 5, 5);
            softButtons.drawNumber(g, 33, 65, 0, 5);

            softButtons.drawButton(g, 168, 225, 3, 5);
            softButtons.drawNumber(g, 195, 207, 3, 5);

            softButtons.drawButton(g, 28, 225, 4, 5);
            softButtons.drawNumber(g, 33, 207, 2, 5);
        } else {
            // Draw Non-flipped
            softButtons.drawButton(g, 168, 20, 2, 6);
            softButtons.drawNumber(g, 195, 65, 1, 6);

            softButtons.drawButton(g, 28, 20, 5, 6);
            softButtons.drawNumber(g, 33, 65, 0, 6);

            softButtons.drawButton(g, 168, 225, 3, 6);
            softButtons.drawNumber(g, 195, 207, 3, 6);

            softButtons.drawButton(g, 28, 225, 4, 6);
            softButtons.drawNumber(g, 33, 207, 2, 6);
        }
    }
}

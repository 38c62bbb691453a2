/*
 * Shows a single forty-five degree level, drawing through a BubbleTubeView and an AngleDisplay.
 * applyReading updates the target angle only when |Z| is at most |X|+|Y| and moves a smoothed copy
 * toward it by computeStep. updateState picks one of four screen orientations from the X and Y
 * readings. It then applies matching transforms and layout positions and switches the key
 * characters between upright and inverted. paint draws both components plus the soft-button layout
 * for that choice.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.view.component.AngleDisplay;
import com.sonyericsson.app.waterlevel.view.component.BubbleTubeView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class FortyFiveLevelToolCanvas extends LevelToolCanvas {
	private int accelX;
	private int accelY;
	private int accelZ;
	private int angle;
	/**
	 * The smoothed value places the bubble, while the raw angle feeds the number and the centre
	 * mark.
	 */
	private int smoothedAngle = 0;
	private AngleDisplay angleIndicator;
	private BubbleTubeView bubbleIndicator;
	/**
	 * Takes values 1 to 4; upright is true for 1 and 4.
	 */
	private int orientation = 1;
	private boolean upright = true;

	public FortyFiveLevelToolCanvas() {
		this.angleIndicator = new AngleDisplay(this, false);
		this.bubbleIndicator = new BubbleTubeView(this);

		setActive(false);
	}

	public final void applyReading(final int[] accelerationData) {
		this.accelX = accelerationData[0];
		this.accelY = accelerationData[1];
		this.accelZ = accelerationData[2];

		if (Math.abs(this.accelZ) <= Math.abs(this.accelX) + Math.abs(this.accelY)) {
			// Index 3 is taken as is, without clamping; outside the test the previous angle is
			// kept.
			this.angle = accelerationData[3];
		}

		if (this.angle > this.smoothedAngle) {
			this.smoothedAngle += computeStep(this.angle, this.smoothedAngle);
		} else {
			this.smoothedAngle -= computeStep(this.angle, this.smoothedAngle);
		}
	}

	public final void updateState() {
		// Each case needs both axes beyond ±200; otherwise the sign of Y decides. For example,
		// X=-300, Y=350 gives orientation 1, while X=100, Y=-50 falls through to the sign test and
		// gives 2, as does Y of exactly 0.
		int threshold = 200;
		if (accelY > threshold && accelX < -threshold) {
			this.upright = true;
			this.orientation = 1;
		} else if (accelY < -threshold && accelX > threshold) {
			this.upright = false;
			this.orientation = 2;
		} else if (accelX < -threshold && accelY < -threshold) {
			this.upright = false;
			this.orientation = 3;
		} else if (accelX > threshold && accelY > threshold) {
			this.upright = true;
			this.orientation = 4;
		} else {
			this.upright = accelY > 0;
			if (this.upright) {
				this.orientation = 1;
			} else {
				this.orientation = 2;
			}
		}

		this.bubbleIndicator.setCenterVisible(this.angle == 0);
		int sw = getWidth();
		int sh = getHeight();
		if (this.orientation == 1) {
			this.bubbleIndicator.setOrientation(Sprite.TRANS_NONE);
			this.bubbleIndicator.setTubeTransform(Sprite.TRANS_NONE);
			background.setTransform(Sprite.TRANS_NONE);
			this.angleIndicator.setTransform(Sprite.TRANS_NONE);
			this.angleIndicator.setAngle(this.angle, Sprite.TRANS_NONE);
			this.bubbleIndicator.setBubbleTransform(Sprite.TRANS_NONE);
			// Positions in orientations 1 and 2 are fractions of the canvas size. For example, a
			// 240 by 320 canvas gives (16, 64) here.
			this.bubbleIndicator.layout((int) (sw * 0.07), (int) (sh * 0.2), this.smoothedAngle);
			this.angleIndicator.setPosition((int) (sw * 0.27), 9);
		} else if (this.orientation == 2) {
			this.bubbleIndicator.setOrientation(Sprite.TRANS_ROT180);
			background.setTransform(Sprite.TRANS_ROT180);
			this.bubbleIndicator.setBubbleTransform(Sprite.TRANS_ROT180);
			this.bubbleIndicator.setTubeTransform(Sprite.TRANS_NONE);
			this.angleIndicator.setTransform(Sprite.TRANS_ROT180);
			this.angleIndicator.setAngle(this.angle, Sprite.TRANS_ROT180);
			this.bubbleIndicator.layout((int) (sw * 0.07), (int) (sh * 0.02), this.smoothedAngle);
			this.angleIndicator.setPosition((int) (sw * 0.27), 230);
		} else if (this.orientation == 3) {
			// Orientations 3 and 4 rotate the tube by 90 or 270 degrees and use fixed layout
			// origins rather than fractions.
			this.bubbleIndicator.setOrientation(Sprite.TRANS_ROT90);
			this.bubbleIndicator.setTubeTransform(Sprite.TRANS_ROT90);
			background.setTransform(Sprite.TRANS_ROT180);
			this.angleIndicator.setAngle(this.angle, Sprite.TRANS_ROT180);
			this.bubbleIndicator.layout(20, 14, this.smoothedAngle);
			this.angleIndicator.setPosition((int) (sw * 0.27), 230);
			this.angleIndicator.setTransform(Sprite.TRANS_ROT180);
		} else if (this.orientation == 4) {
			this.bubbleIndicator.setOrientation(Sprite.TRANS_ROT270);
			this.bubbleIndicator.layout(20, 14, this.smoothedAngle);
			background.setTransform(Sprite.TRANS_NONE);
			this.angleIndicator.setTransform(Sprite.TRANS_NONE);
			this.bubbleIndicator.setTubeTransform(Sprite.TRANS_ROT270);
			this.angleIndicator.setAngle(this.angle, Sprite.TRANS_NONE);
			this.angleIndicator.setPosition((int) (sw * 0.27), 9);
			this.bubbleIndicator.layout(20, 64, this.smoothedAngle);
		}

		// Inverted orientations swap in the other pair of key characters, matching the soft
		// buttons that paint moves to the bottom edge.
		if (this.upright) {
			keyOne = '1';
			keyNine = '3';
			keyThree = defaultKey;
			keySeven = defaultKey;
		} else {
			keyOne = '7';
			keyNine = '9';
			keyThree = defaultKey;
			keySeven = defaultKey;
		}

		// Interactive mode is passed to the readout on every layout.
		this.angleIndicator.setRawValue(this.interactive);
	}

	public void paint(final Graphics graphics) {
		super.paint(graphics);

		this.bubbleIndicator.paint(graphics);
		this.angleIndicator.paint(graphics);

		// Upright layouts draw the soft buttons along the top; otherwise they go along the bottom,
		// starting at y 227.
		if (this.upright) {
			softButtons.drawOutlinedButton(graphics, -24, 8, 0, 2);
			softButtons.drawOutlinedButton(graphics, 180, 8, 2, 4);
			softButtons.drawButton(graphics, 4, 15, 2, 0);
			softButtons.drawNumber(graphics, 45, 13, 0, 0);
			softButtons.drawButton(graphics, 194, 15, 4, 0);
			softButtons.drawNumber(graphics, 185, 13, 1, 0);
		} else {
			softButtons.drawBottomBar(graphics, 0 -24, 0 + 227);
			softButtons.drawOutlinedButton(graphics, 180, 0 + 227, 3, 4);
			softButtons.drawButton(graphics, 0 + 4, 0 + 230, 2, 3);
			softButtons.drawNumber(graphics, 0 + 43, 0 + 258, 2, 3);
			softButtons.drawButton(graphics, 0 + 194, 0 + 232, 4, 3);
			softButtons.drawNumber(graphics, 0 + 187, 0 + 260, 3, 3);
		}
	}
}

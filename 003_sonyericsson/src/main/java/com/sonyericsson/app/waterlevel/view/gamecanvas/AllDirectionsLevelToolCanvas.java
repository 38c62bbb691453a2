/*
 * Draws a four-vial spirit level with horizontal, vertical, flat-surface and forty-five degree
 * vials over one background tube, each vial built from tube, glass, bubble and centre-mark
 * sprites. applyReading stores the raw axes and updates each vial's target angle only when its
 * tilt test passes. It then moves a separate display value toward each target using the inherited
 * computeStep. updateState turns the display values into bubble offsets through clampStep and
 * shows a centre mark only when its target is exactly zero. paint then draws the sprites and
 * numeric labels, so updateState must run after applyReading and before each paint.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.util.MathUtils;
import com.sonyericsson.app.waterlevel.util.SpriteText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AllDirectionsLevelToolCanvas extends LevelToolCanvas {
	private int accelX;
	private int accelY;
	private int accelZ;
	/**
	 * Target angles keep their last value whenever the test for that vial fails in applyReading,
	 * so the numbers and centre marks freeze while the device is held in an attitude that does not
	 * suit the vial.
	 */
	private int verticalAngle;
	private int horizontalAngle;
	private int surfaceAngleX;
	private int surfaceAngleY;
	private int fortyFiveAngle;
	/**
	 * Display values trail the targets by one computeStep per reading and only drive bubble
	 * positions; labels and centre marks read the targets instead.
	 */
	private int verticalDisplay;
	private int horizontalDisplay;
	private int surfaceDisplayX;
	private int surfaceDisplayY;
	private int fortyFiveDisplay;
	private Sprite backgroundTube;
	private Sprite horizontalBubble;
	private Sprite horizontalVials;
	private Sprite horizontalTube;
	private Sprite verticalBubble;
	private Sprite verticalVials;
	private Sprite verticalTube;
	private Sprite surfaceBubble;
	private Sprite surfaceVials;
	private Sprite surfaceTube;
	private Sprite fortyFiveBubble;
	private Sprite fortyFiveVials;
	private Sprite fortyFiveTube;
	/**
	 * Every string drawn with this font must use only the characters listed in the constructor.
	 */
	private SpriteText numberFont;
	private Sprite horizontalCenter;
	private Sprite verticalCenter;
	private Sprite surfaceCenter;
	private Sprite fortyFiveCenter;

	public AllDirectionsLevelToolCanvas() {
		Image fontImage = ImageCache.getImageFor(this, "/alphabet.png");
		// The two last characters of this set are the suffixes that paint appends in interactive
		// and non-interactive mode.
		this.numberFont = new SpriteText(fontImage, "0123456789.-\ufffd#");

		this.backgroundTube = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/background_tube.png"));

		this.horizontalTube = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Horizontal/tube.png"));
		this.horizontalVials = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Horizontal/glass_vials.png"));
		this.horizontalBubble = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Horizontal/bubble.png"));
		this.horizontalCenter = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Horizontal/center.png"));
		// Centre marks start hidden; updateState toggles each one on every call.
		this.horizontalCenter.setVisible(false);

		this.verticalTube = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Vertical/tube.png"));
		this.verticalVials = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Vertical/glass_vials.png"));
		this.verticalBubble = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Vertical/bubble.png"));
		this.verticalCenter = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Vertical/center.png"));
		this.verticalCenter.setVisible(false);

		this.surfaceTube = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Surface/tube.png"));
		this.surfaceVials = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Surface/glass_vials.png"));
		this.surfaceBubble = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Surface/bubble.png"));
		this.surfaceCenter = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/Surface/center.png"));
		this.surfaceCenter.setVisible(false);

		this.fortyFiveTube = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/FortyFive/tube.png"));
		this.fortyFiveVials = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/FortyFive/glass_vials.png"));
		this.fortyFiveBubble = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/FortyFive/bubble.png"));
		this.fortyFiveCenter = new Sprite(ImageCache.getImage("/AllDirectionsLevelToolCanvas/FortyFive/center.png"));
		this.fortyFiveCenter.setVisible(false);

		setActive(false);
	}

	/**
	 * Reads indices 0 to 7, so the array must hold at least eight entries: the first three are raw
	 * axes used only in the tests below, and the rest are per-vial angles passed through
	 * MathUtils.clamp.
	 */
	public final void applyReading(final int[] accelerationData) {
		this.accelX = accelerationData[0];
		this.accelY = accelerationData[1];
		this.accelZ = accelerationData[2];

		// A Y reading of exactly 200 or -200 leaves the vertical target unchanged; only values
		// strictly beyond ±200 update it.
		if (this.accelY > 200 || this.accelY < -200) {
			this.verticalAngle = MathUtils.clamp(accelerationData[3]);
		}

		if (Math.abs(this.accelZ) <= Math.abs(this.accelX) + Math.abs(this.accelY)) {
			this.fortyFiveAngle = MathUtils.clamp(accelerationData[7]);
		}

		if (this.accelX > 200 || this.accelX < -200) {
			this.horizontalAngle = MathUtils.clamp(accelerationData[6]);
		}

		// The surface test subtracts 100, so in a band both this and the forty-five test pass. For
		// example, X=300, Y=0, Z=250 gives 250 ≤ 300, which updates the forty-five angle, and 250
		// > 200, which updates the surface pair.
		if (Math.abs(this.accelZ) > Math.abs(this.accelX) + Math.abs(this.accelY) - 100) {
			this.surfaceAngleX = MathUtils.clamp(accelerationData[4]);
			this.surfaceAngleY = MathUtils.clamp(accelerationData[5]);
		}

		// The same pattern repeats for each display value: the comparison decides whether the step
		// is added or subtracted, and the else branch also covers equal values.
		if (this.verticalAngle > this.verticalDisplay) {
			this.verticalDisplay += computeStep(this.verticalAngle, this.verticalDisplay);
		} else {
			this.verticalDisplay -= computeStep(this.verticalAngle, this.verticalDisplay);
		}

		if (this.fortyFiveAngle > this.fortyFiveDisplay) {
			this.fortyFiveDisplay += computeStep(this.fortyFiveAngle, this.fortyFiveDisplay);
		} else {
			this.fortyFiveDisplay -= computeStep(this.fortyFiveAngle, this.fortyFiveDisplay);
		}

		if (this.horizontalAngle > this.horizontalDisplay) {
			this.horizontalDisplay += computeStep(this.horizontalAngle, this.horizontalDisplay);
		} else {
			this.horizontalDisplay -= computeStep(this.horizontalAngle, this.horizontalDisplay);
		}

		if (this.surfaceAngleX > this.surfaceDisplayX) {
			this.surfaceDisplayX += computeStep(this.surfaceAngleX, this.surfaceDisplayX);
		} else {
			this.surfaceDisplayX -= computeStep(this.surfaceAngleX, this.surfaceDisplayX);
		}

		if (this.surfaceAngleY > this.surfaceDisplayY) {
			this.surfaceDisplayY += computeStep(this.surfaceAngleY, this.surfaceDisplayY);
		} else {
			this.surfaceDisplayY -= computeStep(this.surfaceAngleY, this.surfaceDisplayY);
		}
	}

	public final void updateState() {
		// Tube and glass share one origin so the glass overlays the tube exactly; all vial origins
		// are fixed pixel positions.
		this.horizontalTube.setPosition(15, 105);
		this.horizontalVials.setPosition(15, 105);
		this.horizontalCenter.setVisible(this.horizontalAngle == 0);
		this.horizontalCenter.setPosition(this.horizontalVials.getX() + this.horizontalVials.getWidth() / 2 - this.horizontalCenter.getWidth() / 2, this.horizontalVials.getY() + this.horizontalVials.getHeight() / 2 - this.horizontalCenter.getHeight() / 2);

		// The horizontal bubble moves along Y within ±(half tube height − half bubble height − 3).
		// Its X is fixed so that its right edge overhangs the tube's right edge by 3 pixels.
		int horizontalBubbleMax = horizontalTube.getHeight() / 2 - horizontalBubble.getHeight() / 2 - 3;
		horizontalBubble.setPosition(horizontalTube.getX() + horizontalTube.getWidth() - horizontalBubble.getWidth() + 3, horizontalTube.getY() + horizontalTube.getHeight() / 2 - horizontalBubble.getHeight() / 2 + clampStep(horizontalBubbleMax, this.horizontalDisplay));

		this.verticalTube.setPosition(57, 63);
		this.verticalVials.setPosition(57, 63);
		this.verticalCenter.setVisible(this.verticalAngle == 0);
		this.verticalCenter.setPosition(this.verticalVials.getX() + this.verticalVials.getWidth() / 2 - this.verticalCenter.getWidth() / 2, this.verticalVials.getY() + this.verticalVials.getHeight() / 2 - this.verticalCenter.getHeight() / 2);

		// The vertical bubble mirrors this: it moves along X within the narrowed half-width, and
		// its Y is fixed 3 pixels above the tube top.
		int verticalBubbleMax = verticalTube.getWidth() / 2 - verticalBubble.getWidth() / 2 - 3;
		verticalBubble.setPosition(verticalTube.getX() + verticalTube.getWidth() / 2 - verticalBubble.getWidth() / 2 + clampStep(verticalBubbleMax, this.verticalDisplay), verticalTube.getY() - 3);

		this.surfaceTube.setPosition(65, 110);
		this.surfaceVials.setPosition(65, 110);
		this.surfaceCenter.setVisible(this.surfaceAngleX == 0 && this.surfaceAngleY == 0);
		this.surfaceCenter.setPosition(this.surfaceVials.getX() + this.surfaceVials.getWidth() / 2 - this.surfaceCenter.getWidth() / 2, this.surfaceVials.getY() + this.surfaceVials.getHeight() / 2 - this.surfaceCenter.getHeight() / 2);

		// The surface vial uses the full half-extents with no margin, one per axis.
		int surfaceBubbleMaxX = surfaceTube.getWidth() / 2 - surfaceBubble.getWidth() / 2;
		int surfaceBubbleMaxY = surfaceTube.getHeight() / 2 - surfaceBubble.getHeight() / 2;
		int sX = clampStep(surfaceBubbleMaxX, this.surfaceDisplayX);
		int sY = clampStep(surfaceBubbleMaxY, this.surfaceDisplayY);
		// The bubble moves only when sX²+sY² is at most maxX·maxY; otherwise it keeps its position
		// from an earlier call. For example, with maxX=maxY=20 and sX=sY=15, 450 > 400, so the
		// bubble stays put.
		if (sX * sX + sY * sY <= surfaceBubbleMaxX * surfaceBubbleMaxY) {
			surfaceBubble.setPosition(surfaceTube.getX() + surfaceTube.getWidth() / 2 - surfaceBubble.getWidth() / 2 + sX, surfaceTube.getY() + surfaceTube.getHeight() / 2 - surfaceBubble.getHeight() / 2 + sY);
		}

		this.fortyFiveTube.setPosition(114, 163);
		this.fortyFiveVials.setPosition(114, 163);
		this.fortyFiveCenter.setVisible(this.fortyFiveAngle == 0);
		this.fortyFiveCenter.setPosition(this.fortyFiveVials.getX() + this.fortyFiveVials.getWidth() / 2 - this.fortyFiveCenter.getWidth() / 2, this.fortyFiveVials.getY() + this.fortyFiveVials.getHeight() / 2 - this.fortyFiveCenter.getHeight() / 2);

		// Both axes use the same display value, with X added and Y subtracted. A growing value
		// therefore moves the bubble diagonally toward the upper right, inside limits narrowed by
		// 10 pixels.
		int fortyFiveMaxX = fortyFiveTube.getWidth() / 2 - fortyFiveBubble.getWidth() / 2 - 10;
		int fortyFiveMaxY = fortyFiveTube.getHeight() / 2 - fortyFiveBubble.getHeight() / 2 - 10;
		fortyFiveBubble.setPosition(fortyFiveTube.getX() + fortyFiveTube.getWidth() / 2 - fortyFiveBubble.getHeight() + 11 + clampStep(fortyFiveMaxX, this.fortyFiveDisplay), fortyFiveTube.getY() + fortyFiveTube.getHeight() / 2 - fortyFiveBubble.getHeight() + 11 - clampStep(fortyFiveMaxY, this.fortyFiveDisplay));

		// The background is centred on the canvas, then shifted 10 pixels down.
		this.backgroundTube.setPosition(getWidth() / 2 - this.backgroundTube.getWidth() / 2, getHeight() / 2 - this.backgroundTube.getHeight() / 2 + 10);

		keyOne = '1';
		keyNine = '3';
		keyThree = '0';
		keySeven = '0';
	}

	/**
	 * Inside each vial the draw order is tube, bubble, glass, then centre mark, so the glass
	 * covers the bubble and the mark sits on top. The background tube is drawn first, under all
	 * four vials.
	 */
	public void paint(final Graphics graphics) {
		super.paint(graphics);

		this.backgroundTube.paint(graphics);

		this.horizontalTube.paint(graphics);
		this.horizontalBubble.paint(graphics);
		this.horizontalVials.paint(graphics);
		this.horizontalCenter.paint(graphics);

		this.verticalTube.paint(graphics);
		this.verticalBubble.paint(graphics);
		this.verticalVials.paint(graphics);
		this.verticalCenter.paint(graphics);

		this.surfaceTube.paint(graphics);
		this.surfaceBubble.paint(graphics);
		this.surfaceVials.paint(graphics);
		this.surfaceCenter.paint(graphics);

		this.fortyFiveTube.paint(graphics);
		this.fortyFiveBubble.paint(graphics);
		this.fortyFiveVials.paint(graphics);
		this.fortyFiveCenter.paint(graphics);

		String ver;
		String surX;
		String sur45;
		String hor;
		String surY;
		// Interactive mode shows whole target degrees. Otherwise each target is converted to
		// radians and rounded to one decimal with the other suffix.
		if (this.interactive) {
			ver = Integer.toString(this.verticalAngle) + "\ufffd";
			sur45 = Integer.toString(this.fortyFiveAngle) + "\ufffd";
			surX = Integer.toString(this.surfaceAngleX) + "\ufffd";
			hor = Integer.toString(this.horizontalAngle) + "\ufffd";
			surY = Integer.toString(this.surfaceAngleY) + "\ufffd";
		} else {
			ver = MathUtils.round(Math.toRadians(this.verticalAngle), 1) + "#";
			sur45 = MathUtils.round(Math.toRadians(this.fortyFiveAngle), 1) + "#";
			surX = MathUtils.round(Math.toRadians(this.surfaceAngleX), 1) + "#";
			hor = MathUtils.round(Math.toRadians(this.horizontalAngle), 1) + "#";
			surY = MathUtils.round(Math.toRadians(this.surfaceAngleY), 1) + "#";
		}

		int verLength = ver.length();
		int sur45Length = sur45.length();
		int surXLength = surX.length();
		int horLength = hor.length();
		int surYLength = surY.length();
		// X = 215 + len/2 − 7·len right-aligns each label near x 215 at about 7 pixels per
		// character. For example, a three-character label starts at 215 + 1 − 21 = 195.
		this.numberFont.drawText(graphics, ver, 215 + verLength / 2 - verLength * 7, 80, 0);
		this.numberFont.drawText(graphics, sur45, 215 + sur45Length / 2  - sur45Length * 7, 243, 0);
		this.numberFont.drawText(graphics, surX, 215 + surXLength / 2 - surXLength * 7, 120, 0);
		// These two labels use the same formula on Y instead, at fixed X positions and with anchor
		// 5.
		this.numberFont.drawText(graphics, hor, 28, 265 + horLength / 2 - horLength * 7, 5);
		this.numberFont.drawText(graphics, surY, 75, 265 + surYLength / 2 - surYLength * 7, 5);

		softButtons.drawOutlinedButton(graphics, -24, 8, 0, 2);
		softButtons.drawOutlinedButton(graphics, 180, 8, 2, 4);
		softButtons.drawButton(graphics, 4, 15, 2, 0);
		softButtons.drawNumber(graphics, 45, 13, 0, 0);
		softButtons.drawButton(graphics, 194, 15, 4, 0);
		softButtons.drawNumber(graphics, 185, 13, 1, 0);
	}

	/**
	 * Scales value by max/25 and clamps the result to ±max, so ±25 or beyond pins the bubble at
	 * the tube end. For example, with max 20, value 10 gives 200/25 = 8, value 40 gives 32 clamped
	 * to 20, and value 1 gives 0 because integer division truncates.
	 */
	private static int clampStep(final int max, final int value) {
		int result = max * value / 25;
		if (result > max) {
			result = max;
		}
		if (result < -max) {
			result = -max;
		}
		return result;
	}
}

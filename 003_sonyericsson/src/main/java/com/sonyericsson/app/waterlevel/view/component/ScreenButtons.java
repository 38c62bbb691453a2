/*
 * Draws on-screen control buttons, their outlines and a digit strip, reusing one Sprite object per
 * image for every draw. Three flags, set by setHeld, setLocked and setReferenceActive, decide
 * whether a button shows its pressed or released image. drawButton, drawOutlinedButton and
 * drawBottomBar all read these flags. Because sprites are shared between calls, the button draws
 * first return transforms to none with resetTransforms, then set this call's position and
 * transform before painting.
 */
package com.sonyericsson.app.waterlevel.view.component;

import com.sonyericsson.app.waterlevel.util.ImageCache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ScreenButtons {

	private boolean locked;

	private boolean held;

	private boolean referenceActive;

	private Sprite currentReleased;

	private Sprite currentPressed;

	/**
	 * Field initializers run before the constructor body, so these sprites already exist when it
	 * starts; each image is looked up with this object as the first argument.
	 */
	private Sprite outlineLightTop = new Sprite(ImageCache
			.getImageFor(this, "/outline_light_top.png"));


	private Sprite outlineDarkTop = new Sprite(ImageCache
			.getImageFor(this, "/outline_dark_top.png"));


	private Sprite outlineLightBottom = new Sprite(ImageCache
			.getImageFor(this, "/outline_light_bottom.png"));


	private Sprite outlineDarkBottom = new Sprite(ImageCache
			.getImageFor(this, "/outline_dark_bottom.png"));


	private Sprite backDarkTop;

	private Sprite backLightTop;

	private Sprite backLightBottom;

	private Sprite backDarkBottom;

	private Sprite backRedBottom = new Sprite(ImageCache
			.getImageFor(this, "/back_red_bottom.png"));

	private Sprite lockReleased;

	private Sprite holdReleased;

	private Sprite settingsReleased;

	private Sprite referenceReleased;

	private Sprite lockPressed;

	private Sprite holdPressed;

	private Sprite settingsPressed;

	private Sprite referencePressed;

	private Sprite currentReleasedSprite;

	private Sprite currentPressedSprite;

	private Sprite numbers;

	public ScreenButtons() {

		backDarkTop = new Sprite(ImageCache
				.getImageFor(this, "/back_dark_top.png"));
		backLightTop = new Sprite(ImageCache
				.getImageFor(this, "/back_light_top.png"));

		backLightBottom = new Sprite(ImageCache
				.getImageFor(this, "/back_light_bottom.png"));

		backDarkBottom = new Sprite(ImageCache
				.getImageFor(this, "/back_dark_bottom.png"));

		lockReleased = new Sprite(ImageCache
				.getImageFor(this, "/lock_released.png"));

		holdReleased = new Sprite(ImageCache
				.getImageFor(this, "/hold_released.png"));

		settingsReleased = new Sprite(ImageCache
				.getImageFor(this, "/settings_released.png"));

		referenceReleased = new Sprite(ImageCache
						.getImageFor(this, "/reference_released.png"));

		lockPressed = new Sprite(ImageCache
				.getImageFor(this, "/lock_pressed.png"));

		holdPressed = new Sprite(ImageCache
				.getImageFor(this, "/hold_pressed.png"));

		settingsPressed = new Sprite(ImageCache
				.getImageFor(this, "/settings_pressed.png"));

		referencePressed = new Sprite(ImageCache
				.getImageFor(this, "/reference_pressed.png"));

		// The image is split into four equal frames across its width, so valid frame indexes are 0
		// to 3. For example, a 120x30 image gives four 30x30 frames.
		Image temp = ImageCache.getImageFor(this, "/numbers.png");
		numbers = new Sprite(ImageCache
				.getImageFor(this, "/numbers.png"), temp.getWidth() / 4, temp
				.getHeight());

		numbers.setFrame(0);
	}

	/**
	 * Reset transform to the defaults
	 */
	private void resetTransforms() {
		outlineLightTop.setTransform(Sprite.TRANS_NONE);
		outlineDarkTop.setTransform(Sprite.TRANS_NONE);
		outlineLightBottom.setTransform(Sprite.TRANS_NONE);
		outlineDarkBottom.setTransform(Sprite.TRANS_NONE);
		backDarkTop.setTransform(Sprite.TRANS_NONE);
		backLightTop.setTransform(Sprite.TRANS_NONE);
		backLightBottom.setTransform(Sprite.TRANS_NONE);
		backDarkBottom.setTransform(Sprite.TRANS_NONE);
		lockReleased.setTransform(Sprite.TRANS_NONE);
		holdReleased.setTransform(Sprite.TRANS_NONE);
		settingsReleased.setTransform(Sprite.TRANS_NONE);
		referenceReleased.setTransform(Sprite.TRANS_NONE);
		lockPressed.setTransform(Sprite.TRANS_NONE);
		holdPressed.setTransform(Sprite.TRANS_NONE);
		settingsPressed.setTransform(Sprite.TRANS_NONE);
		referencePressed.setTransform(Sprite.TRANS_NONE);
	}


	/**
	 * setTransform moves a sprite to keep its reference pixel fixed, so positioning after the
	 * transform puts the transformed image's top-left at (x, y). num must be a frame index from 0
	 * to 3, or setFrame throws IndexOutOfBoundsException.
	 */
	public final void drawNumber(Graphics graphics, int x, int y, int num, int transform) {
		numbers.setPosition(0, 0);
		numbers.setTransform(transform);
		numbers.setPosition(x, y);
		numbers.setFrame(num);
		numbers.paint(graphics);
	}

	/**
	 * Draw buttons sprites with the specified parameters
	 * @param graphics the graphics object to draw on
	 * @param x the x position of the button
	 * @param y the y position of the button
	 * @param selectedButton the given button
	 * @param transForm the transform which should be applied
	 */
	public final void drawButton(Graphics graphics, int x, int y, int selectedButton, int transForm) {

		boolean tempState = false;

		// Returns every button sprite to no transform, so sprites not chosen here do not keep a
		// rotation from an earlier call.
		resetTransforms();

		if(selectedButton == 2) {
			tempState = held;
			currentPressedSprite = holdPressed;
			currentReleasedSprite = holdReleased;
		}

		else if(selectedButton == 3) {
			// Inverted: the lock button shows pressed while unlocked.
			tempState = !locked;
			currentPressedSprite = lockPressed;
			currentReleasedSprite = lockReleased;
		}

		else if(selectedButton == 5) {
			tempState = referenceActive;
			currentPressedSprite = referencePressed;
			currentReleasedSprite = referenceReleased;
		}

		else if(selectedButton == 4) {
			// Settings has no state flag, so it always shows released.
			tempState = false;
			currentPressedSprite = settingsPressed;
			currentReleasedSprite = settingsReleased;
		}

		// Ids other than 2 to 5 leave the sprites chosen by an earlier call in place; on the first
		// call the id must be one of them, since both fields start null. Moving to the origin,
		// transforming and then moving to (x, y) makes (x, y) the top-left of the transformed
		// image.
		currentPressedSprite.setPosition(0, 0);
		currentReleasedSprite.setPosition(0, 0);
		numbers.setPosition(0, 0);

		currentPressedSprite.setTransform(transForm);
		currentReleasedSprite.setTransform(transForm);
		numbers.setTransform(transForm);

		currentPressedSprite.setPosition(x, y);
		currentReleasedSprite.setPosition(x, y);

		if(!tempState) {
			currentReleasedSprite.paint(graphics);
		}

		else {
			currentPressedSprite.paint(graphics);
		}

		numbers.setFrame(0);
		numbers.setPosition(x + 50, y + 20);

	}

	/**
	 * Draws at the fixed position (-24, 227): the red back while held, otherwise the light bottom
	 * outline.
	 */
	public final void drawBottomBar(Graphics graphics, int x, int y) {
		if(held) {
			backRedBottom.setPosition(-24, 227);
			backRedBottom.paint(graphics);
		} 
		else {
			outlineLightBottom.setPosition(-24, 227);
			outlineLightBottom.paint(graphics);
		}
	}

	/**
	 * Draw buttons sprites with the specified parameters
	 * @param graphics the graphics object to draw on
	 * @param x the x position of the button
	 * @param y the y position of the button
	 * @param outlineType the outline type
	 * @param selectedButton the given button
	 */
	public final void drawOutlinedButton(Graphics graphics, int x, int y, int outlineType, int selectedButton) {

		// Clears the ROT90 that a rotated outline type may have left on the shared outline and
		// back sprites, so types 0 to 3 draw unrotated.
		resetTransforms();
		boolean tempState = false;

		if(selectedButton == 2) {
			tempState = held;
		}

		else if(selectedButton == 3) {
			tempState = !locked;
		}

		else if(selectedButton == 5) {
			tempState = referenceActive;
		}

		else if(selectedButton == 4) {
			tempState = false;
		}

		// Types 0 to 3 map to dark top, light bottom, light top and dark bottom. Types 4 to 7
		// reuse the same pairs rotated 90 degrees: 5 is dark top, 7 light top, 6 dark bottom and 4
		// light bottom.
		if(outlineType == 0) {
			currentReleased = outlineDarkTop;
			currentPressed = backDarkTop;
		} else if(outlineType == 2) {
			currentReleased = outlineLightTop;
			currentPressed = backLightTop;
		} else if(outlineType == 3) {
			currentReleased = outlineDarkBottom;
			currentPressed = backDarkBottom;
		} else if(outlineType == 1) {
			currentReleased = outlineLightBottom;
			currentPressed = backLightBottom;
		} else if(outlineType == 5) {
			currentReleased = outlineDarkTop;
			currentPressed = backDarkTop;
			currentReleased.setTransform(Sprite.TRANS_ROT90);
			currentPressed.setTransform(Sprite.TRANS_ROT90);
		} else if(outlineType == 7) {
			currentReleased = outlineLightTop;
			currentPressed = backLightTop;
			currentReleased.setTransform(Sprite.TRANS_ROT90);
			currentPressed.setTransform(Sprite.TRANS_ROT90);
		} else if(outlineType == 6) {
			currentReleased = outlineDarkBottom;
			currentPressed = backDarkBottom;
			currentReleased.setTransform(Sprite.TRANS_ROT90);
			currentPressed.setTransform(Sprite.TRANS_ROT90);
		} else if(outlineType == 4) {
			currentReleased = outlineLightBottom;
			currentPressed = backLightBottom;
			currentReleased.setTransform(Sprite.TRANS_ROT90);
			currentPressed.setTransform(Sprite.TRANS_ROT90);
		}

		// Released shows the outline and pressed shows the filled back. An unknown outlineType
		// reuses the last call's pair, now untransformed.
		if(!tempState) {

			currentReleased.setPosition(x, y);
			currentReleased.paint(graphics);

		}

		else {

			currentPressed.setPosition(x, y);
			currentPressed.paint(graphics);

		}
	}

	/**
	 * The setters only store a flag, which shows at the next draw call.
	 */
	public final void setHeld(boolean held) {
		this.held = held;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final void setReferenceActive(boolean referenceActive) {
		this.referenceActive = referenceActive;
	}


}

/*
 * Draws a level tube from five sprites and slides its bubble along the tube's long axis by a
 * clamped amount proportional to a tilt value. setTransform turns all five sprites together.
 * layout centers the tube in the background box and picks the horizontal or vertical case from the
 * tube's own shape. The constructor lays out at (0, 0) with no tilt, and setCenterVisible takes
 * effect at the next layout.
 */
package com.sonyericsson.app.waterlevel.view.component;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class TubeLevelView {
	private Sprite bubble;

	private Sprite tube;

	private Sprite glassVials;

	private Sprite backgroundTube;

	private int originX;

	private int originY;

	private int backgroundHeight;

	private int backgroundWidth;
	
	/**
	 * Only TRANS_NONE and TRANS_ROT180 have a layout branch; a mirror transform accepted by
	 * setTransform leaves the bubble and center where the last layout put them.
	 */
	private int transform = Sprite.TRANS_NONE;

	private Sprite center;

	private boolean centerVisible = false;

	public TubeLevelView(LevelToolCanvas screen) {

		backgroundTube = new Sprite(ImageCache.getImageFor(screen,
				"/background_tube.png"));
		tube = new Sprite(ImageCache.getImageFor(screen, "/tube.png"));
		glassVials = new Sprite(ImageCache.getImageFor(screen,
				"/glass_vials.png"));
		bubble = new Sprite(ImageCache.getImageFor(screen, "/bubble.png"));
		center = new Sprite(ImageCache.getImageFor(screen, "/center.png"));
		center.setVisible(false);

		backgroundHeight = backgroundTube.getHeight();
		backgroundWidth = backgroundTube.getWidth();

		layout(originX, originY, 0);

	}

	public final void paint(Graphics graphics) {
		backgroundTube.paint(graphics);
		tube.paint(graphics);
		bubble.paint(graphics);
		glassVials.paint(graphics);
		center.paint(graphics);
	}
	
	/**
	 * Scales max by degrees/25 with integer division, then clamps to [-max, max]. With max 50,
	 * degrees 10 gives 20, and degrees 70 gives 140 clamped to 50.
	 */
	private static int clampOffset(int max, int degrees) {
		int offset = max * degrees / 25;
		if (offset > max) {
			offset = max;
		}
		if (offset < -max) {
			offset = -max;
		}
		return offset;
	}

	public final void layout(int x, int y, int degrees) {
		originX = x;
		originY = y;

		backgroundTube.setPosition(x, y);
		tube.setPosition(x + backgroundWidth / 2 - tube.getWidth() / 2, y
				+ backgroundHeight / 2 - tube.getHeight() / 2);
		glassVials.setPosition(x, y);
		center.setVisible(centerVisible);

		if (transform == Sprite.TRANS_NONE) {
			// A tube wider than tall is horizontal: the bubble rides the top edge and moves along
			// x. For example, a 120-pixel tube and a 20-pixel bubble give a 50-pixel box, so
			// degrees 10 shifts the bubble 20 pixels right of center.
			if (tube.getWidth() > tube.getHeight()) {

				int bx = tube.getX() + tube.getWidth() / 2 - bubble.getWidth()
						/ 2;
				int by = y;

				int bubbleBox = tube.getWidth() / 2 - bubble.getWidth() / 2;
				int off = clampOffset(bubbleBox, degrees);
				bubble.setPosition(bx + off, by);
				center.setPosition(
						x + backgroundTube.getWidth() / 2 - center.getWidth() / 2,
						glassVials.getY());
				return;

			}

			else {
				// Vertical tube: the bubble sits at the right edge of the background and moves
				// down for positive degrees.
				int bx = x + backgroundWidth - bubble.getWidth();
				int by = tube.getY() + tube.getHeight() / 2 - bubble.getHeight()
						/ 2;

				int bubbleBox = tube.getHeight() / 2 - bubble.getHeight() / 2;
				int off = clampOffset(bubbleBox, degrees);
				bubble.setPosition(bx, by + off);
				center.setPosition(
						glassVials.getX(),
						glassVials.getY() + glassVials.getHeight() / 2
								- center.getHeight() / 2);
				return;
			}
			
		} else if (transform == Sprite.TRANS_ROT180) {
			if (tube.getWidth() > tube.getHeight()) {

				int bx = tube.getX() + tube.getWidth() / 2 - bubble.getWidth()
						/ 2;
				// Half turned: the bubble sits on the bottom edge and the offset is subtracted, so
				// it moves left for positive degrees.
				int by = y + backgroundHeight - bubble.getHeight();

				int bubbleBox = tube.getWidth() / 2 - bubble.getWidth() / 2;
				int off = clampOffset(bubbleBox, degrees);
				bubble.setPosition(bx - off, by);
				center.setPosition(
						x + backgroundTube.getWidth() / 2 - center.getWidth() / 2,
						glassVials.getY());
			}

			else {
				// Vertical and half turned: the bubble is on the left edge and moves up for
				// positive degrees.
				int bx = x;
				int by = tube.getY() + tube.getHeight() / 2 - bubble.getHeight()
						/ 2;

				int bubbleBox = tube.getHeight() / 2 - bubble.getHeight() / 2;
				int off = clampOffset(bubbleBox, degrees);
				bubble.setPosition(bx, by - off);
				center.setPosition(glassVials.getX(), glassVials.getY()
						+ glassVials.getHeight() / 2 - center.getHeight() / 2);
			}
		}

	}

	public final void setTransform(int transform) {
		// The check runs before any sprite changes, so a rejected value leaves the view as it was.
		if (transform == Sprite.TRANS_ROT90
				|| transform == Sprite.TRANS_ROT270) {
			
			throw new IllegalArgumentException(
					"invalid transform, must be TRANS_NONE or TRANS_ROT180");
		}
		
		backgroundTube.setTransform(transform);
		tube.setTransform(transform);
		glassVials.setTransform(transform);
		bubble.setTransform(transform);
		center.setTransform(transform);
		this.transform = transform;
	}

	/**
	 * This is the untransformed background size, read once; with only unrotated or half-turned
	 * transforms allowed, it matches the drawn size.
	 */
	public final int getHeight() {
		return backgroundHeight;
	}

	public final int getWidth() {
		return backgroundWidth;
	}

	public final int getOriginX() {
		return originX;
	}

	public final int getOriginY() {
		return originY;
	}

	public final void setCenterVisible(boolean centerVisible) {
		this.centerVisible = centerVisible;
	}
}

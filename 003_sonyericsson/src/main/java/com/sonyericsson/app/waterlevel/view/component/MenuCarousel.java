package com.sonyericsson.app.waterlevel.view.component;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A class that creates and animates the menu options
 */
public final class MenuCarousel extends Thread {

	/**
	 * Sits behind the canvas, polling keys every 20 ms and drawing while active. The loop never
	 * exits.
	 */
	private Vector items;
	
	private GameCanvas canvas;

	private Graphics graphics;

	private int baseY = 0;

	private int scrollOffset = 0;

	private boolean scrollStarted = false;

	private int baseX = 0;

	private boolean active = false;

	private boolean scrollLeft = false;

	private boolean scrollRight = false;

	private SpriteAnimation selectedItem;

	private Image background;
	
	/**
	 * Checks whether the carousel is active
	 * @return true if the carousel is active
	 */
	public final boolean isActive() {
		return active;
	}

	/**
	 * Set the active state of the menu
	 * @param active when true sets the menu active
	 */
	public final void setActive(boolean active) {
		// A scroll in progress is dropped without rotating the items.
		resetScroll();
		this.active = active;
	}

	/**
	 * Reset the states of the different options in the menu
	 */
	private void resetScroll() {
		scrollStarted = false;
		scrollLeft = false;
		scrollRight = false;
		scrollOffset = 0;
	}
	
	/**
	 * Reset the canvas
	 * @param canvas the canvas object to set
	 */
	public final void setCanvas(LevelToolCanvas canvas, Graphics graphics) {
		this.canvas = canvas;
		this.graphics = graphics;
	}
	
	/**
	 * Retrieves the currently selected option in the menu
	 * @return the currently selected option
	 */
	public final int getSelectedId() {
		// Index 1 is the centred item; indexes 0 and 2 are its left and right neighbours.
		SpriteAnimation centred = (SpriteAnimation) items.elementAt(1);
		return centred.getIndex();

		
	}
	
	/**
	 * The main loop of the carousel. Reads in key presses and draws the current 
	 * menu on screen.
	 */
	public final void run() {
		while (true) {

			// Keys are read even while inactive, so presses made then are consumed and do not
			// start a scroll later.
			int keyStates = canvas.getKeyStates();
			if (active) {

				selectedItem = (SpriteAnimation) items.elementAt(1);

				// Right scrolls the row left. A new scroll cannot start until the current one
				// finishes.
				if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0
						&& !scrollStarted) {
					selectedItem.getSprite().setFrame(0);
					scrollStarted = true;
					scrollOffset = 0;
					scrollLeft = true;
				} else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0
						&& !scrollStarted) {
					selectedItem.getSprite().setFrame(0);
					scrollStarted = true;
					scrollOffset = 0;
					scrollRight = true;
				}
				this.drawMenu();

				canvas.flushGraphics();
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates the menu option object
	 * @param screen the screen the menu is drawn on
	 */
	public MenuCarousel(GameCanvas screen, Graphics g) {

		this.canvas = screen;
		this.graphics = g;
		background = ImageCache.getImage("/Menu/bg_menu.png");
		items = new Vector();

		items.addElement(new SpriteAnimation(0, ImageCache.getImage("/Menu/horizontal.gif")));
		items.addElement(new SpriteAnimation(1, ImageCache.getImage("/Menu/vertical.gif")));
		items.addElement(new SpriteAnimation(2, ImageCache.getImage("/Menu/surface.gif")));
		items.addElement(new SpriteAnimation(3, ImageCache.getImage("/Menu/fortyfive.gif")));
		items.addElement(new SpriteAnimation(4, ImageCache.getImage("/Menu/all.gif")));
		items
				.addElement(new SpriteAnimation(5, ImageCache.getImage("/Menu/virtualhorizon.gif")));

		// Move the last menu option to the front
		selectedItem = (SpriteAnimation) items.elementAt(items.size() - 1);
		items.removeElementAt(items.size() - 1);
		items.insertElementAt(selectedItem, 0);
		selectedItem = (SpriteAnimation) items.elementAt(1);
		// baseX is one screen width left of centred, so item i draws at baseX + i * width. For
		// example, with width 240 and a 100 px sprite, baseX is -170 and item 1 lands at 70.
		baseX = (screen.getWidth() - selectedItem.getSprite().getWidth()) / 2
				- screen.getWidth();
		baseY = (screen.getHeight() - selectedItem.getSprite().getHeight() -
                25) / 2;
	}


	/**
	 * Draws the menu on the canvas
	 */
	private synchronized void drawMenu() {

		// The canvas is painted first so the menu overlays it. Paint exceptions are swallowed so
		// the loop keeps running.
		try {
			canvas.paint(graphics);
		}
		catch(Exception e) {
			// errors while painting the canvas are ignored
		}

		graphics.drawImage(background, 0, (canvas.getHeight() - background.getHeight() - 25) / 2, Graphics.TOP | Graphics.LEFT);

		if (scrollStarted) {
			if (this.scrollLeft) {
				// The row moves 30 px per frame until it has travelled one screen width. For
				// example, width 240 takes 8 frames, and the list rotates on the 9th frame. Widths
				// that are not multiples of 30 overshoot, so 176 stops at -180.
				if (scrollOffset > -canvas.getWidth())
					scrollOffset -= 30;
				else {
					selectedItem = (SpriteAnimation) items.elementAt(0);
					items.removeElementAt(0);
					items.addElement(selectedItem);
					// The list has just been rotated, so returning to offset 0 draws the new order
					// at rest without a jump.
					resetScroll();
				}
			}

			else if (scrollRight) {
				if (scrollOffset < canvas.getWidth())
					scrollOffset += 30;
				else {
					selectedItem = (SpriteAnimation) items
							.elementAt(items.size() - 1);
					items.removeElementAt(items.size() - 1);
					items.insertElementAt(selectedItem, 0);
					resetScroll();
				}
			}
		}

		else {
			// The centred item animates only while no scroll is running.
			selectedItem = (SpriteAnimation) items.elementAt(1);
			selectedItem.advance();
		}

		// Only three slots are drawn, so the list must hold at least three items.
		for (int i = 0; i < 3; i++) {

			selectedItem = (SpriteAnimation) items.elementAt(i);
			selectedItem.getSprite().setPosition(
					this.scrollOffset + baseX + i * canvas.getWidth(), baseY);
			selectedItem.getSprite().paint(graphics);

		}
	}

}

package com.sonyericsson.app.waterlevel.view.component;

import com.sonyericsson.app.waterlevel.util.ImageCache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawn along the bottom edge. Help mode shows help, menu and exit; otherwise it shows ok and
 * cancel.
 */
public final class CommandBar {
	
	/**
	 * A new bar starts in help mode.
	 */
	private boolean helpMode = true;

	private Image barImage;
	
	private Sprite okSprite;
	
	private Sprite cancelSprite;
	
	private Sprite menuSprite;
	
	private Sprite helpSprite;
	
	private Sprite exitSprite;
	
	private int screenHeight;
	
	/**
	 * Creates a command bar object with the sprites required to draw the command bar
	 * @param screenWidth the width of the screen
	 * @param screenHeight the height of the screen
	 */
	public CommandBar(final int screenWidth, final int screenHeight) {
	
		this.screenHeight = screenHeight;
		
		barImage = ImageCache.getImage("/commandBar.png");

		okSprite = new Sprite(ImageCache.getImage("/ok.png"));
		cancelSprite = new Sprite(ImageCache.getImage("/cancel.png"));
		helpSprite = new Sprite(ImageCache.getImage("/help.png"));
		menuSprite = new Sprite(ImageCache.getImage("/menu.png"));
		exitSprite = new Sprite(ImageCache.getImage("/exit.png"));
		
		okSprite.setPosition(screenWidth / 2 - okSprite.getWidth() / 2, screenHeight - okSprite.getHeight());
		cancelSprite.setPosition(screenWidth - cancelSprite.getWidth(), screenHeight - okSprite.getHeight());
		helpSprite.setPosition(0, screenHeight - helpSprite.getHeight());
		
		menuSprite.setPosition(screenWidth / 2 - menuSprite.getWidth() / 2, screenHeight - menuSprite.getHeight());
		exitSprite.setPosition(screenWidth - exitSprite.getWidth(), screenHeight - exitSprite.getHeight());
		
	}

	public final void paint(Graphics graphics) {

		// Anchor 0 is treated as TOP | LEFT, so the bar's bottom edge meets screenHeight.
		graphics.drawImage(barImage, 0, this.screenHeight - barImage.getHeight(), 0);

		if(helpMode) {
			helpSprite.paint(graphics);
			menuSprite.paint(graphics);
			exitSprite.paint(graphics);
		}
		else {
			okSprite.paint(graphics);
			cancelSprite.paint(graphics);
		}

	}
	/**
	 * Sets the help mode on or off 
	 * @param helpMode when set to true sets the bar in help mode
	 */
	public final void setHelpMode(final boolean helpMode) {
		this.helpMode = helpMode;
	}
	
	/**
	 * Returns the height of the bar
	 * @return the height of the command bar
	 */
	public final int getBarHeight() {
		// This is the bar image height, which can differ from the icon heights used to place the
		// sprites.
		return barImage.getHeight();
	}
	
}

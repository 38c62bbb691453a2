/*
 * Draws a splash screen whose progress bar is animated by a thread that the constructor starts.
 * Other code signals through the static volatile flags: setting resourcesReady makes the bar
 * advance three times faster, and run busy-waits on that flag after the animation before setting
 * finished.
 */
package com.sonyericsson.app.waterlevel.view.splash;

import com.sonyericsson.app.waterlevel.util.ImageCache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable {
	private Image backgroundImage;
	private Image logoImage;
	private Graphics graphics;
	private final int logoY;
	private int step = 5;

	public static volatile boolean resourcesReady = false;
	public static volatile boolean finished = false;

	public SplashCanvas() {
		super(false);
		setFullScreenMode(true);
		backgroundImage = ImageCache.getImage("/background.jpg");
		logoImage = ImageCache.getImage("/logo.png");
		logoY = (getHeight() - logoImage.getHeight()) / 2;

		final Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		graphics = getGraphics();

		graphics.drawImage(backgroundImage, 0, 0, 0);

		int padding = 14;

		graphics.setColor(0x000000);

		// With step 5, i runs from 30 to 215. The first frame blacks out 187 pixels starting at x
		// 44 and sleeps 187 ms, so each later frame fills more of the bar and waits less.
		for (int i = 30; i < 217; i += step) {
			graphics.drawImage(logoImage, 0, logoY, 0);

			// covers the part of the progress bar that is not yet filled
			graphics.fillRect(padding + i, logoY + 61, 217 - i, 21);

			flushGraphics();

			if (resourcesReady) {
				step = 15;
			}
			try {
				Thread.sleep(217 - i);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		while (!resourcesReady) {
			System.out.println("wait...");
		}

		finished = true;
	}
}

/*
 * Splash screen that runs its own thread from the constructor to draw a loading animation over the
 * logo. The static flags link it to other code. Setting ready raises the frame step from 5 to 15,
 * and the thread sets finished only after the animation ends and ready is true.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.util.ImageCache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable {

    private final int logoY;
    private int frameStep = 5;
    private Image logoImage, backgroundImage;
    private Graphics graphics;
    public static volatile boolean ready = false;
    public static volatile boolean finished = false;

    public SplashCanvas() {

        super(false);
        setFullScreenMode(true);
        backgroundImage = ImageCache.getImage("/background.jpg");
        logoImage = ImageCache.getImage("/logo.png");
        // Centres the logo vertically; logoY is fixed for the lifetime of the canvas.
        logoY = (getHeight() - logoImage.getHeight()) / 2;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {

        final int loadingX = 30;
        graphics = getGraphics();
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x000000);

        // Each frame draws a black bar from x = i + 14 with width 217 - i, so the bar shrinks as i
        // grows. The sleep also shortens with each frame. For i = 30, the bar starts at x = 44, is
        // 187 wide, and the frame waits 187 ms.
        for (int i = loadingX; i < 217; i += frameStep) {
            graphics.drawImage(logoImage, 0, logoY, Graphics.TOP | Graphics.LEFT);
            graphics.fillRect(i + 14, logoY + 61, 217 - i, 21);
            flushGraphics();

            if (ready) {
                frameStep = 15;
            }

            try {
                Thread.sleep(217 - i);
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // Waits, yielding the CPU, until ready is set before marking the splash finished.
        while (!ready) {
            Thread.yield();
        }

        finished = true;
    }
}

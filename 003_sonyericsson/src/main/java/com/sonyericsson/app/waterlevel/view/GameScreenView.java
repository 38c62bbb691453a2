package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.gamecanvas.SplashCanvas;
import com.sonyericsson.engine.view.View;

import javax.microedition.lcdui.Display;

/**
 * The loading screen of the game.
 * 
 */
public class GameScreenView extends View {

    /**
     * Holder for the Canvas.
     */
    private SplashCanvas gameCanvas;

    /**
     * Creates the instance of the game screen.
     */
    public GameScreenView() {
        super(false);
        // The splash canvas is built once here; every call to enter shows the same instance.
        gameCanvas = new SplashCanvas();
    }

    /**
     * Unlike the level views, this one does not wait for the splash to finish.
     */
    public final void enter() {
        Display.getDisplay(midlet).setCurrent(gameCanvas);
    }
}

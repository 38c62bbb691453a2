package com.sonyericsson.app.waterlevel.controller;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full screen canvas is a class used to represent the canvas used for the
 * entire application.
 * 
 */
final class ControllerCanvas extends GameCanvas {
    /**
     * Creates a full screen canvas.
     * 
     * @param controller
     *            The controller associated with the canvas.
     * @param externalGraphicsBuffering
     *            Not used.
     */
    ControllerCanvas(WaterLevelController controller,
            boolean externalGraphicsBuffering) {
        // Passing false keeps key events delivered to the canvas; both constructor arguments are
        // ignored.
        super(false);
    }

}

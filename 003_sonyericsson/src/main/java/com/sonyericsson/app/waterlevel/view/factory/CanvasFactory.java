package com.sonyericsson.app.waterlevel.view.factory;

import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

/**
 * Used to separate the lcdui.Canvas objects from the infrastructure.
 *
 */
public interface CanvasFactory {

    /**
     * Creates an initialized Vertical level tool.
     * @return the vertical spirit level.
     */
    LevelToolCanvas createVerticalCanvas();

    /**
     * Creates an initialized horizontal level tool.
     * @return the horizontal spirit level.
     */
    LevelToolCanvas createHorizontalCanvas();
    
    /**
     * Creates a new virtual horizon level tool.
     * @return A new LevelToolCanvas
     */
    LevelToolCanvas createVirtualHorizonCanvas();

    /**
     * Creates a new surface level tool.
     * @return A new LevelToolCanvas
     */
    LevelToolCanvas createSurfaceCanvas();

    /**
     * Creates a new all directions level tool.
     * @return A new LevelToolCanvas
     */
    LevelToolCanvas createAllDirectionsCanvas();

    /**
     * Creates a new forty-five degree level tool.
     * @return A new LevelToolCanvas
     */
    LevelToolCanvas createFortyFiveCanvas();
    
    /**
     * Creates a new SettingsCanvas.
     * @return the settings canvas.
     */
    UiScreen createSettingsCanvas();

    /**
     * Creates a new HelpCanvas.
     * @return the help canvas.
     */
    UiScreen createHelpCanvas();
    
    /**
     * Creates a new reference angle canvas.
     * @return UiScreen that displays a reference angle.
     */
    UiScreen createReferenceAngleCanvas();
}

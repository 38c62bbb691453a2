package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

/**
 * One of the flat tools made by using the Gamecanvas, similar to the tiltLevel this
 * is drawn with vectors relative to the midpoint of the screen (which accurately corresponds with
 * the midpoint of the screen in both landscape and portrait mode).
 * 
 */
public class ToolLevelView extends BaseLevelView {

    /**
     * Creates an instance of the tool level view without the tilt sensor.
     */
    public ToolLevelView() {
        // Passing false marks this view as one that does not use the tilt sensor.
        super(false);
    }

    public final LevelToolCanvas createCanvas() {
        com.sonyericsson.app.waterlevel.provider.ServiceLocator.getInstance();
        return com.sonyericsson.app.waterlevel.provider.ServiceLocator.getCanvasFactory()
                .createFortyFiveCanvas();
    }

    /**
     * Writes only slots 0 to 3; slot 3 holds the virtual vertical angle here, while other views
     * store the plain vertical angle in it.
     */
    public final void fillData() {
        //Horizontal virtual
        super.angles[0] = super.model.getTiltX();
        //Horizontal
        super.angles[1] = super.model.getTiltY();
        //Tilt
        super.angles[2] = super.model.getTiltZ();
        //Vertical
        super.angles[3] = super.model.getDiagonalLevel();

        // The interactive flag is set before the angles are pushed.
        super.canvas.setInteractive(super.model.isDegreeMode());
        super.canvas.onTilt(super.angles);
    }

}

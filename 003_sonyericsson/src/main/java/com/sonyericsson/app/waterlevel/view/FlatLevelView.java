package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

/**
 * Shows two circles at the sides which can slide from one direction to another. They'll try to
 * "meet up" when the surface is vertical/perpendicular.
 */
public class FlatLevelView extends BaseLevelView {

    /**
     * Creates an instance of the flat level view.
     */
    public FlatLevelView() {
        // Passing true marks this view as one that uses the tilt sensor.
        super(true);
    }

    public final LevelToolCanvas createCanvas() {
        com.sonyericsson.app.waterlevel.provider.ServiceLocator.getInstance();
        return com.sonyericsson.app.waterlevel.provider.ServiceLocator.getCanvasFactory()
                .createVerticalCanvas();
    }

    /**
     * Writes only slots 1, 3 and 8; the other slots keep whatever they held, 0 at first.
     */
    public final void fillData() {
        //Horizontal Vertical
        super.angles[1] = super.model.getTiltY();
        //Vertical
        super.angles[3] = super.model.getRollLevel();
        //Tilt
        super.angles[8] = super.model.getRawRoll();

        // The interactive flag is set before the angles are pushed.
        super.canvas.setInteractive(super.model.isDegreeMode());
        super.canvas.onTilt(super.angles);

    }

}

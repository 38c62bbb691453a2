/*
 * Builds the combined level screen, whose canvas comes from the factory's all-directions method.
 * Each model update calls fillData, which copies eight readings into slots 0 to 7 of the view's
 * own angles array and hands it to the canvas. It passes false to the base constructor, so it does
 * not ask for the tilt sensor.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

/**
 * All four analog tools in one view.
 * 
 */
public class FullLevelView extends BaseLevelView {

    /**
     * Creates an instance of the full level view.
     */
    public FullLevelView() {
        super(false);
    }

    public final LevelToolCanvas createCanvas() {
        com.sonyericsson.app.waterlevel.provider.ServiceLocator.getInstance();
        return com.sonyericsson.app.waterlevel.provider.ServiceLocator.getCanvasFactory()
                .createAllDirectionsCanvas();
    }

    /**
     * Slots 8 to 11 are never written here, so in this view they stay at 0 from array creation.
     */
    public final void fillData() {
        //Horizontal virtual
        super.angles[0] = super.model.getTiltX();
        //Horizontal
        super.angles[1] = super.model.getTiltY();
        //Tilt
        super.angles[2] = super.model.getTiltZ();
        //Virtual vertical
        super.angles[7] = super.model.getDiagonalLevel();
        //Vertical
        super.angles[3] = super.model.getRollLevel();
        //Tilt vertical
        super.angles[6] = super.model.getPitchLevel();
        //45
        super.angles[4] = super.model.getStabilizedTilt()[0];
        //47
        super.angles[5] = super.model.getStabilizedTilt()[1];

        // The degree-mode flag is set before onTilt, so the canvas already has it when the new
        // angles arrive.
        super.canvas.setInteractive(super.model.isDegreeMode());
        super.canvas.onTilt(super.angles);
    }
}

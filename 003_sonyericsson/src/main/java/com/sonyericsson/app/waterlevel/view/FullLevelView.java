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
        // Passing false marks this view as one that does not use the tilt sensor.
        super(false);
    }

    public final LevelToolCanvas createCanvas() {
        com.sonyericsson.app.waterlevel.platform.PlatformManager.getInstance();
        return com.sonyericsson.app.waterlevel.platform.PlatformManager.getCanvasFactory()
                .createFullLevelCanvas();
    }

    /**
     * Fills slots 0 to 7 out of order. The order does not matter, because all of them are written
     * before onTilt. getSurfaceAngles must return at least two entries.
     */
    public final void fillData() {
        //Horizontal virtual
        super.angles[0] = super.model.getVirtualHorizontalAngle();
        //Horizontal
        super.angles[1] = super.model.getHorizontalAngle();
        //Tilt
        super.angles[2] = super.model.getTiltAngle();
        //Virtual vertical
        super.angles[7] = super.model.getVirtualVerticalAngle();
        //Vertical
        super.angles[3] = super.model.getVerticalAngle();
        //Tilt vertical
        super.angles[6] = super.model.getTiltVerticalAngle();
        //45
        super.angles[4] = super.model.getSurfaceAngles()[0];
        //47
        super.angles[5] = super.model.getSurfaceAngles()[1];

        // The interactive flag is set before the angles are pushed.
        super.canvas.setInteractive(super.model.isInteractive());
        super.canvas.onTilt(super.angles);
    }
}

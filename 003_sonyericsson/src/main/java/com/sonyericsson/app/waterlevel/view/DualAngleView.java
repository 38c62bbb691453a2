package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

/**
 * 45 degrees level slide.
 * 
 */
public class DualAngleView extends BaseLevelView {

    /**
     * Creates the dual angle view instance using the tilt sensor.
     */
    public DualAngleView() {
        // Passing true marks this view as one that uses the tilt sensor.
        super(true);
    }

    public final LevelToolCanvas createCanvas() {
        com.sonyericsson.app.waterlevel.provider.ServiceLocator.getInstance();
        return com.sonyericsson.app.waterlevel.provider.ServiceLocator.getCanvasFactory()
                .createSurfaceCanvas();
    }

    /**
     * getSurfaceAngles and getSurfaceDegrees must each return at least two entries, or indexing
     * throws ArrayIndexOutOfBoundsException.
     */
    public final void fillData() {
        //Surface 1 tilt
        super.angles[4] = super.model.getStabilizedTilt()[0];
        //Surface 2 tilt
        super.angles[5] = super.model.getStabilizedTilt()[1];
        //Degrees One
        super.angles[8] = super.model.getTiltAngles()[0];
        //Degrees Two
        super.angles[9] = super.model.getTiltAngles()[1];

        // The interactive flag is set before the angles are pushed.
        super.canvas.setInteractive(super.model.isDegreeMode());
        super.canvas.onTilt(super.angles);
    }

}

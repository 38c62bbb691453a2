package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

/**
 * When the tilt-sensor is active to measure degree-angles at the side of the screen.
 */
public class TiltLevelView extends BaseLevelView {

    /**
     * Creates an instance of the tilt level view.
     */
    public TiltLevelView() {
        // Passing true marks this view as one that uses the tilt sensor.
        super(true);
    }

    public final LevelToolCanvas createCanvas() {
        com.sonyericsson.app.waterlevel.provider.ServiceLocator.getInstance();
        return com.sonyericsson.app.waterlevel.provider.ServiceLocator.getCanvasFactory()
                .createHorizontalCanvas();
    }

    /**
     * Writes only slots 0, 3 and 8; the other slots keep whatever they held, 0 at first.
     */
    public final void fillData() {
        //Horizontal virtual
        super.angles[0] = super.model.getTiltX();
        //Tilt
        super.angles[3] = super.model.getPitchLevel();
        //Vertical
        super.angles[8] = super.model.getRawPitch();

        // The interactive flag is set before onTilt, so every angle update reaches the canvas
        // after the current flag.
        super.canvas.setInteractive(super.model.isDegreeMode());
        super.canvas.onTilt(super.angles);
    }

}

package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

/**
 * The gamecanvas of the 45 degrees level slide tool.
 * 
 */
public class ReferenceLevelView extends BaseLevelView {

    /**
     * Creates an instance of the reference level view without the tilt sensor.
     */
    public ReferenceLevelView() {
        // Passing false marks this view as one that does not use the tilt sensor.
        super(false);
    }

    public final LevelToolCanvas createCanvas() {
        com.sonyericsson.app.waterlevel.platform.PlatformManager.getInstance();
        return com.sonyericsson.app.waterlevel.platform.PlatformManager.getCanvasFactory()
                .createReferenceLevelCanvas();
    }

    /**
     * Writes only slots 0, 1 and 2. The interactive flag is never set here, so the canvas keeps
     * its previous setting.
     */
    public final void fillData() {
        //Horizontal virtual
        super.angles[0] = super.model.getVirtualHorizontalAngle();
        //Horizontal
        super.angles[1] = super.model.getHorizontalAngle();
        //Tilt
        super.angles[2] = super.model.getTiltAngle();
        super.canvas.onTilt(super.angles);
    }

}

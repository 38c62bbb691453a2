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
        com.sonyericsson.app.waterlevel.provider.ServiceLocator.getInstance();
        return com.sonyericsson.app.waterlevel.provider.ServiceLocator.getCanvasFactory()
                .createVirtualHorizonCanvas();
    }

    /**
     * Writes only slots 0, 1 and 2. The interactive flag is never set here, so the canvas keeps
     * its previous setting.
     */
    public final void fillData() {
        //Horizontal virtual
        super.angles[0] = super.model.getTiltX();
        //Horizontal
        super.angles[1] = super.model.getTiltY();
        //Tilt
        super.angles[2] = super.model.getTiltZ();
        super.canvas.onTilt(super.angles);
    }

}

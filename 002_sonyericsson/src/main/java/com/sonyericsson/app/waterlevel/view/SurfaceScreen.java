package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.LevelWidget;

/**
 * Level screen showing the level tool for the surface axis.
 */
public class SurfaceScreen  extends LevelScreenBase {
    /**
     * Generates this screen. Sets the Screen's finished field
     * to true.
     */
    public SurfaceScreen() {
        super();
        finished=true;
    }
    
    public final LevelWidget createScreen() {
        return ServiceLocator.getInstance().getCanvasFactory().createSurfaceWidget();
    }

    /**
     * Fill the data array
     * Set data on the screen.
     */
    public final void fillData() {
        // Uses X and Z: raw X in 0, side in 12, raw Z in 2 and adjusted Z in 3.
        super.data[0]=super.model.getTiltX();
        super.data[12]=super.model.getSide();
        super.data[2]=super.model.getTiltZ();
        super.data[3]=super.model.getAdjustedZ();
        screen.setIsDegreeEnabled(model.isMetric());
        screen.setData(super.data);
    }
}

/*
 * Level screen for all three axes. On each model change it fills slots 0 to 7 and 11 of the shared
 * data array with tilt, adjusted and angle values plus the model's flags, then passes the array to
 * the full-level widget.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.LevelWidget;

/**
 * Level screen showing all three axes.
 */
public class FullLevelScreen extends LevelScreenBase {
    
    /**
     * Generates this screen. Sets the Screen's finished field
     * to true.
     */
    public FullLevelScreen() {
        super();
        finished=true;
    }
    
    public final LevelWidget createScreen() {
        return ServiceLocator.getInstance().getCanvasFactory().createFullLevelWidget();
    }

    public final void fillData() {
        super.data[0]=super.model.getTiltX();
        super.data[1]=super.model.getTiltY();
        super.data[2]=super.model.getTiltZ();
        // The slots are written out of index order; that is harmless because the widget receives
        // the array only through setData at the end.
        super.data[7]=super.model.getAdjustedZ();
        super.data[3]=super.model.getAdjustedY();
        super.data[6]=super.model.getAdjustedX();
        super.data[4]=super.model.getAngles()[0];
        super.data[5]=super.model.getAngles()[1];
        super.data[11]=super.model.getFlags();
        screen.setIsDegreeEnabled(model.isMetric());
        screen.setData(super.data);
    }
}

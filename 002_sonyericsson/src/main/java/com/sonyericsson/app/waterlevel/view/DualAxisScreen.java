package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.LevelWidget;

/**
 * Level screen showing the level tool for two axes.
 */
public class DualAxisScreen extends LevelScreenBase {
    /**
     * Generates this screen. Sets the Screen's finished field
     * to true.
     */
    public DualAxisScreen() {
    super();
    finished=true;
    }

    public final LevelWidget createScreen() {
        return ServiceLocator.getInstance().getCanvasFactory().createDualAxisWidget();
    }

    public final void fillData() {
        // Slots 4-5 get the current angles and 8-9 the reference angles. Other slots of the shared
        // array keep earlier values.
        super.data[4]=super.model.getAngles()[0];
        super.data[5]=super.model.getAngles()[1];
        super.data[8]=super.model.getReferenceAngles()[0];
        super.data[9]=super.model.getReferenceAngles()[1];
        screen.setIsDegreeEnabled(model.isMetric());
        screen.setData(super.data);
    }

}

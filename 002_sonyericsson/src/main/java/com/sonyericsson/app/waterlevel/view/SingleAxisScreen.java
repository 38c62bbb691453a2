package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.LevelWidget;

/**
 * Level screen showing the level tool for one axis.
 */
public class SingleAxisScreen extends LevelScreenBase {
    /**
     * Generates this screen. Sets the Screen's finished field
     * to true.
     */
    public SingleAxisScreen() {
        super();
        finished=true;
    }
    
    public final LevelWidget createScreen() {
        return ServiceLocator.getInstance().getCanvasFactory().createSingleAxisWidget();
    }

    public final void fillData() {   
        // Reports only the X axis: side in slot 12, adjusted X in 3 and raw X in 8, the same slots
        // that ReadoutScreen uses for Y.
        super.data[12]=super.model.getSide();
        super.data[3]=super.model.getAdjustedX();
        super.data[8]=super.model.getRawX();
        screen.setIsDegreeEnabled(model.isMetric());
        screen.setData(super.data);
    }
}

/*
 * Level screen for the readout widget. On each change it writes the model's side, adjusted Y and
 * raw Y into slots 12, 3 and 8, sets the unit mode from isMetric and hands over the data.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.LevelWidget;

public class ReadoutScreen extends LevelScreenBase {

    
    public ReadoutScreen() {
        super();
        finished=true;
    }
    public final LevelWidget createScreen() {
        return ServiceLocator.getInstance().getCanvasFactory().createReadoutWidget();
    }

    public final void fillData() {   
        super.data[12]=super.model.getSide();
        super.data[3]=super.model.getAdjustedY();
        super.data[8]=super.model.getRawY();
        screen.setIsDegreeEnabled(model.isMetric());
        screen.setData(super.data);
    }
}

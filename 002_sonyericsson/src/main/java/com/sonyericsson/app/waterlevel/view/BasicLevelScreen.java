/*
 * Level screen that copies the model's three tilt readings into slots 0 to 2 of the shared data
 * array and hands it to the basic level widget.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.LevelWidget;

public class BasicLevelScreen extends LevelScreenBase {
    
    
    public BasicLevelScreen() {
        super();
        finished=true;
    }

    public final LevelWidget createScreen() {
        return ServiceLocator.getInstance().getCanvasFactory().createBasicLevelWidget();
    }

    public final void fillData() {
        super.data[0]=super.model.getTiltX();
        super.data[1]=super.model.getTiltY();
        super.data[2]=super.model.getTiltZ();
       
        // Only slots 0 to 2 change here; the other slots keep whatever they held before.
        screen.setData(super.data);
    }
}

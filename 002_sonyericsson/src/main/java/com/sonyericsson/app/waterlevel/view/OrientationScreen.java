/*
 * Tool screen for orientation. process loads the model's settings, adds ORIENTATION as NORTH when
 * the vertical side is 0 and SOUTH otherwise, and passes them to the widget. OK fires event 12
 * with the widget's data, and Back fires event 13.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.ScreenWidget;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Tool screen that shows the orientation settings.
 */
public class OrientationScreen extends ToolScreenBase {

    /**
     * Generates this screen. Sets the Screen's finished field
     * to true.
     */
    public OrientationScreen(){
        super();
        finished=true;
    }

    public final ScreenWidget createScreen() {
        return ServiceLocator.getInstance().getCanvasFactory().createOrientationWidget();
    }

    public void commandAction(Command c, Displayable nextscreen) {
        if (c == ScreenWidget.OK_COMMAND) {
            fireEvent(12,super.screen.getData());
        }
        if (c == ScreenWidget.BACK_COMMAND) {
            fireEvent(13,null);
        }
    }

    public final void process() {
        // super.process makes the widget current first, so onShow runs on a widget already on the
        // display.
        super.process();
        Hashtable settings;
        settings=super.model.loadSettings();
        // Any vertical side other than 0, such as 1, maps to SOUTH.
        if(super.model.getVerticalSide()==0)
        {
            settings.put("ORIENTATION","NORTH");
        }
        else
        {
            settings.put("ORIENTATION","SOUTH");
        }
        super.screen.onShow(settings);
    }

}

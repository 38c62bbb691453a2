/*
 * Tool screen for reference angles. Before showing the widget, process adds the current angle
 * values for the active mode and the orientation to the model's settings. OK fires event 19 with
 * the widget's data, Back fires event 18 and Save fires event 22.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.ScreenWidget;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Tool screen that shows the reference angle settings.
 */
public class ReferenceAngleScreen extends ToolScreenBase {

    /**
     * Generates this screen. Sets the Screen's finished field
     * to true.
     */
    public ReferenceAngleScreen(){
        super();
        finished=true;
    }

    public final ScreenWidget createScreen() {
        return ServiceLocator.getInstance().getCanvasFactory().createReferenceAngleWidget();
    }

    public void commandAction(Command c, Displayable nextscreen) {
        if (c == ScreenWidget.OK_COMMAND) {
            fireEvent(19,super.screen.getData());
        } else    if (c == ScreenWidget.BACK_COMMAND) {
            fireEvent(18,null);
        }
        else if (c == ScreenWidget.SAVE_COMMAND)
        {
            fireEvent(22,null);
        }
    }

    public final void process() {
        super.process();
        Hashtable settings;
        settings=super.model.loadSettings();
        // Mode 32 takes REFERENCE_ANGLE from angle 1 and the surface angle from angle 0. Modes 16
        // and 8 take one angle, from adjusted Y or adjusted X, with the surface angle fixed at 0.
        int mode=new Integer(super.model.getMode()).intValue();
        if(mode==32)
        {
            // two angles
            settings.put("DOUBLE_ANGLE",new Boolean(true));
            settings.put("REFERENCE_ANGLE",new Integer(super.model.getAngles()[1]));
            settings.put("REFERENCE_ANGLE_SURFACE",new Integer(super.model.getAngles()[0]));
        }
        else if(mode==16)
        {
            // Y axis
            settings.put("DOUBLE_ANGLE",new Boolean(false));
            settings.put("REFERENCE_ANGLE",new Integer(super.model.getAdjustedY()));
            settings.put("REFERENCE_ANGLE_SURFACE",new Integer(0));
        }
        else if(mode ==8)
        {
            // X axis
            settings.put("DOUBLE_ANGLE",new Boolean(false));
            settings.put("REFERENCE_ANGLE",new Integer(super.model.getAdjustedX()));
            settings.put("REFERENCE_ANGLE_SURFACE",new Integer(0));
        }

        // For any other mode, the three angle keys are not written above, so the settings keep
        // whatever loadSettings returned for them. ORIENTATION is NORTH only when the vertical
        // side is 0.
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

/*
 * Tool screen for choosing a measuring tool. process adds the model's current mode as OLD_TOOL,
 * plus the orientation, to the loaded settings before showing the widget. On OK it reads
 * SELECTED_TOOL from the widget's data, maps it to an event and fires that event; Back fires event
 * 6.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.ScreenWidget;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ToolSelectionScreen extends ToolScreenBase {

    public ToolSelectionScreen() {
    super();
    finished=true;
    }

    public final ScreenWidget createScreen() {
    return ServiceLocator.getInstance().getCanvasFactory().createToolSelectionWidget();
    }
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command c, Displayable nextscreen) {
    Hashtable data;
    int event;
    String option;

    if(c==ScreenWidget.OK_COMMAND) {
        data=super.screen.getData();
        option=(String)data.get("SELECTED_TOOL");
        // The model is unlocked and paused before the option is checked. An unrecognized option
        // therefore still leaves it unlocked and paused, even though no event fires.
        super.model.setLocked(false);
        super.model.setPaused(true);
        // For example, HORIZONTAL_TOOL_COMMAND gives event 2 and ALL_LEVEL_TOOL_COMMAND gives
        // event 9.
        if(option.equals("HORIZONTAL_TOOL_COMMAND")) {
        event=2;
        } else if(option.equals("VERTICAL_TOOL_COMMAND")) {
        event=3;
        } else if(option.equals("SURFACE_TOOL_COMMAND")) {
        event=4;
        } else if(option.equals("FORTY_FIVE_TOOL_COMMAND")) {
        event=7;
        } else if(option.equals("VIRTUAL_HORIZON_COMMAND")) {
        event=8;
        } else if(option.equals("ALL_LEVEL_TOOL_COMMAND")) {
        event=9;
        } else {
        return;
        }
        fireEvent(event, null);
    } else if (c == ScreenWidget.BACK_COMMAND) {
        fireEvent(6,null);
    }
    }

    public final void process() {
        super.process();
        Hashtable settings=super.model.loadSettings();
        settings.put("OLD_TOOL",new Integer(super.model.getMode()));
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

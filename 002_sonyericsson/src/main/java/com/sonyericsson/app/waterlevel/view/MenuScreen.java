/*
 * Tool screen around the menu widget. OK fires event 21 and other commands are ignored; process
 * shows the widget, then calls its onShow with null settings.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.view.factory.ScreenWidget;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class MenuScreen extends ToolScreenBase {

    public final ScreenWidget createScreen() {
        return ServiceLocator.getInstance().getCanvasFactory().createMenuWidget();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ScreenWidget.OK_COMMAND) {
            fireEvent(21, null);
        }
    }

    public final void process() {
        super.process();
        // Null is passed here, whereas the other tool screens pass the model's loaded settings.
        super.screen.onShow(null);
    }
}

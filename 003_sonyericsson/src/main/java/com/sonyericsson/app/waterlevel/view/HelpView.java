package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.factory.UiScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The help screen for the water level application.
 */
public class HelpView extends BaseScreenView {

    /**
     * Creates an instance of the HelpView class.
     */
    public HelpView() {
        super();
    }

    public final UiScreen createCanvas() {
        com.sonyericsson.app.waterlevel.provider.ServiceLocator.getInstance();
        return com.sonyericsson.app.waterlevel.provider.ServiceLocator.getCanvasFactory()
                .createHelpCanvas();
    }

    /**
     * The help canvas takes no model data, so its state is always set to null.
     */
    public final void enter() {
        super.enter();
        super.canvas.setState(null);

    }

    public final void fillData() {
        //No data, No sensors
    }

    /**
     * Only confirm is acted on, dispatching event 21; every other command is ignored.
     */
    public void commandAction(final Command command, final Displayable disp) {
        if (command == UiScreen.confirmCommand) {
            super.dispatchEvent(21, null);
        }
    }
}

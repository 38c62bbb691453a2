/*
 * Shows the settings canvas filled with the model's saved settings on entry. Its confirm key sends
 * event 12 with the canvas's edited state, and its cancel key sends event 13 with no data.
 * fillData is empty, so model updates never redraw this screen.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.factory.UiScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The views of the setting canvas.
 */
public class SettingsView extends BaseScreenView {

    /**
     * Creates the instance of the settings view.
     */
    public SettingsView() {
        super();
    }

    public final UiScreen createCanvas() {
        com.sonyericsson.app.waterlevel.provider.ServiceLocator.getInstance();
        return com.sonyericsson.app.waterlevel.provider.ServiceLocator.getCanvasFactory()
                .createSettingsCanvas();
    }

    public final void enter() {
        super.enter();
        // The state is set after the display has switched to the canvas.
        super.canvas.setState(super.model.loadSettings());

    }

    public final void fillData() {
        //No data, no sensors
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == UiScreen.confirmCommand) {
            // The state is read at the moment of the key press.
            super.dispatchEvent(12, super.canvas.getState());
        }
        if (command == UiScreen.cancelCommand) {
            super.dispatchEvent(13, null);
        }
    }

}

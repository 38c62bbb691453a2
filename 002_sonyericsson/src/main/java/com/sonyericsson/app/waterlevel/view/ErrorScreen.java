/*
 * Shows a modal error alert whose only action ends the application. The constructor builds the
 * alert text from localized strings and adds a second message when the MIDlet's releaseResources
 * call returns true. process puts the alert on the display, and choosing Exit calls
 * notifyDestroyed on the MIDlet.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.views.Module;
import com.sonyericsson.app.waterlevel.midlet.WaterLevelMIDlet;
import com.sonyericsson.app.waterlevel.util.Localizer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Displays that a failure has occurred
 */
public class ErrorScreen extends Module implements CommandListener {
    private Command exitCommand = new Command("Exit",Command.EXIT,0);
    private Alert alert;

    /**
     * Generates an error screen.
     */
    public ErrorScreen() {
        super(false);

        alert = new Alert(Localizer.getString("APP_NAME"));
        String txt = Localizer.getString("ERROR_1");
        // releaseResources runs here, once, when the screen is built, before process shows
        // anything.
        if(WaterLevelMIDlet.releaseResources()) {
            txt = txt + " " + Localizer.getString("ERROR_2");
        }
        alert.setString(txt);
        alert.setType(AlertType.ERROR);
        // With a FOREVER timeout the alert stays up until a command is chosen.
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        alert.addCommand(exitCommand);
    }

    public final void process() {
        Display.getDisplay(midlet).setCurrent(alert);
    }

    /**
     * Callback for handling selection of the exit command.
     * @param command command chosen
     * @param displayable currently displayed screen
     */
    public void commandAction(Command command, Displayable displayable) {
        midlet.notifyDestroyed();
    }
}

package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.midlet.WaterLevelMIDlet;
import com.sonyericsson.app.waterlevel.util.TextResources;
import com.sonyericsson.engine.view.View;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows an error alert and exits the MIDlet when it is dismissed.
 */
public class ErrorAlertView extends View implements CommandListener {

    /**
     * The alert used in the screen.
     */
    private Alert alert;

    /**
     * Command for exiting.
     */
    private Command exitCommand = new Command("Exit", Command.EXIT, 0);

    /**
     * Creates an Instance of the Error view, where an error will be displayed.
     */
    public ErrorAlertView() {
        // Passing false marks this view as one that does not use the tilt sensor.
        super(false);

        //Create the alert item
        alert = new Alert(TextResources.getText("APP_NAME"));
        String text = TextResources.getText("ERROR_1");

        // The second error text is added, after a space, only when the MIDlet reports extended
        // errors.
        if (WaterLevelMIDlet.showsExtendedError()) {
            text += " " + TextResources.getText("ERROR_2");
        }

        alert.setString(text);
        alert.setType(AlertType.ERROR);
        // With no timeout, the alert stays up until its Exit command is chosen.
        alert.setTimeout(Alert.FOREVER);
        // The listener is set along with the command, so choosing Exit reaches commandAction
        // below.
        alert.setCommandListener(this);
        alert.addCommand(exitCommand);
    }

    public final void enter() {
        Display.getDisplay(midlet).setCurrent(alert);
    }

    /**
     * Ignores which command arrived: any command ends the MIDlet.
     */
    public void commandAction(final Command command, final Displayable disp) {
        //Exit MIDLet
        midlet.notifyDestroyed();
    }
}

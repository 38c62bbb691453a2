package com.sonyericsson.app.waterlevel.view;

import java.util.Hashtable;

import com.sonyericsson.app.waterlevel.view.factory.UiScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The reference angle view. From where the angle between the reference point and the surface is
 * measured. Can also be used for angles between surfaces and between a vertical angle of a surface.
 */
public class ReferenceAngleView extends BaseScreenView {

    /**
     * Starts a thread to redraw the canvas.
     */
    public ReferenceAngleView() {
        //Starts the redraw loop
        new RefreshThread(this).start();
    }

    /**
     * Must return a ReferenceAngleCanvas, because RefreshThread casts the canvas to that type on
     * every redraw.
     */
    public final UiScreen createCanvas() {
        com.sonyericsson.app.waterlevel.provider.ServiceLocator.getInstance();
        return com.sonyericsson.app.waterlevel.provider.ServiceLocator.getCanvasFactory()
                .createReferenceAngleCanvas();
    }

    /**
     * Adds the DOUBLE_ANGLE, REFERENCE_ANGLE and REFERENCE_ANGLE_SURFACE keys to the table from
     * getSettings, chosen by reference mode. For a mode other than 0, 1 or 2, those keys stay as
     * the table already had them.
     */
    public final void enter() {
        super.enter();

        Hashtable olddata = super.model.loadSettings();

        if (super.model.getLevel() == 2) {
            //Double angle
            olddata.put("DOUBLE_ANGLE", new Boolean(true));
            // In mode 2 the second surface angle becomes the reference and the first becomes the
            // surface.
            olddata.put("REFERENCE_ANGLE", new Integer(
                    super.model.getStabilizedTilt()[1]));
            olddata
                    .put("REFERENCE_ANGLE_SURFACE", new Integer(
                            super.model.getStabilizedTilt()[0]));

        } else if (super.model.getLevel() == 1) {
            //Vertical on surface
            olddata.put("DOUBLE_ANGLE", new Boolean(false));
            olddata
                    .put("REFERENCE_ANGLE", new Integer(super.model
                            .getRollLevel()));
            // Modes 1 and 0 have no second surface, so the surface angle is always 0.
            olddata
                    .put("REFERENCE_ANGLE_SURFACE",
                            new Integer(0));

        } else if (super.model.getLevel() == 0) {
            //Vertical on Horizontal
            olddata.put("DOUBLE_ANGLE", new Boolean(false));
            olddata
                    .put("REFERENCE_ANGLE", new Integer(super.model
                            .getPitchLevel()));
            olddata
                    .put("REFERENCE_ANGLE_SURFACE",
                            new Integer(0));

        }

        // The canvas gets the extended table only after super.enter has made it current.
        super.canvas.setState(olddata);
    }

    public final void fillData() {
        // no data
    }

    /**
     * Confirm sends event 19 with the canvas state, cancel sends event 18 and play sound sends
     * event 22; the three are exclusive.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == UiScreen.confirmCommand) {
            super.dispatchEvent(
                    19, super.canvas.getState());
        } else if (command == UiScreen.cancelCommand) {
            super.dispatchEvent(
                    18, null);
        } else if (command == UiScreen.playSoundCommand) {
            super.dispatchEvent(22, null);
        }
    }
}

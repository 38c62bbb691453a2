package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.model.WaterLevelModel;
import com.sonyericsson.app.waterlevel.view.factory.UiScreen;
import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.SplashCanvas;
import com.sonyericsson.engine.observer.Observer;
import com.sonyericsson.engine.observer.Subject;
import com.sonyericsson.engine.view.View;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Subclass this view to one of six classes that represents a custom canvas.
 */
public abstract class BaseLevelView extends View implements
        Observer, CommandListener {

    /**
     * Reference to the canvas used by the screen.
     */
    protected LevelToolCanvas canvas;

    /**
     * Reference to the model to fetch data from.
     */
    protected WaterLevelModel model;

    /**
     * Holds the angles sent to the canvas, by index.
     */
    protected int[] angles = new int[12];

    /**
     * Constructor for subclasses.
     * @param needsTiltSensor Whether the view uses the tilt sensor.
     */
    public BaseLevelView(final boolean needsTiltSensor) {
        // The base constructor runs before createCanvas. createCanvas is called while this
        // constructor runs, before any subclass field is set, so implementations may use only
        // static calls, as the ones here do.
        super(needsTiltSensor);

        //Holds the created canvas types
        canvas = createCanvas();
        ((UiScreen) canvas).setCommandListener(this);
    }

    /**
     * Creates the right canvas relative to the type of surface canvas that is used.
     * @return the canvas used by the view.
     */
    public abstract LevelToolCanvas createCanvas();

    /**
     * Passes the model state to the canvas, waits for the splash screen and shows the canvas.
     */
    public final void enter() {
        ((UiScreen) canvas).setState(model.loadSettings());

        // Blocks the calling thread until SplashCanvas.finished becomes true. Setting ready first
        // lets the splash side know a level view is waiting. If finished is already true, the view
        // is shown at once.
        if (!SplashCanvas.finished) {
            //wait for the splash canvas to finish
            SplashCanvas.ready = true;
            while (!SplashCanvas.finished) {
                Thread.yield();
            }
        }
        // The settings are pushed before this point, so the canvas is never current without them.
        // The model must already be attached through onAttach, or the earlier getSettings call
        // throws NullPointerException.
        Display.getDisplay(midlet).setCurrent((Displayable) canvas);
    }

    /**
     * Attach the observer to the model.
     * 
     * @param model
     *            The model we have the state in.
     */
    public final void onAttach(final Subject model) {
        // The subject must be a WaterLevelModel or the cast throws ClassCastException.
        super.onAttach(model);
        this.model = (WaterLevelModel) model;
    }

    /**
     * Handles the incoming events triggered by softkeys to throw events depending on which has been
     * pressed.
     * 
     * @param command
     *            The command who was pressed.
     * @param disp
     *            The displayed item, not used yet.
     */
    public final void commandAction(final Command command,
            final Displayable disp) {
        // Checks run in order and each match returns, so one command fires at most one event.
        if (command == UiScreen.showMenuCommand) {
            //Route (center screen)
            super.dispatchEvent(5, null);
            return;
        }

        if (command == UiScreen.hideMenuCommand) {
            //Hide
            super.dispatchEvent(6, null);
            return;
        }

        if (command == UiScreen.shutdownCommand) {
            //Exit
            super.dispatchEvent(17, null);
            return;
        }

        // Lock, unlock, settings and reference-angle requests are ignored while the model is held.
        if (command == UiScreen.lockCommand
                && !model.isSuppressed()) {
            //Lock
            super.dispatchEvent(0, null);
            return;
        }

        if (command == UiScreen.unlockCommand
                && !model.isSuppressed()) {
            //Unlock
            super.dispatchEvent(1, null);
            return;
        }

        // Every tool switch clears the hold before dispatching, so a
        // hold never carries over to the new tool and handlers see the updated model.
        if (command == UiScreen.horizontalToolCommand) {
            //Horizontal and virtual horizon tool
            model.setHeld(false);
            super.dispatchEvent(2, null);
            return;
        }

        if (command == UiScreen.verticalToolCommand) {
            //Vertical and reference angle tool
            model.setHeld(false);
            super.dispatchEvent(3, null);
            return;
        }

        if (command == UiScreen.surfaceToolCommand) {
            //Surface angle and multi tool
            model.setHeld(false);
            super.dispatchEvent(4, null);
            return;
        }

        if (command == UiScreen.fortyFiveToolCommand) {
            //45 tool
            model.setHeld(false);
            super.dispatchEvent(7, null);
            return;
        }

        if (command == UiScreen.virtualHorizonCommand) {
            //47 tool
            model.setHeld(false);
            super.dispatchEvent(8, null);
            return;
        }

        if (command == UiScreen.allLevelToolCommand) {
            //All four
            model.setHeld(false);
            super.dispatchEvent(9, null);
            return;
        }

        // Hold and unhold are dispatched whatever the current held state.
        if (command == UiScreen.holdCommand) {
            //Hold
            super.dispatchEvent(10, null);
            return;
        }

        if (command == UiScreen.unholdCommand) {
            //Unhold
            super.dispatchEvent(11, null);
            return;
        }

        if (command == UiScreen.showSettingsCommand
                && !model.isSuppressed()) {
            //Settings
            super.dispatchEvent(14, null);
            return;
        }

        if (command == UiScreen.showHelpCommand) {
            //Help
            super.dispatchEvent(20, null);
            return;
        }

        if (command == UiScreen.referenceAngleCommand
                && !model.isSuppressed()) {
            //References
            super.dispatchEvent(15, null);
            return;
        }

    }

    public final void update() {
        fillData();
    }

    /**
     * Sorts data from the model into the canvas. Relative to what type of canvas is
     * used.
     */
    public abstract void fillData();

}

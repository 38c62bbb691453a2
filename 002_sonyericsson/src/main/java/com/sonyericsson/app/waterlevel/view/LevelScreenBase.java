/*
 * Common base for the live level screens. The constructor allocates a 13-slot data array, gets the
 * subclass's widget from createScreen and listens for its commands. setDispatcher must then supply
 * the WaterLevelModel, because process, commandAction and onChanged all read it. process pushes
 * pause, lock and saved settings to the widget and shows it once the startup gate is ready. Each
 * model change calls the subclass's fillData unless the model is locked, and each command becomes
 * a numbered event.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.events.ChangeListener;
import com.sonyericsson.app.events.EventDispatcher;
import com.sonyericsson.app.views.Module;
import com.sonyericsson.app.waterlevel.model.WaterLevelModel;
import com.sonyericsson.app.waterlevel.view.startup.StartupGate;
import com.sonyericsson.app.waterlevel.view.factory.LevelWidget;
import com.sonyericsson.app.waterlevel.view.factory.ScreenWidget;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Base class for level screens.
 */
public abstract class LevelScreenBase extends Module implements ChangeListener,CommandListener {
    protected WaterLevelModel model;
    protected LevelWidget screen;
    protected int[] data;
    
    /**
     * Constructs a data array and creates a screen, and registers this module as a command listener.
     */
    public LevelScreenBase() {
        super(false);
        data = new int[13];
        // createScreen is called from this constructor, before the subclass constructor body runs,
        // so implementations must not rely on fields the subclass sets there.
        screen=createScreen();
        screen.setCommandListener(this);
    }

    /**
     * Creates and returns a screen.
     */
    public abstract LevelWidget createScreen();
    
    public final void process() {
        screen.setLock(model.isPaused());
        screen.setHold(model.isLocked());
        screen.onShow(model.loadSettings());
        // wait until the startup gate is ready before showing the screen
        if(!StartupGate.ready) {
            StartupGate.requested = true;
            while(!StartupGate.ready) {
                System.out.println("wait...");
            }
        }
        Display.getDisplay(midlet).setCurrent((Displayable)screen);
    }

    public final void setDispatcher(EventDispatcher dispatcher) {
        super.setDispatcher(dispatcher);
        this.model=(WaterLevelModel)dispatcher;
    }

    /**
     * Each command maps to one event id. Calibrate, reference, lock and unlock are dropped while
     * the model is locked.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(command==ScreenWidget.TOOLS_COMMAND) {
            fireEvent(5, null);
        } else if(command==ScreenWidget.HELP_COMMAND) {
            fireEvent(6, null);
        } else if(command==ScreenWidget.RESET_COMMAND) {
            fireEvent(17, null);
        } else if(command==ScreenWidget.CALIBRATE_COMMAND && (!model.isLocked()) ) {
            fireEvent(0, null);
        } else if(command==ScreenWidget.REFERENCE_COMMAND && (!model.isLocked()) ) {
            fireEvent(1, null);
        } else if(command==ScreenWidget.SURFACE_COMMAND) {
            fireEvent(10, null);
        } else if(command==ScreenWidget.ORIENTATION_COMMAND) {
            fireEvent(11, null);
        } else if(command==ScreenWidget.LOCK_COMMAND && (!model.isLocked()) ) {
            fireEvent(14, null);
        } else if(command==ScreenWidget.MENU_COMMAND) {
            fireEvent(20, null);
        } else if(command==ScreenWidget.UNLOCK_COMMAND && (!model.isLocked()) ) {
            fireEvent(15, null);
        }
    }

    abstract void fillData();

    /**
     * While the model is locked, fillData is skipped and the widget keeps its last data.
     */
    public final void onChanged() {
        if(!model.isLocked()) {
            fillData();
        }
    }
}

/*
 * Common base for tool screens. The constructor marks the module finished, creates the subclass's
 * widget through createScreen and listens for its commands. setDispatcher casts the dispatcher to
 * WaterLevelModel and keeps it for subclasses. process only makes the widget current, and every
 * model change calls the widget's no-argument setData.
 */
package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.events.ChangeListener;
import com.sonyericsson.app.events.EventDispatcher;
import com.sonyericsson.app.views.Module;
import com.sonyericsson.app.waterlevel.model.WaterLevelModel;
import com.sonyericsson.app.waterlevel.view.factory.ScreenWidget;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Base class for the tool canvases
 */
public abstract class ToolScreenBase extends Module implements ChangeListener, CommandListener{
    protected WaterLevelModel model;
    protected ScreenWidget screen;
    
    /**
     * Constructs this screen, sets its finished attribute and creates its widget.
     */
    public ToolScreenBase() {
        super(false);
        finished=true;
        // createScreen runs before the subclass constructor body, so it must not depend on fields
        // set there.
        screen = createScreen();
        screen.setCommandListener(this);
    }

    public abstract ScreenWidget createScreen();
    
    public void process() {
        Display.getDisplay(midlet).setCurrent((Displayable)screen);
    }

    public final void setDispatcher(EventDispatcher dispatcher) {
        super.setDispatcher(dispatcher);
        this.model=(WaterLevelModel)dispatcher;
    }

    /**
     * Does nothing.
     */
    public void commandAction(Command command, Displayable displayable) {
    }

    public final void onChanged() {
        screen.setData();
    }
}

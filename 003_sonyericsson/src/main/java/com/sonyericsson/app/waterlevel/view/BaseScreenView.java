package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.model.WaterLevelModel;
import com.sonyericsson.app.waterlevel.view.factory.UiScreen;
import com.sonyericsson.engine.observer.Observer;
import com.sonyericsson.engine.observer.Subject;
import com.sonyericsson.engine.view.View;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Subclass this view for each screen that uses a custom canvas.
 */
public abstract class BaseScreenView extends View implements
        Observer, CommandListener {

    /**
     * Reference to the canvas used by the screen.
     */
    protected UiScreen canvas;

    /**
     * Reference to the model to fetch data from.
     */
    protected WaterLevelModel model;

    /**
     * Constructor for subclasses.
     */
    public BaseScreenView() {
        // Passing false marks this view as one that does not use the tilt sensor.
        super(false);

        //Holds the created canvas
        canvas = createCanvas();
        // createCanvas runs inside this constructor, before subclass fields are set, so a
        // subclass's canvas already exists by the time its own constructor body runs.
        canvas.setCommandListener(this);
    }

    /**
     * Creates the right canvas relative to the type of screen that is used.
     * 
     * @return the canvas used by the view.
     */
    public abstract UiScreen createCanvas();

    /**
     * Not final: subclasses call super.enter first and then push their state into the canvas.
     */
    public void enter() {
        Display.getDisplay(midlet).setCurrent((Displayable) canvas);
    }

    /**
     * The subject must be a WaterLevelModel or the cast throws ClassCastException.
     */
    public final void onAttach(final Subject model) {
        super.onAttach(model);
        this.model = (WaterLevelModel) model;
    }

    /**
     * By default this does nothing; each subclass maps its own commands to events.
     */
    public void commandAction(final Command command, final Displayable disp) {

    }

    public final void update() {
        fillData();
    }

    /**
     * Fills in the data from the model into the canvas.
     */
    public abstract void fillData();

}

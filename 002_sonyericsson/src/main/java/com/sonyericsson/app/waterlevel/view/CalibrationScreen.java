package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.views.Module;
import com.sonyericsson.app.waterlevel.model.WaterLevelModel;
import com.sonyericsson.app.waterlevel.view.startup.StartupGate;

import javax.microedition.lcdui.Display;

/**
 * Screen that shows the startup gate and starts the model's updates.
 */
public class CalibrationScreen extends Module {
    private StartupGate startupGate = new StartupGate();

    /**
     * Generates a calibration screen.
     */
    public CalibrationScreen() {
        super(false);
        // The gate is given this module as its owner.
        startupGate.setOwner(this);
    }

    public final void process() {
        // Shows the startup gate instead of a level screen.
        Display.getDisplay(midlet).setCurrent(startupGate);
    }

    /**
     * Resetting this module starts the model's updates. The dispatcher must be a WaterLevelModel.
     */
    public final void reset() {
        ((WaterLevelModel)dispatcher).startUpdates();
    }
}

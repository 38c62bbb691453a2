package com.sonyericsson.app.waterlevel.controller;

import com.sonyericsson.app.waterlevel.locator.ServiceLocator;
import com.sonyericsson.app.waterlevel.midlet.WaterLevelMIDlet;
import com.sonyericsson.app.waterlevel.model.WaterLevelModel;
import com.sonyericsson.app.waterlevel.sensor.AccelerometerSensor;
import com.sonyericsson.app.waterlevel.view.c;
import com.sonyericsson.app.waterlevel.view.factory.ScreenFactory;
import com.sonyericsson.app.waterlevel.view.factory.b;
import com.sonyericsson.presenter.Presenter;
import com.sonyericsson.app.views.Module;

import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

/**
 * The controller keeps track of current mode, initiates new modes based on user
 * actions, and updates the model with new values.
 * 
 */
public class WaterLevelController extends Presenter {
    /**
     * Locked state saved while a dialog view is shown.
     */
    private boolean restoreFlag = true;

    /**
     * Paused state saved while a dialog view is shown.
     */
    private boolean restoreLock = false;

    /**
     * Keeps track of last view when locking for saved view.
     */
    private Module currentView;

    /**
     * View class for the readout screen.
     */
    private static Class sensorViewClass;

    /**
     * View class for the settings screen.
     */
    private static Class settingsViewClass;

    /**
     * View class for the about screen.
     */
    private static Class aboutViewClass;

    /**
     * View class for the reference angle screen.
     */
    private static Class graphViewClass;

    /**
     * View class shown when a sensor is available at start.
     */
    private static Class sensorMainViewClass;

    /**
     * View class shown when no usable sensor is available at start.
     */
    private static Class noSensorViewClass;

    /**
     * View class for mode 8.
     */
    private static Class menuViewClass;

    /**
     * View class for mode 16.
     */
    private static Class calibrationViewClass;

    /**
     * View class for mode 32.
     */
    private static Class angleViewClass;

    /**
     * View class for mode 64.
     */
    private static Class levelViewClass;

    /**
     * View class for mode 256.
     */
    private static Class helpViewClass;

    /**
     * View class for mode 128.
     */
    private static Class exitViewClass;

    /**
     * Handle actions coming from the screen or model.
     * 
     * @param action
     *            The type of action performed
     * @param data
     *            The action data included, such as references and settings
     */
    public final void handleAction(final int action, final Hashtable data) {
        // The presenter's sink must be a WaterLevelModel, or this cast throws.
        WaterLevelModel model = (WaterLevelModel) sink;

        // Codes that match no branch are ignored, and action 14 is ignored while the model is
        // locked.
        if (action == 1) {
            // Resume refreshes
            model.setPaused(false);
        } else if (action == 0) {
            // Pause refreshes
            model.setPaused(true);
        } else if (action == 5) {
            // Display readout view
            currentView = currentScreen;
            model.setRefreshing(true);
            // Each view class is loaded on first use and kept in a static field; a missing class
            // throws NoClassDefFoundError.
            show(sensorViewClass == null ? sensorViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.b") : sensorViewClass);
        } else if (action == 6) {
            // Restore to last view after readout
            model.setRefreshing(false);
            // currentView must have been set by an earlier action, or this throws
            // NullPointerException.
            show(currentView.getClass());
        } else if (action == 17) {
            exit();
        } else if (action == 2) {
            // Leave readout and switch mode
            model.setRefreshing(false);
            // setRefreshing(false) restores the lock saved when refreshing began, but setMode then
            // clears it, so the new mode always starts unlocked.
            model.setMode(8);
        } else if (action == 3) {
            model.setRefreshing(false);
            model.setMode(16);
        } else if (action == 4) {
            model.setRefreshing(false);
            model.setMode(32);
        } else if (action == 7) {
            model.setRefreshing(false);
            model.setMode(64);
        } else if (action == 8) {
            model.setRefreshing(false);
            model.setMode(256);
        } else if (action == 9) {
            model.setRefreshing(false);
            model.setMode(128);
        } else if (action == 10) {
            // Lock the current mode
            model.setLocked(true);
        } else if (action == 11) {
            // Unlock the current mode
            model.setLocked(false);
        } else if (action == 14
                && !model.isLocked()) {
            // Open settings view
            currentView = currentScreen;
            // restoreFlag keeps the lock state and restoreLock the paused state. The model is then
            // locked so the update thread cannot switch modes while this view is shown.
            restoreFlag = model.isLocked();
            restoreLock = model.isPaused();
            model.setLocked(true);
            show(settingsViewClass == null ? settingsViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.h") : settingsViewClass);
        } else if (action == 20) {
            // Open about view
            currentView = currentScreen;
            restoreFlag = model.isLocked();
            restoreLock = model.isPaused();
            model.setLocked(true);

            show(aboutViewClass == null ? aboutViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.a") : aboutViewClass);
        } else if (action == 15) {
            // Open graph view, or reset existing calibration
            if (model.hasPending()) {
                // When the current mode's calculator holds calibration, action 15 clears it
                // instead of opening the graph view.
                model.applyPending();
            } else {
                currentView = currentScreen;
                restoreFlag = model.isLocked();
                restoreLock = model.isPaused();
                model.setLocked(true);
                show(graphViewClass == null ? graphViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.g") : graphViewClass);
            }
        } else if (action == 12) {
            try {
                // On a save failure the settings view stays open and the states stay as they are.
                model.saveSettings(data);
            } catch (RecordStoreException e) {
                e.printStackTrace();
                return;
            }

            // Actions 12, 13, 21, 18 and 19 close a view opened by 14, 20 or 15, restoring the
            // paused and lock states saved then and showing the view that was current then.
            model.setPaused(restoreLock);
            model.setLocked(restoreFlag);
            show(currentView.getClass());
        } else if (action == 13) {
            model.setPaused(restoreLock);
            model.setLocked(restoreFlag);
            show(currentView.getClass());
        } else if (action == 21) {
            model.setPaused(restoreLock);
            model.setLocked(restoreFlag);
            show(currentView.getClass());
        } else if (action == 18) {
            model.setPaused(restoreLock);
            model.setLocked(restoreFlag);
            show(currentView.getClass());
            // The calibration of whatever mode the model is in after the view switch is cleared.
            model.applyPending();
        } else if (action == 19) {
            model.setPaused(restoreLock);
            model.setLocked(restoreFlag);
            // The new calibration is stored before returning to the saved view.
            apply(data, model);
            show(currentView.getClass());
        }
    }

    /**
     * Apply graph modifications to filters.
     * 
     * @param data
     *            The reference angle data.
     * @param model
     *            The water level model.
     */
    private void apply(final Hashtable data, final WaterLevelModel model) {
        // Views of class c need both keys and set two values; other views need only
        // REFERENCE_ANGLE. A missing key throws NullPointerException, and a non-Integer value
        // throws ClassCastException.
        if (currentView instanceof c) {
            int y = ((Integer) data.get("REFERENCE_ANGLE_SURFACE"))
                    .intValue();
            int x = ((Integer) data.get("REFERENCE_ANGLE"))
                    .intValue();
            // REFERENCE_ANGLE_SURFACE becomes the primary value and REFERENCE_ANGLE the auxiliary
            // one.
            model.setFilterValues(y, x);
        } else {
            int x = ((Integer) data.get("REFERENCE_ANGLE"))
                    .intValue();
            // This has an effect only in modes 8 and 16.
            model.setFilterMode(x);
        }
    }

    /**
     * Start the angle calculations.
     */
    public final void start() {
        super.start();

        AccelerometerSensor sensor;

        ServiceLocator.getInstance();
        sensor = ServiceLocator.getAccelerometer();
        ScreenFactory canvasFactory;

        ServiceLocator.getInstance();
        canvasFactory = ServiceLocator.getCanvasFactory();

        /** Initiate the fullscreen canvas */
        FullScreenCanvas fullScreenCanvas = new FullScreenCanvas(this,
                false);
        fullScreenCanvas.setFullScreenMode(true);

        // The factory kind must match the Capuchin setting of the descriptor
        if (sensor == null || canvasFactory == null
                || !(!WaterLevelMIDlet.isCapuchinSupported() && canvasFactory instanceof b
                        || WaterLevelMIDlet.isCapuchinSupported() && !(canvasFactory instanceof b))) {
            // The no-sensor view is shown if the sensor or factory is missing. It is also shown if
            // Capuchin is enabled and the factory is a b, or disabled and it is not.
            show(noSensorViewClass == null ? noSensorViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.j") : noSensorViewClass);
        } else {
            WaterLevelModel model = (WaterLevelModel) sink;
            // Stays paused until the controller is set, so the update thread switches no mode
            // during start-up.
            model.setPaused(true);

            /** Start listening to the sensor */
            sensor.setModel(model);

            show(sensorMainViewClass == null ? sensorMainViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.d") : sensorMainViewClass);

            model.setController(this);
            // Mode switching by the update thread can begin only from here on.
            model.setPaused(false);
        }
    }

    /**
     * Select a view based on the mode.
     * 
     * @param mode
     *            The mode to display on screen.
     */
    public final void showViewForKey(final int mode) {
        // Modes are single bits from 8 to 256; any other value leaves the view unchanged.
        if (mode == 8) {
			show(menuViewClass == null ? menuViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.k") : menuViewClass);
        } else if (mode == 16) {
            show(calibrationViewClass == null ? calibrationViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.f") : calibrationViewClass);
        } else if (mode == 32) {
            show(angleViewClass == null ? angleViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.c") : angleViewClass);
        } else if (mode == 64) {
            show(levelViewClass == null ? levelViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.n") : levelViewClass);
        } else if (mode == 256) {
            show(helpViewClass == null ? helpViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.l") : helpViewClass);
        } else if (mode == 128) {
            show(exitViewClass == null ? exitViewClass = loadViewClass("com.sonyericsson.app.waterlevel.view.e") : exitViewClass);
        }

    }

    /**
     * Load a view class with given name.
     * 
     * @param name
     *            Fully qualified view name.
     * @return The given class.
     */
    private static Class loadViewClass(String name) {
        // Rethrown as an Error so it can be called inside expressions; a missing class aborts the
        // caller.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

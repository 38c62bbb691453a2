package com.sonyericsson.app.waterlevel.model;

/**
 * Model update thread periodically derives the orientation flags from the
 * model's tilt values and switches the model's mode accordingly.
 * 
 * @see WaterLevelModel
 */
public final class ModelUpdateThread extends Thread {
    /**
     * Wrapped model.
     */
    private final WaterLevelModel model;

    /**
     * Constructs an update thread for a given model.
     * 
     * @param model
     *            The model to update values for
     */
    public ModelUpdateThread(WaterLevelModel model) {
        this.model = model;
    }

    /**
     * The mode changes only if it differs and the controller is set, and only while not paused,
     * refreshing or locked.
     */
    private void updateMode(int newMode) {
        // This should only be enabled if we have a valid controller,
        // are not paused, refreshing or locked
        if (newMode != WaterLevelModel.modeOf(model)
                && WaterLevelModel.controllerOf(model) != null) {
            if (!WaterLevelModel.pausedOf(model)
                    && !WaterLevelModel.refreshingOf(model)) {
                if (!WaterLevelModel.lockedOf(model)) {
                    model.setMode(newMode);
                }
            }
        }
    }

    /**
     * Runs the thread.
     */
    public final void run() {
        // The loop polls every 500 ms and ends when the thread is interrupted.
        while (true) {
            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            // When z outweighs x and y together, flags become 32 and the 64 check below is
            // skipped.
            if (Math.abs(WaterLevelModel.tiltZOf(model)) > Math.abs(WaterLevelModel.tiltXOf(model))
                    + Math.abs(WaterLevelModel.tiltYOf(model))) {
                WaterLevelModel.setFlags(model, 32);
                updateMode(WaterLevelModel.flagsOf(model));
                continue;
            } else {

                // Above 55 degrees gives 16 and at most 35 gives 8. In between the current mode is
                // kept, or 16 if none is set yet. Example: |y| = |x| gives 45 and keeps the mode.
                if (WaterLevelModel.ceilAngleOf(model) > 55.0) {
                    WaterLevelModel.setFlags(model, 16);
                } else if (WaterLevelModel.ceilAngleOf(model) <= 35.0) {
                    WaterLevelModel.setFlags(model, 8);
                } else {
                    if (WaterLevelModel.modeOf(model) == -1) {
                        WaterLevelModel.setFlags(model, 16);
                    } else {
                        WaterLevelModel.setFlags(model, WaterLevelModel.modeOf(model));
                    }
                }

            }
            // The mode switch uses the flags before bit 64 is added.
            updateMode(WaterLevelModel.flagsOf(model));
            double angle = WaterLevelModel.angleOf(model);

            // Bit 64 is set in mode 64, or when the angle lies in 90..180 or -90..0. It lasts only
            // until flags are overwritten on the next pass.
            if (WaterLevelModel.modeOf(model) == 64
                    || (angle >= 90.0 && angle <= 180.0)
                    || (angle >= -90.0 && angle <= 0.0)) {
                WaterLevelModel.addFlag(model, 64);
            }

        }
    }
}

/*
 * Polls the model every 500 ms on its own endless thread and picks the level screen, reading state
 * through WaterLevelModel's static peek accessors; it acts only when a controller is attached and
 * the model is not locked, held or suppressed. Interrupts are printed and the loop continues.
 */
package com.sonyericsson.app.waterlevel.model;

public final class ModelUpdater implements Runnable {
    private final WaterLevelModel model;

    public ModelUpdater(WaterLevelModel model) {
        this.model = model;
    }

    public final void run() {
        while(true) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (WaterLevelModel.peekController(this.model) != null && !WaterLevelModel.peekLocked(this.model) && !WaterLevelModel.peekHeld(this.model) && !WaterLevelModel.peekSuppressed(this.model)) {
                if (Math.abs(WaterLevelModel.peekTiltZ(this.model)) > Math.abs(WaterLevelModel.peekTiltX(this.model)) + Math.abs(WaterLevelModel.peekTiltY(this.model))) {
                    this.model.setLevel(2);
                } else if (WaterLevelModel.peekTiltDegrees(this.model) > (double)55.0F) {
                    this.model.setLevel(1);
                } else if (WaterLevelModel.peekTiltDegrees(this.model) <= (double)35.0F) {
                    this.model.setLevel(0);
                } else if (WaterLevelModel.peekLevel(this.model) == -1) {
                    this.model.setLevel(1);
                }
            }
        }
    }
}

/*
 * Holds the latest accelerometer reading, offset by the MIDlet's per-axis values, and turns it
 * into pitch, roll, two-axis tilt and diagonal angles through the calculators, smoothing each
 * through its own 20-entry history. The level field picks the active measurement: 0 pitch, 1 roll,
 * 2 tilt, 3 diagonal, -1 none yet. The ModelUpdater thread sets the level and setLevel tells the
 * controller which screen to show; the active angle, compared with its stored reference, drives
 * the stillness counter that plays tones. SOUND and MEASUREMENT_TYPE persist in a SettingsStore,
 * where a false MEASUREMENT_TYPE means radians.
 */
package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.util.IntList;
import com.sonyericsson.app.waterlevel.util.MathUtils;
import com.sonyericsson.app.waterlevel.controller.WaterLevelController;
import com.sonyericsson.app.waterlevel.midlet.WaterLevelMIDlet;
import com.sonyericsson.engine.observer.Subject;
import com.sonyericsson.framework.storage.SettingsStore;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStoreException;

public class WaterLevelModel extends Subject {
    private WaterLevelController controller;
    /**
     * Static, so only the first model constructed starts an updater, and that thread keeps polling
     * the first model.
     */
    private static Thread updaterThread;
    private int tiltX;
    private int tiltY;
    private int tiltZ;
    private AngleCalculator pitchCalculator;
    private AngleCalculator rollCalculator;
    private AngleCalculator tiltCalculator;
    private AngleCalculator diagonalCalculator;
    private int level = -1;
    private boolean locked = false;
    private boolean held = false;
    /**
     * While set, setTilt ignores new readings; setLevel clears it on every level change.
     */
    private boolean suppressed = false;
    private boolean soundOn = true;
    private boolean degreeMode = true;
    /**
     * Scratch list reused by each smoothValue call for the distinct values of one history.
     */
    private IntList candidates = new IntList(5);
    private IntList yHistory = new IntList(20);
    private IntList xHistory = new IntList(20);
    private IntList rollHistory = new IntList(20);
    private IntList pitchHistory = new IntList(20);
    private IntList diagonalHistory = new IntList(20);
    private SettingsStore settings;
    /**
     * Readings left before another tone may play; a non-still reading leaves it unchanged.
     */
    private int toneCountdown = 0;
    private int stillCount = 0;
    /**
     * Suppression state saved by setHeld(true) and restored on release.
     */
    private boolean savedSuppressed = false;
    
    public WaterLevelModel() {
        if(updaterThread == null) {
            updaterThread = new Thread(new ModelUpdater(this));
            updaterThread.start();
        }        
        pitchCalculator = new PitchCalculator();
        rollCalculator = new RollCalculator();
        tiltCalculator = new TiltCalculator();
        diagonalCalculator = new DiagonalCalculator();
        try {
            // If opening fails, settings stays null: loadSettings then returns TRUE for both keys
            // and saveSettings throws.
            this.settings = SettingsStore.open("SETTINGS_RMS", true);
            this.loadSettings();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
    
    private void handleAngle(int levelValue) {
        double levelValueInRad;
        // Each call reloads the settings, refreshing soundOn too. With MEASUREMENT_TYPE false the
        // degree difference is converted to radians and rounded by MathUtils.round to one place,
        // so a small nonzero difference can count as still; in degree mode only exactly 0 does.
        if (!((Boolean) this.loadSettings().get("MEASUREMENT_TYPE")).booleanValue()) {
            levelValueInRad = MathUtils.round(Math.toRadians(levelValue), 1);
        } else {
            levelValueInRad = levelValue;
        }
        this.updateStillness(levelValueInRad == (double) 0.0F);
    }

    // counts level readings; with sound on, a tone is played periodically while level
    private void updateStillness(boolean isStill) {
        // A tone plays when the countdown is 0 and resets it to 10, otherwise the countdown drops
        // by one. After 11 consecutive still readings this branch stops running until a non-still
        // reading clears stillCount; with sound off the count still advances.
        if (this.stillCount <= 10 && isStill) {
            ++this.stillCount;
            if (this.soundOn) {
                if (this.toneCountdown == 0) {
                    this.toneCountdown = 10;
                    try {
                        // MMAPI tone lasting 500 ms at volume 100, the top of the 0 to 100 scale.
                        Manager.playTone(100, 500, 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                } else {
                    --this.toneCountdown;
                }
            }
        } else if (!isStill) {
            this.stillCount = 0;
        }

    }

    public final void setController(WaterLevelController controller) {
        this.controller = controller;
    }

    /**
     * values needs at least three entries; each is truncated to int before its offset is added,
     * and observers are notified only once a controller is attached.
     */
    public final void setTilt(double[] values) {
        if (!this.suppressed) {
            this.tiltX = (int)values[0] + WaterLevelMIDlet.getOffsetX();
            this.tiltY = (int)values[1] + WaterLevelMIDlet.getOffsetY();
            this.tiltZ = (int)values[2] + WaterLevelMIDlet.getOffsetZ();
            if (this.controller != null) {
                this.notifyObservers();
            }
        }

    }
    
    public final void saveSettings(Hashtable table) throws RecordStoreException {
        if (this.settings == null)
            throw new RecordStoreException("Settings store is not open");
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object value;
            // Only Boolean values are written; other types are skipped without error. The reload
            // afterwards makes soundOn and degreeMode follow the saved values.
            if ((value = table.get(key)) instanceof Boolean) {
                this.settings.putBoolean(key, (Boolean) value);
            }
        }
        this.settings.save();
        this.loadSettings();
    }

    public final Hashtable loadSettings() {
        Hashtable table = new Hashtable();
        Boolean sound = this.settings == null ? Boolean.TRUE : this.settings.getBoolean("SOUND");
        Boolean measurementType = this.settings == null ? Boolean.TRUE : this.settings.getBoolean("MEASUREMENT_TYPE");
        // If either key is missing, both are reset to TRUE and written back, so a store holding
        // only SOUND = false ends with SOUND = true.
        if (sound == null || measurementType == null) {
            sound = Boolean.TRUE;
            measurementType = Boolean.TRUE;
            this.settings.putBoolean("SOUND", sound);
            this.settings.putBoolean("MEASUREMENT_TYPE", measurementType);
            try {
                this.settings.save();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        table.put("SOUND", sound);
        table.put("MEASUREMENT_TYPE", measurementType);
        this.soundOn = sound.booleanValue();
        this.degreeMode = measurementType.booleanValue();
        return table;
    }

    public final boolean isSoundOn() {
        return this.soundOn;
    }

    public final boolean isDegreeMode() {
        return this.degreeMode;
    }

    public final int getTiltX() {
        return this.tiltX;
    }

    public final int getTiltY() {
        return this.tiltY;
    }

    public final int getTiltZ() {
        return this.tiltZ;
    }

    public final int[] getStabilizedTilt() {
        int[] angles = this.tiltCalculator.calculate(this.tiltX, this.tiltY, this.tiltZ);
        int[] reference = this.tiltCalculator.getValues();
        // Flat test with a margin of 100, looser than ModelUpdater's |z| > |x| + |y|: x = 300, y =
        // 0, z = 250 passes here (250 > 200) but would not select level 2 there.
        if (Math.abs(this.tiltZ) > Math.abs(this.tiltX) + Math.abs(this.tiltY) - 100) {
            angles[0] = this.smoothValue(angles[0], this.xHistory);
            angles[1] = this.smoothValue(angles[1], this.yHistory);
            // On the tilt screen stillness needs both smoothed angles to equal the reference from
            // setTiltOverride, which is zeros before any override or after reset; in radian mode
            // the comparison is made after rounding.
            if (this.level == 2) {
                int diffX = angles[0] - reference[0];
                int diffY = angles[1] - reference[1];
                double valueX = diffX;
                double valueY = diffY;
                if (!((Boolean) this.loadSettings().get("MEASUREMENT_TYPE")).booleanValue()) {
                    valueX = MathUtils.round(Math.toRadians(diffX), 1);
                    valueY = MathUtils.round(Math.toRadians(diffY), 1);
                }
                this.updateStillness(valueX == 0.0 && valueY == 0.0);
            }
        } else if (this.xHistory.size() != 0 && this.yHistory.size() != 0) {
            angles[0] = this.xHistory.last();
            angles[1] = this.yHistory.last();
        } else {
            angles[0] = 0;
            angles[1] = 0;
        }

        return angles;
    }

    public final int[] getTiltAngles() {
        return this.tiltCalculator.getValues();
    }

    public final int getPitchLevel() {
        int[] angles = this.pitchCalculator.calculate(this.tiltX, this.tiltY, this.tiltZ);
        int result;
        // A new pitch is smoothed only when |tiltX| exceeds 200; smaller readings return the last
        // smoothed value, or 0 with no history. On level 0 the difference from the reference set
        // by setLevelValue feeds the stillness check.
        if (this.tiltX > 200 || this.tiltX < -200) {
            result = this.smoothValue(angles[0], this.pitchHistory);
            if (this.level == 0) {
                this.handleAngle(result - this.pitchCalculator.getValues()[0]);
            }
        } else if (this.pitchHistory.size() == 0) {
            result = 0;
        } else {
            result = this.pitchHistory.last();
        }
        return result;
    }

    public final int getRawPitch() {
    	return this.pitchCalculator.getValues()[0];
    }

    public final int getRollLevel() {
        int[] angles = this.rollCalculator.calculate(this.tiltX, this.tiltY, this.tiltZ);
        int result;
        // Same scheme as pitch, gated on |tiltY| above 200 and active on level 1.
        if (this.tiltY > 200 || this.tiltY < -200) {
            result = this.smoothValue(angles[0], this.rollHistory);
            if (this.level == 1) {
                this.handleAngle(result - this.rollCalculator.getValues()[0]);
            }
        } else if (this.rollHistory.size() == 0) {
            result = 0;
        } else {
            result = this.rollHistory.last();
        }
        return result;
    }
    
    public final int getRawRoll() {
    	return this.rollCalculator.getValues()[0];
    }

    public final int getDiagonalLevel() {
        int[] angles = this.diagonalCalculator.calculate(this.tiltX, this.tiltY, this.tiltZ);
        int result;
        // The complement of ModelUpdater's flat test; on level 3 the smoothed angle itself, with
        // no reference, is checked for stillness.
        if (Math.abs(this.tiltZ) <= Math.abs(this.tiltX) + Math.abs(this.tiltY)) {
            result = this.smoothValue(angles[0], this.diagonalHistory);
            if (this.level == 3) {
                this.handleAngle(result);
            }
        } else if (this.diagonalHistory.size() == 0) {
            result = 0;
        } else {
            result = this.diagonalHistory.last();
        }

        return result;
    }

    // adds the value to the history; if the history holds at most three
    // distinct values, the one closest to zero is returned
    private int smoothValue(int value, IntList history) {
        try {
            // The oldest entry is dropped before adding, so the history never exceeds 20.
            if (history.size() == 20) {
                history.removeAt(0);
            }

            history.add(value);
            this.candidates.clear();

            int i;
            for(i = 0; i < history.size(); ++i) {
                if (!this.candidates.contains(history.get(i))) {
                    this.candidates.add(history.get(i));
                }

                // Scanning stops at a fourth distinct value; the new value is then returned
                // unsmoothed.
                if (this.candidates.size() > 3) {
                    break;
                }
            }

            if (this.candidates.size() <= 3) {
                int best = 0;

                for(i = 0; i < this.candidates.size(); ++i) {
                    // The <= lets a later candidate win ties: history {3, -2, 2} yields candidates
                    // 3, -2, 2 and returns 2.
                    if (Math.abs(this.candidates.get(i)) <= Math.abs(this.candidates.get(best))) {
                        best = i;
                    }
                }

                value = this.candidates.get(best);
            }

            return value;
        } catch (Exception e) {
            return value;
        }
    }

    public final void setLevel(int level) {
        // Repeating the current level does nothing; a change clears suppression and asks the
        // controller to show the screen for the new level. ModelUpdater calls this from its
        // thread.
        if (level != this.level) {
            this.suppressed = false;
            this.level = level;
            if (this.controller != null) {
                this.controller.showScreen(this.level);
            }
        }

    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setHeld(boolean held) {
        this.held = held;
        // Holding forces suppression, so setTilt freezes the reading, and release restores the
        // state saved here.
        if (held) {
            this.savedSuppressed = this.suppressed;
            this.suppressed = true;
        } else {
            this.suppressed = this.savedSuppressed;
        }

    }

    public final void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
    
    public final boolean isSuppressed() {
        return this.suppressed;
    }

    /**
     * Only levels 0 to 2 have a stored reference; 3 and -1 return false.
     */
    public final boolean hasCurrentValue() {
        if (this.level == 0) {
            return this.pitchCalculator.isValid();
        } else if (this.level == 1) {
            return this.rollCalculator.isValid();
        } else if (this.level == 2) {
            return this.tiltCalculator.isValid();
        } else {
            return false;
        }
    }

    public final void resetLevelCalc() {
        if (this.level == 0) {
            this.pitchCalculator.reset();
        } else if (this.level == 1) {
            this.rollCalculator.reset();
        } else if (this.level == 2) {
            this.tiltCalculator.reset();
        }

    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * Only pitch and roll take a single reference; the tilt reference goes through
     * setTiltOverride, and other levels ignore the value.
     */
    public final void setLevelValue(int value) {
        if (this.level == 0) {
            this.pitchCalculator.setFirst(value);
        } else if (this.level == 1) {
            this.rollCalculator.setFirst(value);
        }

    }

    public final void setTiltOverride(int first, int second) {
        this.tiltCalculator.setValues(first, second);
    }

    /**
     * The static peek accessors give ModelUpdater package-level read access to the model's state.
     */
    static WaterLevelController peekController(WaterLevelModel model) {
        return model.controller;
    }

    static boolean peekLocked(WaterLevelModel model) {
        return model.locked;
    }

    static boolean peekHeld(WaterLevelModel model) {
        return model.held;
    }

    static boolean peekSuppressed(WaterLevelModel model) {
        return model.suppressed;
    }

    static int peekTiltZ(WaterLevelModel model) {
        return model.tiltZ;
    }

    static int peekTiltX(WaterLevelModel model) {
        return model.tiltX;
    }

    static int peekTiltY(WaterLevelModel model) {
        return model.tiltY;
    }

    /**
     * Angle of |y| against |x| in degrees, rounded up to a whole number, which ModelUpdater
     * compares with its 35 and 55 thresholds.
     */
    static double peekTiltDegrees(WaterLevelModel model) {
        return Math.ceil(Math.toDegrees(MathUtils.atan2((double)Math.abs(model.tiltY), (double)Math.abs(model.tiltX))));
    }

    static int peekLevel(WaterLevelModel model) {
        return model.level;
    }
}

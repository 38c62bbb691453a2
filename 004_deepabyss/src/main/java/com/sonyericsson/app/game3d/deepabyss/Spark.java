package com.sonyericsson.app.game3d.deepabyss;

public class Spark {
    public float[] offset = new float[3];
    public static final int KIND_FIRST = 0;
    public static final int KIND_SECOND = 1;
    public static final int KIND_THIRD = 2;
    public int state = 0;
    public int colorIndex;
    public boolean active;
    public int lifetime;
    public boolean visible = false;
    public float speedLimit = 150.0F;
    public static final float POWER_STEP = 40.0F;
    public float power;
    public static final int POWER_MAX = 96;
    public int scaledPower;
    public int scaledPowerSq;
    public int scaledHalf;
    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;

    /**
     * Each unit of amount adds POWER_STEP (40). No power is added once the cap of 96 is reached.
     */
    public void addPower(float amount) {
        if (power < 96.0F) {
            setPower(power + amount * 40.0F);
        }
    }

    /**
     * Clamped above at 96 only. At 96, scaledHalf = 86, scaledPower = 172 and scaledPowerSq =
     * 29584.
     */
    public void setPower(float newPower) {
        power = newPower;
        power = Math.min(power, 96.0F);
        scaledHalf = (int) (power * 0.9);
        scaledPower = (int) (power * 1.8);
        scaledPowerSq = scaledPower * scaledPower;
    }
}

package com.sonyericsson.app.game3d.deepabyss;

public class Spark {
    public float[] offset = new float[3];
    public static final int KIND_ASCENDING = 0;
    public static final int KIND_STOPPING = 1;
    public static final int KIND_DESCENDING = 2;
    public int maxHeight = 0;
    public int type;
    public boolean drifts;
    public int emitterIndex;
    public boolean visible = false;
    public float speed = 150.0F;
    public static final float POWER_STEP = 40.0F;
    public float size;
    public static final int POWER_MAX = 96;
    public int radius;
    public int grabRadiusSq;
    public int height;
    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;

    /**
     * Each unit of amount adds POWER_STEP (40). No size is added once the cap of 96 is reached.
     */
    public void grow(float amount) {
        if (size < 96.0F) {
            setSize(size + amount * 40.0F);
        }
    }

    /**
     * Clamped above at 96 only. At 96, height = 86, radius = 172 and grabRadiusSq =
     * 29584.
     */
    public void setSize(float newPower) {
        size = newPower;
        size = Math.min(size, 96.0F);
        height = (int) (size * 0.9);
        radius = (int) (size * 1.8);
        grabRadiusSq = radius * radius;
    }
}

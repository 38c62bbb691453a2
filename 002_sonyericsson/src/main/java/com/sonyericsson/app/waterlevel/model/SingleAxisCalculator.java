package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.util.MathUtil;

/**
 * Single axis calculator.
 * 
 */
final class SingleAxisCalculator extends AxisCalculator {

    /**
     * Default constructor.
     */
    public SingleAxisCalculator() {
        super(1);
    }

    /**
     * Calculates the signed angle of the x axis against the y axis.
     * 
     * @param x
     *            The x axis value.
     * @param y
     *            The y axis value.
     * @param z
     *            The z axis value (not used).
     * @return The calculated angle in degrees.
     */
    public final int[] calculate(int x, int y, int z) {
        // z is ignored. Example: x = 500, y = -500 gives a = 45 and result -45; a zero axis gives
        // 0.
        int tx = Math.abs(x);
        int ty = Math.abs(y);
        if (tx == 0) {
            tx = 1;
        }
        if (ty == 0) {
            ty = 1;
        }

        double a = Math.toDegrees(MathUtil.atan2(tx, ty));
        results[0] = (int) ((x / tx) * (y / ty) * a);
        return results;
    }
}

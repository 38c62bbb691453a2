package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.util.MathUtil;

/**
 * Dual axis calculator.
 * 
 */
final class DualAxisCalculator extends AxisCalculator {

    /**
     * Default constructor.
     */
    public DualAxisCalculator() {
        super(2);
    }

    /**
     * Calculates the signed angles of the x and y axes against the z axis.
     * 
     * @param x
     *            The x axis value.
     * @param y
     *            The y axis value.
     * @param z
     *            The z axis value.
     * @return The calculated angles in degrees.
     */
    public final int[] calculate(int x, int y, int z) {
        // A zero axis is replaced by 1 so the sign divisions are defined; x / tx is then -1, 0 or
        // 1. Example: x = -300, z = 600 gives a of about 26.57 and result -26.
        int tx = Math.abs(x);
        int tz = Math.abs(z);
        if (tx == 0) {
            tx = 1;
        }
        if (tz == 0) {
            tz = 1;
        }

        double a = Math.toDegrees(MathUtil.atan2(tx, tz));
        results[0] = (int) ((x / tx) * (z / tz) * a);

        int ty = Math.abs(y);
        // Recomputed for the y axis with the same zero guard.
        tz = Math.abs(z);
        if (ty == 0) {
            ty = 1;
        }
        if (tz == 0) {
            tz = 1;
        }

        a = Math.toDegrees(MathUtil.atan2(ty, tz));
        // The y angle is negated; a zero y or z gives 0.
        results[1] = -(int) ((y / ty) * (z / tz) * a);
        return results;
    }
}

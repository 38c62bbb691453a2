package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.util.MathUtil;

/**
 * Calculate angle 45 degrees from one axis.
 */
final class FortyFiveModel extends AxisCalculator {

    /**
     * Generates a new FortyFiveModel.
     */
    public FortyFiveModel() {
    super(1);
    }

    /**
     * Calculate angle 45 degrees from one axis.
     * @param x x coordinate value
     * @param y y coordinate value
     * @param z z coordinate value
     * @return an array where element 0 is this angle
     */
    public final int[] calculate(int x, int y, int z) {
    double a;

    // Only magnitudes are used, so the result is the same whatever the signs of x and y.
    x = Math.abs(x);
    y = Math.abs(y);
    // Subtracting 45 makes the reading relative to the 45 degree line rather than to the x axis.
    a = Math.toDegrees(MathUtil.atan2(y, x)) - 45;
    // The cast truncates toward zero, so -0.7 becomes 0.
    results[0] = (int) a;

    return results;
    }

    public final void setValue(int value) { }
    public final void setValues(int value1, int value2) { }
    public final void reset() { }
    public final int[] getValues() { return null; }
    public final boolean isEnabled() { return false; }
}

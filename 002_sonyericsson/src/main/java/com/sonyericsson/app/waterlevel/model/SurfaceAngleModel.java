package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.util.MathUtil;

/**
 * Calculate angle of a sloped surface
 */
final class SurfaceAngleModel extends AxisCalculator {

    /**
     * Generates a new SurfaceAngleModel.
     */
    public SurfaceAngleModel() {
    super(1);
    }

    /**
     * Calculate angle of a sloped surface.
     * @param x x coordinate value
     * @param y y coordinate value
     * @param z z coordinate value
     * @return an array where element 0 is the angle of a sloped surface
     */
    public final int[] calculate(int x, int y, int z) {
    double a;

    int absX = Math.abs(x);
    // A zero magnitude is replaced by 1 so that the divisions below never divide by zero.
    if(absX == 0) {
        absX = 1;
    }
    int absY = Math.abs(y);
    if(absY == 0) {
        absY = 1;
    }

    // The angle comes from magnitudes. The sign is applied next from x/absX and y/absY, each -1, 0
    // or 1, so a zero axis gives 0.
    a = Math.toDegrees(MathUtil.atan2(absY, absX));
    // the signs of x and y give the direction of the angle
    a = -(int) (x / absX * y / absY * a);
    results[0] = (int) a;

    return results;
    }
}

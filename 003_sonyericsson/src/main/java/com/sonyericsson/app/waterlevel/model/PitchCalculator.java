/*
 * Negated angle of |y| against |x|, signed by x and y: x = y = 100 gives about -45. A zero axis is
 * divided by 1, so it yields 0 without dividing by zero.
 */
package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.util.MathUtils;

final class PitchCalculator extends AngleCalculator {
    public PitchCalculator() {
        super(1);
    }
    
    public final int[] calculate(int x, int y, int z) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        absX = (absX == 0) ? 1 : absX;
        absY = (absY == 0) ? 1 : absY;
        this.output[0] = -(int)(x / absX * y / absY * Math.toDegrees( MathUtils.atan2((double)absY, (double)absX)));
        return this.output;
    }
}

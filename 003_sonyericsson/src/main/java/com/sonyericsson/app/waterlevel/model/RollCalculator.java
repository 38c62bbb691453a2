/*
 * Returns the angle of |x| against |y|, positive when x and y share a sign: x = 100, y = -100
 * gives about -45. A zero axis is divided by 1, so it yields 0; the cast truncates toward zero.
 */
package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.util.MathUtils;

final class RollCalculator extends AngleCalculator {
    public RollCalculator() {
        super(1);
    }
    
    public final int[] calculate(int x, int y, int z) {
    	int absX = Math.abs(x);
      	int absY = Math.abs(y);
      	absX = (absX == 0) ? 1 : absX;
      	absY = (absY == 0) ? 1 : absY;
    	// the sign factors restore the quadrant lost by the absolute values
    	this.output[0] = (int)(x / absX * y / absY * Math.toDegrees( MathUtils.atan2((double)absX, (double)absY)));
        return this.output;
    }
}

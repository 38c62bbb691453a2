/*
 * Reports the angle of |y| against |x| minus 45 degrees, so equal x and y give about 0 and y of 0
 * gives about -45; the reference methods are overridden as no-ops, with getValues returning null
 * and isValid false.
 */
package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.util.MathUtils;

final class DiagonalCalculator extends AngleCalculator {
	public DiagonalCalculator() {
		super(1);
	}

    public final int[] calculate(int x, int y, int z) {
        this.output[0] = (int)(Math.toDegrees( MathUtils.atan2((double)Math.abs(y),(double)Math.abs(x)))-45D);
        return this.output;
    }

	public final void setFirst(int first) {
	}

	public final void setValues(int first, int second) {
	}

	public final void reset() {
	}

	public final int[] getValues() {
		return null;
	}

	public final boolean isValid() {
		return false;
	}
}

/*
 * Fills two angles against z: output[0] is |x| against |z| signed by x and z, output[1] the
 * negated |y| against |z| signed by y and z, so x = y = z = 100 gives about 45 and -45. Size 2
 * lets setValues keep both reference angles, which WaterLevelModel.setTiltOverride uses.
 */
package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.util.MathUtils;

final class TiltCalculator extends AngleCalculator {
    public TiltCalculator() {
        super(2);
    }
    
    public final int[] calculate(int x, int y, int z) {
    	int absX = Math.abs(x);
        int absZ = Math.abs(z);
        absX = (absX == 0) ? 1 : absX;
        absZ = (absZ == 0) ? 1 : absZ;
    	this.output[0] = (int)(x / absX * z / absZ
                * Math.toDegrees( MathUtils.atan2((double)absX, (double)absZ)));
        
        int absY = Math.abs(y);
        absZ = Math.abs(z);
        absY = (absY == 0) ? 1 : absY;
        absZ = (absZ == 0) ? 1 : absZ;
        this.output[1] = -(int)(y / absY * z / absZ
                * Math.toDegrees(MathUtils.atan2((double)absY, (double)absZ)));
            
        return this.output;
    }
}

/*
 * Checks the first value each angle calculator returns for four readings that differ only in the
 * signs of x and y, then both values of one tilt reading.
 */
package com.sonyericsson.app.waterlevel.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The angle each tool shows from a reading (milli-g), in every quarter the phone can be turned to. */
public class AngleTest {

    @Test
    public void anglesKeepTheirSignInEveryQuarter() {
        // With x at ±985, y at ±174 and z at 0, pitch and roll change sign with the quarter, while
        // the diagonal stays -34 in all four.
        int[][] readings = { { 985, 174, 0 }, { 985, -174, 0 }, { -985, 174, 0 }, { -985, -174, 0 } };
        int[] pitch = { -10, 10, 10, -10 };
        int[] roll = { 79, -79, -79, 79 };
        for (int i = 0; i < readings.length; i++) {
            int[] r = readings[i];
            assertEquals(pitch[i], new PitchCalculator().calculate(r[0], r[1], r[2])[0]);
            assertEquals(roll[i], new RollCalculator().calculate(r[0], r[1], r[2])[0]);
            assertEquals(-34, new DiagonalCalculator().calculate(r[0], r[1], r[2])[0]);
        }
        int[] tilt = new TiltCalculator().calculate(100, -100, -1000);
        assertEquals(-5, tilt[0]);
        assertEquals(-5, tilt[1]);
    }
}

/*
 * Base for the angle calculators: values holds a stored reference reading, set by setValues or
 * setFirst and marked valid until reset zeroes it, while output is one reused array that
 * subclasses fill in calculate. getValues returns the live array, and with size 1 the second
 * argument is dropped.
 */
package com.sonyericsson.app.waterlevel.model;

public abstract class AngleCalculator {
    private int[] values;
    private boolean valid;
    protected final int[] output;

    public AngleCalculator(int size) {
        this.values = new int[size];
        this.output = new int[size];
    }

    public void setFirst(int first) {
        this.setValues(first, 0);
    }

    public void setValues(int first, int second) {
        this.valid = true;
        this.values[0] = first;
        if (this.values.length > 1) {
            this.values[1] = second;
        }

    }

    public void reset() {
        this.valid = false;

        for(int i = this.values.length - 1; i >= 0; --i) {
            this.values[i] = 0;
        }

    }

    public boolean isValid() {
        return this.valid;
    }

    public int[] getValues() {
        return this.values;
    }

    public abstract int[] calculate(int x, int y, int z);
}

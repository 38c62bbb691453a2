package com.sonyericsson.app.waterlevel.model;

/**
 * Base class for an axis calculation.
 * 
 */
public abstract class AxisCalculator {
    /**
     * Results of a previous calculation.
     */
    protected final int results[];

    /**
     * True if this calculator has calibration data.
     */
    private boolean enabled;

    /**
     * Calibration values, used as reference points.
     */
    private int values[];

    /**
     * Creates a new axis calculator with a given number of values.
     * 
     * @param valueCount
     *            The number of values to calculate from
     */
    public AxisCalculator(int valueCount) {
        // valueCount must be at least 1, since setValues always writes values[0].
        values = new int[valueCount];
        results = new int[valueCount];
    }

    /**
     * Get the last calculated result.
     * 
     * @return Array of calculated values.
     */
    public final int[] getResults() {
        // Returns the live array, which the next calculate call overwrites.
        return results;
    }

    /**
     * Set calibration data.
     * 
     * @param basis
     *            Calibration value.
     */
    public void setValue(int basis) {
        // Stores 0 as the auxiliary value when there is a second slot.
        setValues(basis, 0);
    }

    /**
     * Sets calibration values for this calculator.
     * 
     * @param basis
     *            Primary calibration value.
     * @param auxBasis
     *            Auxiliary calibration value (for models requiring two).
     */
    public void setValues(int basis, int auxBasis) {
        // Any call enables calibration, even with all-zero values.
        enabled = true;
        values[0] = basis;
        // Single-value calculators ignore auxBasis.
        if (values.length > 1) {
            values[1] = auxBasis;
        }
    }

    /**
     * Reset calibration.
     */
    public void reset() {
        // Both the flag and every value are cleared.
        enabled = false;
        for (int i = values.length - 1; i >= 0; i--) {
            values[i] = 0;
        }
    }

    /**
     * Returns true if this calculator has calibration values.
     * 
     * @return True if this calculator has calibration values.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the calibration values.
     * 
     * @return Calibration values.
     */
    public int[] getValues() {
        // Returns the live array, not a copy.
        return values;
    }

    /**
     * Perform calculation on current input values.
     * 
     * @param x
     *            X axis.
     * @param y
     *            Y axis.
     * @param z
     *            Z axis.
     * @return Array of calculated values.
     */
    public abstract int[] calculate(int x, int y, int z);
}

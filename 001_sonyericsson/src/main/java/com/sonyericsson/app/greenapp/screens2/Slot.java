package com.sonyericsson.app.greenapp.screens2;

/**
 * A slot of the main menu screen.
 */
final class Slot {
    /** The data stored for the slot. */
    public Object data;
    /** The slot's angle in degrees. */
    public int angle;
    /** The index of the slot. */
    public int index;

    /**
     * Constructor.
     *
     * @param menuScreen The menu screen
     * @param o The slot data
     * @param i The slot index
     */
    public Slot(MainMenuScreen menuScreen, Object o, int i) {
        // The menu screen argument is not stored, and angle stays 0 until set elsewhere.
        data = o;
        index = i;
    }
}

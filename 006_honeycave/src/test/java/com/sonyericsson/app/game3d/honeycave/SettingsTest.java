/*
 * One test walks the settings menu. After each choice it checks both the canvas field and what a
 * separate SaveData reads back: int slots 2, 3 and 10 and string slot 1. It then opens each of the
 * three help pages and returns to the help menu. Because the language switch renames the menu
 * items, the test switches back to English before looking up the help items by their English
 * labels.
 */
package com.sonyericsson.app.game3d.honeycave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import harness.Emulator;
import org.junit.Test;

/** Settings change the game and are stored for the next start; help shows its three pages. */
public class SettingsTest {

    /**
     * Builds a condition for Keys.until that holds while the menu is in the given state.
     */
    static Callable<Boolean> state(final int state) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Keys.menuState() == state;
            }
        };
    }

    @Test
    public void settingsAreAppliedAndStored() throws Exception {
        HoneyCaveCanvas canvas = Keys.start();
        // This SaveData is made before any choice, and the test expects its reads to see values
        // written afterwards.
        SaveData stored = new SaveData(); // what the next start reads
        Keys.choose("Settings");
        Keys.choose("Volume");
        Keys.choose("Low");
        assertEquals(1, canvas.soundLevel);
        assertEquals(1, stored.readInt(2));
        Keys.choose("Vibration");
        Keys.choose("Off");
        assertFalse(canvas.vibrateEnabled);
        assertEquals(0, stored.readInt(3));
        Keys.choose("Orientation");
        Keys.choose("Portrait");
        assertTrue(canvas.rotated);
        assertEquals(1, stored.readInt(10));
        Keys.choose("Language");
        Keys.choose("Deutsch");
        assertEquals("Neues Spiel", canvas.ui.texts[40]);
        assertEquals("Deutsch", stored.readString(1));
        // The menu is now in German, so the language item is found as "Sprache".
        Keys.choose("Sprache");
        Keys.choose("English");
        Keys.tap(Emulator.SOFT_RIGHT);
        Keys.until("the start menu", state(2));
        Keys.choose("Help");
        // Each help item opens its own menu state, in the order given: "How to play" 20,
        // "Controls" 19, "Enemies" 21. Back returns to the help menu, state 10.
        int[] pages = { 20, 19, 21 };
        String[] items = { "How to play", "Controls", "Enemies" };
        for (int i = 0; i < 3; i++) {
            Keys.choose(items[i]);
            Keys.until("help page " + i, state(pages[i]));
            Keys.tap(Emulator.SOFT_LEFT); // Back
            Keys.until("the help menu", state(10));
        }
    }
}

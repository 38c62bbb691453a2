/*
 * Walks the options menu with key sequences and reads each result twice. It reads once from the
 * running GameScreen or GameSettings fields, and once from a fresh GameStorage, which shows that
 * the value reached the settings store. The menu state numbers it waits on are GameSettings
 * values: 2 is where Options and Help are picked, and 3 is where the options are listed.
 */
package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import harness.Emulator;

import org.junit.Test;

/** Options (vibration, volume, language), each kept in the settings store, and help. */
public class OptionsTest {
    private static final int DOWN = Emulator.DOWN, FIRE = Emulator.FIRE;

    @Test
    public void optionsAreAppliedAndStoredAndHelpShows() throws Exception {
        DeepAbyssMIDlet midlet = (DeepAbyssMIDlet) Emulator.start("deepabyss.jad");
        GameScreen game = Play.screen();
        GameSettings menus = (GameSettings) Play.field(midlet, "screenManager");
        Play.await(game, "state", GameScreen.stateMenu);
        // The menus read keys on their own timer, so the test waits for state 2 before sending
        // any.
        Play.await(menus, "state", 2);
        Play.menu(new int[] { DOWN, DOWN, FIRE, FIRE, DOWN, FIRE }); // Options, Vibration, Off
        Play.await(menus, "state", 3);
        assertFalse(game.vibrationEnabled);
        GameStorage settings = new GameStorage();
        assertEquals(0, settings.getSettingValue(3));

        Play.menu(new int[] { DOWN, FIRE, DOWN, FIRE }); // Volume: from Medium down to Low
        Play.await(menus, "state", 3);
        assertEquals(1, game.musicVolume);
        assertEquals(1, settings.getSettingValue(2));

        Play.menu(new int[] { DOWN, FIRE, DOWN, FIRE }); // Language: Svenska
        Play.await(menus, "state", 3);
        assertEquals("Starta spel", menus.strings[1]);
        assertEquals("sv", menus.languageCode);
        assertEquals("Svenska", settings.getSettingText(1));

        // The back command now carries its Swedish label.
        Emulator.command("Tillbaka");
        Play.await(menus, "state", 2);
        Play.menu(new int[] { DOWN, FIRE }); // Help, below Options
        Play.awaitForm("Hjälp");
        Emulator.command("Tillbaka");
        Play.await(menus, "state", 2);
    }
}

package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;

import harness.Emulator;

import org.junit.Test;

/** A phone language the game lacks: the language list comes first, the choice is kept. */
public class FirstRunTest {
    @Test
    public void theLanguageListComesFirstAndTheChoiceIsKept() throws Exception {
        System.setProperty("microedition.locale", "fr-FR");
        DeepAbyssMIDlet midlet = (DeepAbyssMIDlet) Emulator.start("deepabyss.jad");
        Play.screen();
        GameSettings menus = (GameSettings) Play.field(midlet, "screenManager");
        Play.await(menus, "state", 1);
        Play.menu(new int[] { Emulator.DOWN });
        Emulator.command("OK");
        Play.awaitCommand("Avsluta"); // the main menu, in Swedish
        assertEquals("Svenska", new GameStorage().getSettingText(1));
    }
}

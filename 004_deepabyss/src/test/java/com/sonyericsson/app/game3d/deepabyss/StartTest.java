/*
 * Starts the game and waits for its main menu, recognised by exactly two commands, then exits
 * through the Exit command.
 */
package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Start: the phone's language, the splash, then the main menu over level 1; Exit closes the MIDlet. */
public class StartTest {
    @Test
    public void startsToTheMainMenuAndExits() throws Exception {
        final DeepAbyssMIDlet midlet = (DeepAbyssMIDlet) Emulator.start("deepabyss.jad");
        Emulator.waitFor("the main menu", new Callable<Boolean>() {
            public Boolean call() {
                // The count alone marks the main menu; the labels and the screen are checked
                // afterwards.
                return Boolean.valueOf(Emulator.commands().size() == 2);
            }
        });
        assertEquals("Exit", Emulator.commands().get(0).getLabel());
        assertEquals("Select", Emulator.commands().get(1).getLabel());
        assertTrue(Emulator.current() instanceof GameScreen);
        Emulator.command("Exit");
        Emulator.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The exiting flag is private, so each poll reads it by reflection and casts it to
                // Boolean.
                java.lang.reflect.Field f = DeepAbyssMIDlet.class.getDeclaredField("exiting");
                f.setAccessible(true);
                return (Boolean) f.get(midlet);
            }
        });
    }
}

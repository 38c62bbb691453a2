package com.sonyericsson.app.game3d.honeycave;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import java.util.concurrent.Callable;

import harness.Emulator;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** The real MIDlet starts headless, picks the phone's language, loads, shows the start menu; Exit ends it. */
public class StartTest {

    @Test
    public void startsToTheMenu() throws Exception {
        HoneyCaveCanvas canvas = Keys.start();
        Vector items = (Vector) Keys.field(canvas.ui, "items");
        assertEquals("[New game, High scores, Settings, Help, Exit]", items.toString());
        // the menu answers the keys: down to Exit, then fire closes the MIDlet
        for (int i = 0; i < 4; i++) {
            Keys.tap(Emulator.DOWN);
        }
        assertEquals(Integer.valueOf(4), Keys.field(canvas.ui, "selected"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof HoneyCaveMIDlet);
            }
        });
    }
}

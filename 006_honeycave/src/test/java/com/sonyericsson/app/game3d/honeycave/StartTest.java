package com.sonyericsson.app.game3d.honeycave;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import java.util.concurrent.Callable;

import harness.Emulator;
import org.junit.Test;

/** The real MIDlet starts headless, picks the phone's language, loads and shows the start menu. */
public class StartTest {

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void startsToTheMenu() throws Exception {
        Emulator.start("honeycave.jad");
        final HoneyCaveCanvas canvas = Emulator.waitForScreen(HoneyCaveCanvas.class);
        Emulator.waitFor("the start menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return canvas.ui != null && ((Integer) field(canvas.ui, "state")).intValue() == 2;
            }
        });
        Vector items = (Vector) field(canvas.ui, "items");
        assertEquals("[New game, High scores, Settings, Help, Exit]", items.toString());
    }
}

package com.sonyericsson.app.game3d.honeycave;

import java.util.concurrent.Callable;

import harness.Emulator;

/** Shared steps: start the MIDlet to its start menu, hold keys, read private state, wait for a condition. */
final class Keys {
    static HoneyCaveCanvas canvas;

    static HoneyCaveCanvas start() throws Exception {
        Emulator.start("honeycave.jad");
        canvas = Emulator.waitForScreen(HoneyCaveCanvas.class);
        until("the start menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return canvas.ui != null && menuState() == 2;
            }
        });
        return canvas;
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int menuState() throws Exception {
        return ((Integer) field(canvas.ui, "state")).intValue();
    }

    static void hold(int code, long millis) {
        Emulator.display().keyPressed(code);
        Emulator.pause(millis);
        Emulator.display().keyReleased(code);
        Emulator.pause(60);
    }

    /** Moves the menu cursor to the item with this text and selects it. */
    static void choose(String item) throws Exception {
        java.util.Vector items = (java.util.Vector) field(canvas.ui, "items");
        int target = items.indexOf(item);
        if (target < 0) {
            throw new AssertionError(item + " not in " + items);
        }
        Emulator.pause(300); // a poll sees the keys released first, as a person's pace gives
        while (((Integer) field(canvas.ui, "selected")).intValue() != target) {
            hold(Emulator.DOWN, 60);
            Emulator.pause(120);
        }
        hold(Emulator.FIRE, 60);
        Emulator.pause(400); // fire selects again only after a poll has seen it released
    }

    static void until(String what, Callable<Boolean> condition) {
        Emulator.waitFor(what, condition);
    }

    /** Drops the bear far below the level, where the game takes a life. */
    static void fall() {
        final int lives = HoneyCaveCanvas.playerState.lives;
        HoneyCaveCanvas.playerState.position[1] = -5000;
        until("a life lost", new Callable<Boolean>() {
            public Boolean call() {
                return HoneyCaveCanvas.playerState.lives < lives;
            }
        });
    }

    static void phase(final int phase) {
        until("phase " + phase, new Callable<Boolean>() {
            public Boolean call() {
                return HoneyCaveCanvas.phase == phase;
            }
        });
    }
}

package com.sonyericsson.app.game3d.honeycave;

import java.util.concurrent.Callable;

import harness.Emulator;

/** Shared steps: start the MIDlet to its start menu, hold or tap keys, read private state, wait for a condition. */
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

    static Object inputTime() throws Exception {
        return field(canvas.ui, "nextInputTime");
    }

    /** Waits until the menu, which reads its keys every 150 ms, has read them after it set this time. */
    static void readAfter(final Object time) {
        until("a menu poll", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !time.equals(inputTime());
            }
        });
    }

    /**
     * Presses and releases a menu key as a person does: after the menu has read the last key and
     * seen it released, just after a poll, so the release reaches the menu before the poll that
     * acts on the key shows another screen (MicroEmulator hands a release only to the screen
     * shown); then waits for that poll.
     */
    static void tap(int code) throws Exception {
        readAfter(inputTime());
        Object time = inputTime();
        Emulator.key(code);
        readAfter(time);
    }

    /** Moves the menu cursor to the item with this text and selects it. */
    static void choose(String item) throws Exception {
        readAfter(inputTime()); // the menu shows its items
        java.util.Vector items = (java.util.Vector) field(canvas.ui, "items");
        int target = items.indexOf(item);
        if (target < 0) {
            throw new AssertionError(item + " not in " + items);
        }
        while (((Integer) field(canvas.ui, "selected")).intValue() != target) {
            tap(Emulator.DOWN);
        }
        tap(Emulator.FIRE);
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

package com.sonyericsson.app.game3d.deepabyss;

import harness.Emulator;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Test helpers: the game's private state, and keys held until the game has moved on. */
final class Play {
    private Play() {
    }

    static GameScreen screen() {
        return (GameScreen) Emulator.waitForScreen(GameScreen.class);
    }

    static int get(Object o, String name) {
        Object v = field(o, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the object's field has the value. */
    static void await(final Object o, final String name, final int value) {
        Emulator.waitFor(name + " = " + value, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(get(o, name) == value);
            }
        });
    }

    /** Holds the key (pressed again on each look, as a key repeat would) until the condition is met. */
    static void hold(final int key, String what, final Callable<Boolean> until) {
        try {
            Emulator.waitFor(what, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Emulator.display().keyPressed(key);
                    return until.call();
                }
            });
        } finally {
            Emulator.display().keyReleased(key);
            Emulator.pause(50);
        }
    }

    /** Walks forward until the player's x or z passes the value. */
    static void walk(final GameScreen game, final int axis, final int to) {
        hold(Emulator.UP, "axis " + axis + " at " + to, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(position(game)[axis] >= to);
            }
        });
    }

    static float[] position(GameScreen game) {
        return (float[]) field(game, "playerAxis");
    }

    /** The intro waits for fire: press it once the intro shows. */
    static void startLevel(GameScreen game) {
        await(game, "state", GameScreen.stateGameOver);
        Emulator.key(Emulator.FIRE);
        await(game, "state", GameScreen.stateLoading);
    }
}

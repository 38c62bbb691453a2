package com.sonyericsson.app.game3d.deepabyss;

import harness.Emulator;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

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

    /** Keys for the menus, which read the keys every 150 ms. */
    static void menu(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            Emulator.key(keys[i]);
            Emulator.pause(100);
        }
    }

    /** Waits until the current screen offers the command. */
    static void awaitCommand(final String label) {
        Emulator.waitFor("the command " + label, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < Emulator.commands().size(); i++) {
                    if (label.equals(Emulator.commands().get(i).getLabel())) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
    }

    /** Waits until a form with this title is shown. */
    static void awaitForm(final String title) {
        Emulator.waitFor("the form " + title, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Emulator.current() instanceof Form && title.equals(Emulator.current().getTitle()));
            }
        });
    }

    /** A new game from the main menu at a depth already reached: the pick starts at the deepest one. */
    static void startDepth(DeepAbyssMIDlet midlet, GameScreen game, int depth) {
        Object menus = field(midlet, "screenManager");
        await(game, "state", GameScreen.stateMenu);
        await(menus, "state", 2);
        midlet.setDifficulty(depth);
        menu(new int[] { Emulator.FIRE }); // Start game
        await(menus, "state", 9);
        await(menus, "selectedDepth", depth);
        menu(new int[] { Emulator.FIRE });
        startLevel(game);
    }

    /** The intro waits for fire: press it once the intro shows. */
    static void startLevel(GameScreen game) {
        await(game, "state", GameScreen.stateIntro);
        Emulator.key(Emulator.FIRE);
        await(game, "state", GameScreen.statePlaying);
    }
}

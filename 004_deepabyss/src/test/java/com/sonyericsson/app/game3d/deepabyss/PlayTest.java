package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A game from the main menu: walk, jump, turn, pickups, exit, next depth, pause and continue, lava, background. */
public class PlayTest {
    @Test
    public void playsThroughDepthOneIntoDepthTwo() throws Exception {
        DeepAbyssMIDlet midlet = (DeepAbyssMIDlet) Emulator.start("deepabyss.jad");
        final GameScreen game = Play.screen();
        Play.await(game, "state", GameScreen.stateMenu);
        Emulator.key(Emulator.FIRE); // Start game: depth 1 is the only one reached
        Play.startLevel(game);
        assertEquals(1, game.getLevelNumber());

        Play.hold(Emulator.FIRE, "a jump", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Play.position(game)[1] > 400);
            }
        });
        Play.walk(game, 0, 860); // along +x over the emerald
        assertEquals(1, Play.get(game, "emeraldsCollected"));
        assertEquals(10, game.score);
        Play.hold(Emulator.RIGHT, "a quarter turn right", new Callable<Boolean>() {
            public Boolean call() {
                int angle = Play.get(game, "cameraAngle");
                return Boolean.valueOf(angle < 40 || angle > 4050);
            }
        });
        Play.hold(Emulator.UP, "the exit", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(game.state == GameScreen.stateLevelComplete);
            }
        });
        assertEquals(1, Play.get(game, "parachutesCollected"));
        Emulator.pause(5000); // results, then the seconds left turn into score
        Play.await(game, "levelNumber", 2);
        assertTrue("time bonus and all emeralds", game.score > 60);

        // Pause with the soft key, Yes saves and quits to the menu, Continue brings the game back.
        int score = game.score;
        Play.startLevel(game);
        Emulator.key(Emulator.SOFT_RIGHT);
        Play.await(game, "inMenu", 1);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Play.await(game, "state", GameScreen.stateMenu);
        assertTrue(midlet.hasSavedGame());
        Emulator.pause(500);
        Emulator.key(Emulator.FIRE); // Continue
        Play.await(game, "state", GameScreen.stateResumeIntro);
        assertEquals(2, game.getLevelNumber());
        assertEquals(score, game.score);

        // Background and foreground.
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("call"));
        Play.await(midlet, "slowMode", 1);
        display.setCurrent(game);
        Play.await(midlet, "slowMode", 0);

        // The lava rises while the player stands still: one life lost, the depth starts again.
        Emulator.key(Emulator.FIRE);
        Play.await(game, "state", GameScreen.statePlaying);
        Emulator.pause(12000); // the lava of depth 2 rises after 18 s
        Play.await(game, "lives", 1);
        Play.await(game, "state", GameScreen.stateIntro);
    }
}

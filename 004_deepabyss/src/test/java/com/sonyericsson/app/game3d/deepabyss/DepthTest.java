/*
 * Plays depth 6 through the menus with the reflection helpers in Play. A fall from the ledge
 * without a parachute costs a life; after the restart, a long fall is survived once the parachute
 * is opened.
 */
package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;

import harness.Emulator;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The depth pick, the free camera, a deadly fall from the ledge of depth 6, then the parachute. */
public class DepthTest {
    @Test
    public void aFallFromTheLedgeCostsALifeAndTheParachuteSavesIt() throws Exception {
        DeepAbyssMIDlet midlet = (DeepAbyssMIDlet) Emulator.start("deepabyss.jad");
        final GameScreen game = Play.screen();
        Object menus = Play.field(midlet, "screenManager");
        Play.await(game, "state", GameScreen.stateMenu);
        // Raises the reached depth before Start game, so the pick has six entries to wrap through.
        midlet.setDifficulty(6); // depths 1..6 reached
        Emulator.pause(300);
        Play.menu(new int[] { Emulator.FIRE, Emulator.RIGHT }); // Start game: the pick starts at 6, wraps to 1
        assertEquals(1, Play.get(menus, "selectedDepth"));
        Play.menu(new int[] { Emulator.LEFT, Emulator.FIRE });
        Play.startLevel(game);
        assertEquals(6, game.getLevelNumber());
        Emulator.key('#');
        assertEquals(1, Play.get(game, "cameraFreeMode"));
        // '#' toggles the free camera, and the second press turns it off before walking.
        Emulator.key('#');

        Play.walk(game, 0, 640); // over the parachute and off the ledge
        Play.await(game, "lives", 1);
        Play.startLevel(game);
        Play.walk(game, 0, 520);
        assertEquals(1, Play.get(game, "parachutesCollected"));
        // Waits for a fall of over 150 units before pressing fire, so the parachute opens
        // mid-fall.
        Emulator.waitFor("a long fall", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Play.get(game, "fallDistance") > 150);
            }
        });
        Emulator.key(Emulator.FIRE);
        assertEquals(1, Play.get(game, "parachuteOpen"));
        Play.await(game, "airborne", 0);
        // Gives a late death time to show; the lives and the state must still be unchanged.
        Emulator.pause(500);
        assertEquals(1, Play.get(game, "lives"));
        assertEquals(GameScreen.statePlaying, game.state);
    }
}

/*
 * Drives the game through the emulator to depth 5, walks the player to a growing bubble, hops onto
 * it and waits until it carries the player more than 100 units along +z. It then checks the ridden
 * bubble through the screen's bubble array: it kept height 300 and x 896, and the player's z
 * matches the bubble's.
 */
package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;

import harness.Emulator;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Depth 5: a stopping bubble, ridden, stays at its height and carries its rider sideways in the wind. */
public class WindTest {
    @Test
    public void aRiddenBubbleDriftsInTheWind() throws Exception {
        DeepAbyssMIDlet midlet = (DeepAbyssMIDlet) Emulator.start("deepabyss.jad");
        final GameScreen game = Play.screen();
        Play.startDepth(midlet, game, 5);
        assertEquals(5, game.getLevelNumber());
        final Spark[] bubbles = (Spark[]) Play.field(game, "bubbles");

        Play.walk(game, 0, 896); // along +x to where the bubbles come out
        Emulator.waitFor("a growing bubble under the player", new Callable<Boolean>() {
            public Boolean call() {
                float[] at = Play.position(game);
                for (int i = 0; i < bubbles.length; i++) {
                    float dx = at[0] - bubbles[i].offset[0], dz = at[2] - bubbles[i].offset[2];
                    // A bubble qualifies when it is visible, smaller than 80 and close enough on
                    // the floor plane: for example, dx 3 and dz 4 give 25, which must be below
                    // grabRadiusSq.
                    if (bubbles[i].visible && bubbles[i].size < 80 && dx * dx + dz * dz < bubbles[i].grabRadiusSq) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
        Play.hold(Emulator.FIRE, "a hop", new Callable<Boolean>() {
            public Boolean call() {
                // The hop is only held until the player's height passes 400, high enough to land
                // on a bubble.
                return Boolean.valueOf(Play.position(game)[1] > 400);
            }
        });
        final int ridden = Emulator.waitFor("the player on a bubble", new Callable<Integer>() {
            public Integer call() {
                int index = Play.get(game, "grabbedBubble");
                // Returns null while grabbedBubble is negative, that is, while no bubble is held.
                return index >= 0 ? Integer.valueOf(index) : null;
            }
        }).intValue();

        // This z is taken when the ride starts, so the drift is measured from the grab.
        final float z = Play.position(game)[2];
        Emulator.waitFor("a drift along the wind", new Callable<Boolean>() {
            public Boolean call() {
                // The same bubble must still be held, so dropping off or grabbing another bubble
                // never satisfies the wait.
                return Boolean.valueOf(Play.get(game, "grabbedBubble") == ridden && Play.position(game)[2] > z + 100);
            }
        });
        Spark bubble = bubbles[ridden];
        assertEquals(300, bubble.offset[1], 0.5); // held, a stopping bubble keeps its height
        assertEquals(896, bubble.offset[0], 0.5); // the wind blows along z only
        assertEquals(bubble.offset[2], Play.position(game)[2], 0.5);
        assertEquals(GameScreen.statePlaying, game.state);
    }
}

package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Depth 7: the bird circles the cave at head height and costs a life to one standing in its way. */
public class BirdTest {
    @Test
    public void theBirdHitsAPlayerStandingOnItsPath() throws Exception {
        DeepAbyssMIDlet midlet = (DeepAbyssMIDlet) Emulator.start("deepabyss.jad");
        final GameScreen game = Play.screen();
        Play.startDepth(midlet, game, 7);
        assertEquals(7, game.getLevelNumber());
        final PathWalker bird = ((TerrainLayers) Play.field(game, "level")).birds[0];

        // The player stays at the start, a corner of the bird's round; the lava waits 15 s.
        float[] hit = Emulator.waitFor("a life lost", new Callable<float[]>() {
            public float[] call() {
                float[] at = Play.position(game);
                return Play.get(game, "lives") == 1 ? new float[] { bird.position[0], bird.position[2], at[0], at[2],
                        game.state, Play.get(game, "riseOffset"), Play.get(game, "baseHeight") } : null;
            }
        });
        assertEquals(GameScreen.stateDying, (int) hit[4]);
        assertEquals(128, hit[2], 1);
        assertEquals(128, hit[3], 1);
        assertTrue("the bird beside the player", Math.abs(hit[0] - 128) < 40 && Math.abs(hit[1] - 128) < 150);
        assertTrue("before the lava rises", hit[5] == 0 && hit[6] == 0);
        Play.await(game, "state", GameScreen.stateIntro); // the depth starts again
    }
}

/*
 * Loads every depth's level file into a TerrainLayers and checks it with probe. probe drops a
 * player-sized Collider at a point and reads the collision flags the level sets on it.
 */
package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;

import org.junit.Test;

/** The level files through LevelLoader and the collision tree, as GameScreen probes them. */
public class LevelTest {
    private static int probe(TerrainLayers level, int x, int y, int z) {
        Collider player = new Collider(96, 34, 96);
        player.setExtents(24, 2);
        player.setCenter(new Vector3D(x, y, z));
        level.applyCollision(player);
        return player.getFlags();
    }

    @Test
    public void everyDepthStartsOnGroundAboveTheLavaWithAnExitAndTheEmeraldsItNeeds() {
        for (int depth = 1; depth <= DeepAbyssMIDlet.MAX_LEVEL; depth++) {
            TerrainLayers level = new TerrainLayers();
            // Names are zero-padded to two digits: depth 7 reads level07.txt, depth 12 reads
            // level12.txt.
            new LevelLoader().loadLevel("/levels/level" + (depth < 10 ? "0" : "") + depth + ".txt", level);
            Vector3D start = level.startPosition;
            String name = "depth " + depth;
            assertTrue(name, start.y - 34 > level.originY + 50);
            // Just below the start, of the five flag bits tested only 64 may be set.
            assertEquals(name, 64, probe(level, start.x, start.y - 12, start.z) & (64 | 1 | 2 | 16 | 32));
            // The middle of the last 256-wide column; with 8 columns that is 1920.
            int far = level.columnCountX * 256 - 128;
            assertEquals(name, 256, probe(level, far, 288, far) & 256);
            assertTrue(name, level.requiredEmeralds >= 1 && level.emeraldCount >= level.requiredEmeralds);
            assertEquals(name, 2, probe(level, far + 40, start.y - 12, start.z) & 3); // the far wall
        }
    }
}

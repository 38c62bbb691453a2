/*
 * Starts the game once for every test, then loads chapters through LevelLoader into one shared
 * CollisionWorld and checks the results. The tests cover each chapter's start zone and boss,
 * collision flags in the first zone and a switch-driven lift. Each load also hands the level to
 * the world, so a test sees only the chapter it loaded last.
 */
package com.sonyericsson.app.game3d.honeycave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level files as LevelLoader reads them, and the world rules the play rests on. */
public class LevelTest {
    static HoneyCaveCanvas canvas;
    static CollisionWorld world;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Keys.start();
        world = new CollisionWorld(canvas);
    }

    static ItemList load(int n) {
        // The loaded list is registered with the world before it is returned, and isTriggered in
        // the tests relies on that.
        ItemList level = new LevelLoader(canvas).loadLevel(n, world);
        world.loadLevel(level);
        return level;
    }

    @Test
    public void eachChapterHasAStartABossAndTheBlockThatStartsIt() {
        for (int n = 1; n <= 4; n++) {
            ItemList level = load(n);
            assertTrue(level.items.length >= 2);
            assertNotNull(level.findZone(level.size, null));
            // These boss fields are static, so they hold whatever the load just above set; index n
            // - 1 picks the boss for chapter n.
            Object[] bosses = { HoneyCaveCanvas.firstBoss, HoneyCaveCanvas.secondBoss, HoneyCaveCanvas.thirdBoss, HoneyCaveCanvas.finalBoss };
            assertNotNull(bosses[n - 1]);
            Zone last = level.items[level.items.length - 1];
            assertTrue(last.dirty);
            assertNotNull(last.pickedObject);
        }
    }

    @Test
    public void floorsSidesAndTheHoneyfall() {
        Zone first = load(1).items[0];
        // collide returns bit flags and each check masks its own bits: 1 for standing on ground, 2
        // for the head inside solid, and 12 for the two side bits, of which only 4 is expected at
        // the plateau.
        assertEquals(1, first.collide(new Vector3D(300, 0, 250), 35, 35, 148, 20) & 1); // stands on the floor
        assertEquals(0, first.hitTop);
        assertEquals(4, first.collide(new Vector3D(1280, 0, 250), 35, 35, 148, 20) & 12); // the raised plateau blocks +x
        assertEquals(2, first.collide(new Vector3D(1450, -100, 250), 35, 35, 148, 20) & 2); // head inside it
        // The same height 74 is inside the honeyfall at x 500 and outside it at x 900.
        assertTrue(world.isTriggered(first, new Vector3D(500, 74, 250))); // inside the honeyfall
        assertFalse(world.isTriggered(first, new Vector3D(900, 74, 250)));
    }

    @Test
    public void aSwitchStartsItsLiftUpToTheWaypoint() {
        ItemList level = load(2);
        level.updateAll();
        Switch button = level.items[0].quads[0].switches[0];
        MovingPlateau lift = level.findCollider(2);
        assertFalse(lift.active);
        button.checkHit(new Vector3D(900, 0, 250), 35, 35, 148);
        assertTrue(lift.active);
        // Steps of 0.05 for at most 100 rounds give the lift up to 5 time units to reach its last
        // waypoint and turn back.
        for (int i = 0; i < 100 && !lift.reverse; i++) {
            lift.update(0.05f);
        }
        assertTrue(lift.reverse); // it turns back at the last waypoint
        assertEquals(350, ((Entity) lift).maxY); // with its top where the waypoint (1300,300,250) puts it
    }
}

/*
 * Drives chapter 1 through the running game by key presses. The tests run in name order and each
 * one starts where the last left off, so the bear's position, score and lives, the shot hive and
 * the boss all carry over. newGame sets the static canvas and bear once, and the tests share them.
 * Most steps set bear.energy to 1000 first so enemies cannot end a run before the test's own
 * checks. The last test spends all three lives by falling.
 */
package com.sonyericsson.app.game3d.honeycave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import harness.Emulator;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 1 played through the real MIDlet with keys, one step per job, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static HoneyCaveCanvas canvas;
    static PlayerCharacter bear;

    /**
     * Starts the MIDlet, picks New game and waits through phase 3 and then phase 1. Only then does
     * it take playerState, so bear refers to the player of this game.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        canvas = Keys.start();
        Keys.choose("New game");
        Keys.phase(3);
        Keys.phase(1);
        bear = HoneyCaveCanvas.playerState;
    }

    @Test
    public void a_walksJumpsAndTakesTheJar() {
        bear.energy = 1000;
        // Holding right for 900 ms must carry the bear past x 650, which means it has passed the
        // jar and scored at least 50.
        Keys.hold(Emulator.RIGHT, 900);
        assertTrue(bear.position[0] > 650);
        assertTrue(bear.score >= 50); // the jar at x 700
        Emulator.display().keyPressed(Emulator.UP);
        // After 300 ms of UP the bear must be above y 100. Once UP is released, 1200 ms must bring
        // it back to the ground. The int cast truncates, so any height under 1 counts as 0.
        Emulator.pause(300);
        assertTrue(bear.position[1] > 100);
        Emulator.display().keyReleased(Emulator.UP);
        Emulator.pause(1200);
        assertEquals(0, (int) bear.position[1]);
    }

    @Test
    public void b_theHiveBlocksUntilShot() {
        bear.energy = 1000;
        // Another 1000 ms of right would pass x 1000 if nothing stood in the way, so a position
        // still below 1000 shows the hive blocks the bear.
        Keys.hold(Emulator.RIGHT, 1000);
        assertTrue(bear.position[0] < 1000); // the beehive at x 1000 stops the bear
        // Takes the first crystal of the first quad of the first item as the hive. Test c and
        // ScoresTest check this same slot.
        final Beehive hive = canvas.currentLevel.items[0].quads[0].crystals[0];
        // Each round sets energy to 1000, fires for 80 ms and waits 450 ms. Keys.until repeats the
        // round until dead turns true.
        Keys.until("the hive to pop", new Callable<Boolean>() {
            public Boolean call() {
                bear.energy = 1000;
                Keys.hold(Emulator.FIRE, 80);
                Emulator.pause(450);
                return hive.dead;
            }
        });
    }

    @Test
    public void c_aSoftKeySavesAndContinueRestores() throws Exception {
        Emulator.key(Emulator.SOFT_RIGHT); // F2 in the window: the full-screen game shows no commands
        // Waits until keys are blocked and the menu is in state 2, the start menu.
        Keys.until("the start menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return canvas.keysBlocked && Keys.menuState() == 2;
            }
        });
        // Records the values as saved, then scrambles them. With x zeroed, chapter 2 and one life,
        // only a real restore can bring back the recorded values.
        int chapter = HoneyCaveCanvas.chapter, score = bear.score, lives = bear.lives; // as saved
        float x = bear.position[0];
        bear.position[0] = 0;
        bear.score = 0;
        bear.lives = 1;
        HoneyCaveCanvas.chapter = 2;
        Keys.choose("Continue");
        // x was set to 0, so a positive x together with phase 1 shows that the saved game has been
        // loaded.
        Keys.until("the saved game", new Callable<Boolean>() {
            public Boolean call() {
                return HoneyCaveCanvas.phase == 1 && bear.position[0] > 0;
            }
        });
        assertEquals(chapter, HoneyCaveCanvas.chapter);
        // Allows a difference of up to 1 unit in the restored x.
        assertEquals(x, bear.position[0], 1f);
        assertEquals(score, bear.score);
        assertEquals(lives, bear.lives);
        // The hive's dead flag must come back with the saved game too.
        assertTrue(canvas.currentLevel.items[0].quads[0].crystals[0].dead);
    }

    @Test
    public void d_theNextBlockTurnsTheCameraAndStartsTheBoss() throws Exception {
        assertFalse(HoneyCaveCanvas.firstBoss.active);
        // RIGHT is pressed once and never released, so it stays down through every UP and RIGHT
        // hold. The loop ends when the bear's cell has depth 1.
        Keys.until("the second block", new Callable<Boolean>() {
            public Boolean call() {
                bear.energy = 1000;
                Emulator.display().keyPressed(Emulator.RIGHT); // jump over the raised plateau
                Keys.hold(Emulator.UP, 400);
                Keys.hold(Emulator.RIGHT, 400);
                return bear.currentCell.depth == 1;
            }
        });
        assertTrue(HoneyCaveCanvas.firstBoss.active);
        // Waits 1700 ms for the camera to settle. The camera's x must then lie between minX and
        // minX + sizeX of the bear's current cell.
        Emulator.pause(1700);
        CameraZone box = bear.currentCell.bounds;
        int cx = ((Camera) Keys.field(canvas, "camera")).position.x;
        assertTrue(cx >= box.minX && cx <= box.minX + box.sizeX);
    }

    @Test
    public void e_theBossKillScoresAndLeadsToChapter2() {
        bear.energy = 1000;
        Keys.hold(Emulator.RIGHT, 1200);
        // Lowers the boss's health to 5 so a few rounds of fire finish it.
        HoneyCaveCanvas.firstBoss.health = 5;
        final int score = bear.score;
        Keys.until("the boss to fall", new Callable<Boolean>() {
            public Boolean call() {
                bear.energy = 1000;
                Keys.hold(Emulator.FIRE, 80);
                Emulator.pause(450);
                return HoneyCaveCanvas.phase == 6;
            }
        });
        // The kill must add at least 100 to the score recorded before the fight. After the tally
        // leads to chapter 2, the score must be strictly higher.
        assertTrue(bear.score >= score + 100);
        Keys.until("chapter 2", new Callable<Boolean>() {
            public Boolean call() {
                return HoneyCaveCanvas.chapter == 2;
            }
        });
        assertTrue(bear.score > score + 100); // the tally paid the time bonus
        // Waits for phase 1 so the next test starts in play.
        Keys.phase(1);
    }

    @Test
    public void f_theLastLifeEndsTheGame() throws Exception {
        // The test expects chapter 2 to start with 3 lives. Each fall costs one life and passes
        // through phase 2 before play resumes in phase 1.
        assertEquals(3, bear.lives);
        Keys.fall();
        assertEquals(2, HoneyCaveCanvas.phase);
        Keys.phase(1);
        assertEquals(2, bear.lives);
        Keys.fall();
        Keys.phase(1);
        Keys.fall();
        // After the third fall the game goes to phase 4, and the menu must then reach state 8, the
        // name entry.
        Keys.phase(4);
        Keys.until("the name entry", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Keys.menuState() == 8;
            }
        });
    }
}

/*
 * Plays whole games through the MIDlet and checks the high-score table, submission to a local
 * score server and reset. Tests a to c run in name order and share the MIDlet, the server and the
 * table, while d works on a SaveData of its own. play runs one game from the start menu to the
 * name entry, and menu waits for a given menu state. Reset comes last because the test expects it
 * once all rows are sent.
 */
package com.sonyericsson.app.game3d.honeycave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import harness.Emulator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import scoreserver.ScoreServer;

/** Two games end in the name entry, the table lists both, Submit sends them to the score server, reset empties the table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {
    static HoneyCaveCanvas canvas;
    static ScoreServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The server is started before the MIDlet.
        server = ScoreServer.start(8080); // the JAD's URL
        canvas = Keys.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Reads the ui's scoreRows array, so each call sees the table as it is now.
     */
    static RankEntry[] rows() throws Exception {
        return (RankEntry[]) Keys.field(canvas.ui, "scoreRows");
    }

    static void menu(final int state) {
        Keys.until("menu state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Keys.menuState() == state;
            }
        });
    }

    /** Plays a game that takes the jar (and the hive when asked), then loses all lives. */
    static void play(boolean hive) throws Exception {
        // Walks right in 200 ms steps until the jar's 50 points are in. When hive is true it also
        // fires until the hive is dead, which gives that game a higher score.
        Keys.choose("New game");
        Keys.phase(1);
        final PlayerCharacter bear = HoneyCaveCanvas.playerState;
        Keys.until("the jar", new Callable<Boolean>() {
            public Boolean call() {
                bear.energy = 1000; // no death from the bees before the test's own
                Keys.hold(Emulator.RIGHT, 200);
                return bear.score >= 50;
            }
        });
        while (hive && !canvas.currentLevel.items[0].quads[0].crystals[0].dead) {
            bear.energy = 1000;
            Keys.hold(Emulator.FIRE, 80);
            Emulator.pause(450);
        }
        // Three rounds of waiting for phase 1 and then falling use up all lives, and the game then
        // reaches name entry state 8.
        for (int life = 3; life > 0; life--) {
            Keys.phase(1);
            Keys.fall();
        }
        menu(8);
    }

    @Test
    public void a_twoQualifyingGamesAreNamedAndListed() throws Exception {
        play(false);
        Keys.tap(Emulator.FIRE); // A
        Keys.tap(Emulator.RIGHT);
        Keys.tap(Emulator.FIRE); // B
        Keys.tap(Emulator.FIRE); // B
        Keys.tap(Emulator.SOFT_LEFT);
        // Confirming the name leads to state 7, the table, where the name must read "ABB".
        menu(7);
        assertEquals("ABB", rows()[0].name);
        // Goes back to the start menu (state 2) before the second game.
        Keys.tap(Emulator.SOFT_RIGHT);
        menu(2);
        int first = rows()[0].score;
        play(true);
        Keys.tap(Emulator.SOFT_LEFT); // the last name is offered again
        menu(7);
        RankEntry[] rows = rows();
        assertEquals(Integer.valueOf(1), Keys.field(canvas.ui, "selected")); // the new entry is lit
        // The second game, which also shot the hive, outranks the first, so the first game moves
        // to row 1 under the same name with level 1. Row 2 still has score 0 because only two
        // games were played.
        assertTrue(rows[0].score > first);
        assertEquals(first, rows[1].score);
        assertEquals("ABB", rows[1].name);
        assertEquals(1, rows[1].level);
        assertEquals(0, rows[2].score);
    }

    @Test
    public void b_submitSendsTheScoresAndShowsTheRank() throws Exception {
        Keys.tap(Emulator.SOFT_LEFT); // Submit
        // Soft left opens state 23. The form that follows is filled with a user name in item 1 and
        // a password in item 2.
        menu(23);
        Keys.choose("Submit scores");
        Form form = Emulator.waitForScreen(Form.class);
        ((TextField) form.get(1)).setString("bear");
        ((TextField) form.get(2)).setString("honey");
        Emulator.command("OK");
        form = Emulator.waitFor("the answer", new Callable<Form>() {
            public Form call() {
                Displayable d = Emulator.current();
                return d instanceof Form && "Scores sent".equals(d.getTitle()) ? (Form) d : null;
            }
        });
        // The first request the server received must carry ng "2" and the typed user name in usr.
        Map<String, String> sent = server.getReceived().get(0);
        assertEquals("2", sent.get("ng"));
        assertEquals("bear", sent.get("usr"));
        assertEquals("Your best rank: 1", ((StringItem) form.get(0)).getText());
        assertFalse(((HoneyCaveMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet()).hasUnsentScores()); // all rows sent
        Emulator.command("OK");
        menu(7);
    }

    @Test
    public void c_resetEmptiesTheTable() throws Exception {
        Keys.tap(Emulator.SOFT_LEFT); // Reset, now that all rows are sent
        // Reset asks for confirmation in state 24. After Yes the table shows again, with row 0
        // back at score 0.
        menu(24);
        Keys.choose("Yes");
        menu(7);
        assertEquals(0, rows()[0].score);
    }

    @Test
    public void d_theTableKeepsTheFiveBestInOrder() {
        SaveData data = new SaveData();
        // A score of 0 does not qualify.
        assertFalse(data.isHighScore(0, 0, 1));
        int[] scores = { 30, 90, 10, 60, 90, 20 };
        // Six scores go into a table of five. The 10 drops out, and the 90s keep their order of
        // entry, so the rows are 90, 90, 60, 30, 20, named P1 P4 P3 P0 P5. The lowest kept score
        // is 20, so 15 fails and 25 qualifies.
        for (int i = 0; i < scores.length; i++) {
            data.addHighScore("P" + i, scores[i], 0, 1);
        }
        RankEntry[] rows = data.loadRecords();
        assertEquals("P1 P4 P3 P0 P5", rows[0].name + " " + rows[1].name + " " + rows[2].name + " " + rows[3].name + " " + rows[4].name);
        assertFalse(data.isHighScore(15, 0, 1));
        assertTrue(data.isHighScore(25, 0, 1));
    }
}

package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;

import scoreserver.ScoreServer;

/** Game over, initials, the high-score table, submission (cancelled, then sent) and reset. */
public class ScoresTest {
    private static final char[] GRID = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 -.!<>".toCharArray();

    @Test
    public void aScoreIsEnteredShownSubmittedAndReset() throws Exception {
        DeepAbyssMIDlet midlet = (DeepAbyssMIDlet) Emulator.start("deepabyss.jad");
        GameScreen game = Play.screen();
        Play.await(game, "state", GameScreen.stateMenu);
        Emulator.key(Emulator.FIRE);
        Play.startLevel(game);
        Play.walk(game, 0, 600); // over the emerald
        Play.set(game, "lives", 0); // the last try: the lava ends the game
        Emulator.pause(16000); // the lava of depth 1 rises after 20 s
        Play.awaitCommand("Done");

        Object menus = Play.field(midlet, "screenManager");
        int at = Play.get(menus, "selected");
        Play.menu(new int[] { Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE });
        String initials = new String(GRID, at, 3);
        Emulator.command("Done");
        Play.awaitCommand("Submit");
        NamedRange best = midlet.getScores()[0];
        assertEquals(initials, best.name);
        assertEquals(1, best.start); // level
        assertEquals(10, best.end); // score
        assertEquals(initials, midlet.getPlayerName());

        // A server that never answers: Close cancels, No goes back to the table.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        midlet.setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
        Emulator.command("Submit");
        Play.awaitForm("Submit scores");
        Emulator.command("OK");
        Play.awaitForm("Sending");
        Emulator.command("Close");
        Play.awaitForm("Cancelled");
        Emulator.command("No");
        Play.awaitCommand("Submit");

        // Sent again to the score server: the rank it computed, the rows marked sent.
        ScoreServer server = ScoreServer.start(0);
        try {
            midlet.setUrl("http://127.0.0.1:" + server.getPort() + "/highscore");
            Emulator.command("Submit");
            Play.awaitForm("Submit scores");
            Emulator.command("OK");
            Play.awaitForm("Scores sent");
            Map<String, String> sent = server.getReceived().get(0);
            assertEquals(initials, sent.get("n0"));
            assertEquals("1", sent.get("l0"));
            assertEquals("10", sent.get("s0"));
            assertEquals("en", sent.get("lang"));
            assertEquals(1, new GameStorage().getSettingValue(5));
            assertFalse(midlet.hasUnsentScores()); // no unsent rows
        } finally {
            server.stop();
            silent.close();
        }
        Emulator.command("OK");
        Play.awaitCommand("Reset");
        Emulator.command("Reset");
        Play.awaitForm("Reset scores");
        Emulator.command("Yes");
        Emulator.waitForScreen(GameScreen.class);
        Emulator.pause(300);
        assertEquals("---", midlet.getScores()[0].name);
        assertTrue(midlet.getScores()[0].end == 0);

        // The table's order: score first, then the lower level; five rows at most.
        GameStorage store = new GameStorage();
        store.addHighScore("AAA", 50, 0, 2);
        store.addHighScore("BBB", 70, 0, 3);
        assertEquals(2, store.addHighScore("CCC", 50, 0, 1));
        store.addHighScore("DDD", 20, 0, 1);
        store.addHighScore("EEE", 30, 0, 1);
        assertFalse(store.isHighScore(20, 0, 1));
        assertEquals(4, store.addHighScore("FFF", 40, 0, 1)); // in place of the fifth
        NamedRange[] table = midlet.getScores();
        String order = "";
        for (int i = 0; i < table.length; i++) {
            order += table[i].name + table[i].end + " ";
        }
        assertEquals("BBB70 CCC50 AAA50 FFF40 EEE30 ", order);
    }
}

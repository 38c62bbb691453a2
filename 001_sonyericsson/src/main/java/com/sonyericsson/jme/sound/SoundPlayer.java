/*
 * Holds one lazily created instance that caches a Player per sound file name. play builds the
 * player from /sounds/ on first use and reuses it afterwards; the enabled flag blocks play, and
 * turning sound off stops every cached player. close closes and forgets all players, so the next
 * play builds them again.
 */
package com.sonyericsson.jme.sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays the application's sounds from /sounds/, one player per file, while sound is on.
 */
public final class SoundPlayer {

    private static SoundPlayer instance;

    private final Hashtable players = new Hashtable();

    private boolean enabled = true;

    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void setSoundEnabled(boolean on) {
        enabled = on;
        // Turning sound back on starts nothing; only later play calls are heard.
        if (!on) {
            try {
                stopAll();
            } catch (MediaException e) {
            }
        }
    }

    public void setMuted(boolean muted) {
        setSoundEnabled(!muted);
    }

    /**
     * Plays the named sound once, or over and over when loop is true; nothing while sound is off.
     */
    public synchronized void play(String name, boolean loop) throws MediaException {
        if (!enabled) {
            return;
        }
        // The cache key is the name exactly as passed, so the same file under two spellings gets
        // two players.
        Player player = (Player) players.get(name);
        if (player == null) {
            InputStream in = getClass().getResourceAsStream("/sounds/" + name);
            if (in == null) {
                throw new MediaException(name);
            }
            try {
                // A name ending in .mid is opened as audio/midi; any other name as audio/mpeg.
                player = Manager.createPlayer(in, name.endsWith(".mid") ? "audio/midi" : "audio/mpeg");
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            players.put(name, player);
        }
        // Stopped first because setLoopCount is rejected while a player is started.
        player.stop();
        // -1 repeats without end and 1 plays a single time.
        player.setLoopCount(loop ? -1 : 1);
        player.start();
    }

    public synchronized void stop(String name) throws MediaException {
        Player player = (Player) players.get(name);
        if (player != null) {
            player.stop();
        }
    }

    public synchronized void stopAll() throws MediaException {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).stop();
        }
    }

    public synchronized void close() throws MediaException {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        // Closed players cannot be used again, so clearing the table makes play create fresh ones.
        players.clear();
    }
}

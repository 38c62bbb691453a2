package com.sonyericsson.framework.system;

import com.sonyericsson.jme.sound.SoundPlayer;

import javax.microedition.media.MediaException;

/**
 * Frees what the application holds while it is paused or closing.
 */
public final class ResourceManager {

    public static void releaseResources() {
        try {
            SoundPlayer.getInstance().close();
        } catch (MediaException e) {
        }
        System.gc();
    }
}

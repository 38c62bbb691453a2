package com.sonyericsson.scene;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for a game state. A game consists of several controllable objects.
 * A scene object is the entry point to all user interaction.
 */
public abstract class Scene {

    /** Scene width. */
    public int width;

    /** Scene height. */
    public int height;

    /** Canvas object. */
    public SceneCanvas canvas;

    /** Indicates that the scene is repainted on every frame. */
    public boolean busy;

    /** Flag indicating if the scene object should be kept when it is popped. */
    public boolean persistent = true;

    /** Indicates that the scene polls the key states on every frame. */
    public boolean pollsKeys = true;

    /**
     * Setup the scene, called before paint, onPause, onResume is called.
     *
     * @param iCanvasWidth canvas width
     * @param iCanvasHeight canvas height
     * @param iCanvas parent canvas
     */
    public void setup(final int iCanvasWidth, final int iCanvasHeight, final SceneCanvas iCanvas) {
        this.width = iCanvasWidth;
        this.height = iCanvasHeight;
        this.canvas = iCanvas;
    }

    /**
     * Paint call from MIDP.
     *
     * @param m a graphics object to use
     */
    public abstract void paint(Graphics m);

    /**
     * Callback when a key is pressed.
     *
     * @param keyState to switch in case of
     * @return boolean is redraw needed
     */
    public abstract boolean onKeyPressed(int keyState);

    /**
     * Switch call, call when the scene is entered.
     *
     * @param params Input data hash
     */
    public abstract void onEnter(Hashtable params);

    /** onPause() handler. */
    public abstract void onPause();

    /** onResume() handler. */
    public abstract void onResume();

    /**
     * Callback when a key is released.
     * @param keyState the key number
     * @return boolean is redraw needed
     */
    public boolean onKeyReleased(final int keyState) {
        return false;
    }

    /**
     * Callback when a key is repeat pressed.
     * @param keyState the key number
     * @return boolean is redraw needed
     */
    public boolean onKeyRepeated(final int keyState) {
        return false;
    }

    /** Release resources here. Called when the scene is disposed. */
    protected void dispose() {
    }
}

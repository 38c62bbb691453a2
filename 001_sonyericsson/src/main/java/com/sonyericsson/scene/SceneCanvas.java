package com.sonyericsson.scene;

import com.sonyericsson.app.AppMidlet;
import com.sonyericsson.i18n.GraphicsUtils;

import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A <code>GameCanvas</code> implementation. This is the root element making up
 * a MIDP program. The canvas can have a number of scenes, which are shown
 * and kept on a scene stack.
 */
public final class SceneCanvas extends GameCanvas implements Runnable {

    /** Is the game paused. */
    private boolean paused;

    /** Count FPS. */
    private int frameCount = 0;

    /** Count FPS. */
    private long lastFpsTime = 0L;

    /** Current active scene. */
    private volatile Scene currentScene;

    /** Id of the current active scene. */
    private Integer currentSceneId;

    public final int getCurrentStateId() {
        return currentSceneId.intValue();
    }

    /** Scene objects. */
    private Scene[] scenes;

    /** Scene classes. */
    private Class[] sceneClasses;

    /** Scene backstack. */
    private Stack sceneStack = new Stack();

    /** Is the game running. */
    private boolean running;

    /** Main application graphics object. */
    private Graphics graphics;

    /** Make a explicite redraw on paint event. */
    private boolean needsRedraw;

    /** Is soft key pressed. */
    private boolean softKeyHeld;

    /** Is currently changing scenes. */
    private boolean transitioning;

    /** Reference to the parent MIDlet. */
    private AppMidlet midlet;

    /** Error recorded while running a scene. */
    private Throwable error;

    /** Screen width of the canvas. */
    private int screenWidth;

    /** Screen heigth of the canvas. */
    private int screenHeight;

    /**
     * MIDP Canvas implementation. This is the root element making up a MIDP program.
     * 
     * @throws NullPointerException
     *             if the classes parameter is null
     */
    public SceneCanvas(final AppMidlet m, final Class[] classes) {
        super(false);
        this.midlet = m;
        setFullScreenMode(true);

        this.screenWidth = getWidth();
        this.screenHeight = getHeight();

        sceneClasses = classes;

        scenes = new Scene[sceneClasses.length];
        running = true;

        needsRedraw = true;
    }

    /**
     * Dispose a certain scene (called internally).
     * @param i scene id
     */
    private void disposeScene(final int i) {
        scenes[i].dispose();
        scenes[i] = null;
        System.gc();
    }

    public final void run() {
        graphics = getGraphics();

        long startTime = 0L;
        long endTime = 0L;
        long renderDur = 0L;
        while (running) {
            if (currentScene != null) {

                startTime = System.currentTimeMillis();

                if (!transitioning) {
                    try {
                        if (currentScene.pollsKeys) {
                            int keyStates = getKeyStates();
                            if (keyStates != 0) {
                                synchronized (this) {
                                    if (needsRedraw) {
                                        currentScene.onKeyPressed(keyStates);
                                    } else {
                                        needsRedraw = currentScene.onKeyPressed(keyStates);
                                    }
                                }
                            }
                        }

                        // GAME STATE ANIMATION
                        if (currentScene.busy) {
                            synchronized (this) {
                                currentScene.paint(graphics);
                            }
                        } else {
                            synchronized (this) {
                                if (needsRedraw) {
                                    currentScene.paint(graphics);
                                    needsRedraw = false;
                                }
                            }
                        }

                    } catch (Exception ex) {
                        error = ex;
                        ex.printStackTrace();
                    } catch (OutOfMemoryError er) {
                        error = er;
                        er.printStackTrace();
                    }

                    // Print the error recorded while running the scene
                    if (error != null) {
                        printError(graphics, error);
                    }
                }

                // Flush the graphics to the screens back-buffer
                flushGraphics();

                // Sleep if the amount of time that last frame took was below
                // the target frame rate
                endTime = System.currentTimeMillis();
                renderDur = endTime - startTime;

                if (renderDur < 0) {
                    renderDur = -renderDur;
                }

                if (endTime - lastFpsTime > 1000) {
                    lastFpsTime = System.currentTimeMillis();
                    frameCount = 0;
                } else {
                    frameCount++;
                }

                if (renderDur <  20) {
                    try {
                        Thread.sleep(20 - renderDur);
                    } catch (InterruptedException ie) {
                        throw new IllegalStateException(ie.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Draws the short class name of an error in red.
     * @param g graphics to draw with
     * @param t the error to show
     */
    private void printError(final Graphics g, final Throwable t) {
        g.setColor(255, 0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        String name = t.getClass().getName();
        String shortName = name.substring(name.lastIndexOf('.') + 1, name.length());
        g.drawString(shortName,
                GraphicsUtils.textAlignOffset(shortName, g.getFont(), screenWidth, true, 2),
                GraphicsUtils.textAlignOffset(shortName, g.getFont(), screenHeight, false, 16), 0);
    }

    /**
     * Push a logical scene to the stack. If one already exists, suspend the
     * current scene.
     *
     * @param newSceneId the new logical scene to show
     * @param params
     *            scene parameters
     * @param push
     *            should the current scene bee pushed to the backstack
     */
    public final synchronized void pushScene(final int newSceneId,
            final Hashtable params, final boolean push) {
        // Dispose scene
        if (currentSceneId != null
                && !sceneStack.contains(currentSceneId)
                && !scenes[currentSceneId.intValue()].persistent) {
            disposeScene(currentSceneId.intValue());
        }

        currentSceneId = new Integer(newSceneId);

        if (sceneStack.contains(currentSceneId)) {
            Integer scene;
            while (!sceneStack.isEmpty()) {
                scene = (Integer) sceneStack.peek();
                if (scene.equals(currentSceneId)) {
                    break;
                }
                sceneStack.pop();
                if (!scenes[scene.intValue()].persistent) {
                    disposeScene(scene.intValue());
                }
            }
        } else if (push) {
            sceneStack.push(currentSceneId);
        }

        showScene(newSceneId, params);
    }

    /**
     * Pop the top scene from the stack and show it, result in a change of
     * scene.
     *
     * @param iParams parameters
     */
    public final synchronized void popScene(final Hashtable iParams) {
        if (sceneStack.isEmpty()) {
            throw new IllegalStateException("Cannot back with an empty stack!");
        }

        Integer scene = (Integer) sceneStack.peek();
        if (scene.equals(currentSceneId)) {
            sceneStack.pop();
            scene = (Integer) sceneStack.peek();
        }

        if (!scenes[currentSceneId.intValue()].persistent) {
            disposeScene(currentSceneId.intValue());
        }

        currentSceneId = scene;

        showScene(scene.intValue(), null);
    }

    /**
     * Peek where to go back to.
     * @return the previous scene
     */
    public final synchronized int peekPreviousSceneId() {
        if (sceneStack.isEmpty()) {
            return -1;
        }

        Integer scene = (Integer) sceneStack.peek();
        if (scene.equals(currentSceneId)) {
            if (sceneStack.size()  > 1) {
                scene = (Integer) sceneStack.elementAt(sceneStack.size() - 2);
                return scene.intValue();
            } else {

                return -1;
            }
        }
        return scene.intValue();
    }

    /**
     * Returns the current display object.
     * @return a <code>Display</code> object for the parent <code>AppMidlet</code>
     */
    public final Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    /** Resume the current active scene. */
    public final synchronized void resume() {
        if (paused) {
            if (currentScene != null) {
                currentScene.onResume();
            }
            this.paused = false;
        }

        synchronized (this) {
            needsRedraw = true;
        }

    }

    /** Pause the current active scene. */
    public final synchronized void pause() {
        if (!this.paused) {
            if (currentScene != null) {
                currentScene.onPause();
            }
            this.paused = true;
        }
    }

    /** Hide notification. */
    protected final void hideNotify() {
        pause();
    }

    /** Show notify. */
    protected final void showNotify() {
        resume();
    }

    /** End the game. */
    public final void quit() {
        try {
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            System.out.println("Error by closing the midlet: " + e.getMessage());
        }
    }

    /**
     * Reset the scene stack, keeping all scene objects.
     */
    public final synchronized void resetStack() {
        disposeScenes(false);
    }

    /**
     * Reset the scene stack and optionally dispose scenes. The current scene is never disposed.
     * @param current if true, all scenes except the current one are disposed
     */
    public final synchronized void disposeScenes(final boolean current) {
        sceneStack.removeAllElements();
        for (int i = (scenes.length - 1); i > -1; i--) {
            Scene scene = scenes[i];
            if (scene != null) {
                if (scene != currentScene && current) {
                    disposeScene(i);
                }
            }
        }
    }

    /**
     * Key released event from MIDP.
     * <p>See <code>Canvas.keyReleased()</code> for usage example.</p>
     * @param keyCode a code for the pressed key
     */
    protected final void keyReleased(final int keyCode) {
        int keyPressed = keyCode;
        if (keyCode == KEY_STAR) {
            keyPressed = -11;
        }
        if (keyPressed == -11 && softKeyHeld) {
            keyPressed(keyCode);
            softKeyHeld = false;
        }

        if (!(isSoftKey(keyPressed) || isDigitKey(keyPressed))) {
            keyPressed = getGameAction(keyPressed);
        }

        synchronized (this) {
            try {
                if (needsRedraw) {
                    currentScene.onKeyReleased(keyPressed);
                } else {
                    needsRedraw = currentScene.onKeyReleased(keyPressed);
                }
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                error = e;
                e.printStackTrace();
            }
        } // ENDOF synchronized
    }

    /**
     * Mark the current scene dirty, initiating a paint-run.
     */
    public final void markDirty() {
        synchronized (this) {
            needsRedraw = true;
        }
    }

    /**
     * Key repeated event from MIDP.
     * <p>See <code>Canvas.keyRepeated()</code> for usage example.</p>
     * @param keyCode a code for the pressed key
     */
    protected final void keyRepeated(final int keyCode) {
        int keyPressed = keyCode;
        if (keyCode == KEY_STAR) {
            keyPressed = -11;
        }
        if (keyPressed == -11) {
            softKeyHeld = false; // repeats of this key are not passed on
            return;
        }

        if (!(isSoftKey(keyPressed) || isDigitKey(keyPressed))) {
            keyPressed = getGameAction(keyPressed);
        }

        synchronized (this) {
            try {
                if (needsRedraw) {
                    currentScene.onKeyRepeated(keyPressed);
                } else {
                    needsRedraw = currentScene.onKeyRepeated(keyPressed);
                }
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                error = e;
                e.printStackTrace();
            }
        } // ENDOF synchronized
    }

    /**
     * Key pressed event from MIDP.
     * <p>See <code>Canvas.keyPressed()</code> for usage example.</p>
     * @param keyCode a code for the pressed key
     */
    protected final void keyPressed(final int keyCode) {
        int keyPressed = keyCode;
        if (keyCode == KEY_STAR) {
            keyPressed = -11;
        }
        if (keyPressed == -11 && !softKeyHeld) {
            softKeyHeld = true;
            return;
        }
        if (currentScene.pollsKeys && !isSoftKey(keyPressed)) {
            return;
        }

        if (!(isSoftKey(keyPressed) || isDigitKey(keyPressed))) {
            keyPressed = getGameAction(keyPressed);
        }

        synchronized (this) {
            try {
                if (needsRedraw) {
                    currentScene.onKeyPressed(keyPressed);
                } else {
                    needsRedraw = currentScene.onKeyPressed(keyPressed);
                }
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                error = e;
                e.printStackTrace();
            }
        } // ENDOF synchronized
    }


    /**
     * Check if passed key is one of the device specific special keys.
     * @param key key to check
     * @return true if soft key, else false
     */
    private static boolean isSoftKey(final int key) {
        return ((key == -7)
                || (key == -6)
                || (key == -11)
                || (key == -8));
    }

    /**
     * Check if the passed key is a digit key.
     * @param key the key to check
     * @return true if the key is digit, else no
     */
    private static boolean isDigitKey(final int key) {
        return ((key == KEY_NUM1)
                || (key == KEY_NUM2)
                || (key == KEY_NUM3)
                || (key == KEY_NUM4)
                || (key == KEY_NUM5)
                || (key == KEY_NUM6)
                || (key == KEY_NUM7)
                || (key == KEY_NUM8)
                || (key == KEY_NUM9));
    }

    /**
     * Create the game state.
     *
     * @param sceneId id number for the new scene
     * @return the new Scene.
     */
    private Scene createScene(final int sceneId) {
        Scene scene = null;
        Class className = sceneClasses[sceneId];
        try {
            scene = (Scene) className.newInstance();
        } catch (InstantiationException ex) {
            throw new IllegalStateException(ex.getMessage());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }

        scene.setup(getWidth(), getHeight(), this);

        return scene;
    }

    /**
     * Show a scene console, changing scene.
     *
     * @param id id number of the scene to show
     * @param params context parameters
     */
    private void showScene(final int id, final Hashtable params) {
        if (scenes[id] == null) {
            scenes[id] = createScene(id);
        }

        transitioning = true;
        try {
            currentScene = scenes[id];
            currentScene.onEnter(params);
            if (graphics != null) {
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            }
            synchronized (this) {
                needsRedraw = true;
            }
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            error = e;
            e.printStackTrace();
        } finally {
            transitioning = false;
        }
        return;
    }

    /** Size changed handler from MIDP. */
    protected final void sizeChanged(final int width, final int height) {
        if (width != screenWidth || height != screenHeight) {
            setFullScreenMode(true);
            return;
        }

        super.sizeChanged(width, height);
    }
}

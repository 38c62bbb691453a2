/*
 * Shows an off-screen rendering of a ForestScreen as a scene background. The view, its buffer and
 * the last seen character and rating are static, so every instance shares them. paint compares the
 * character setting and SessionManager.computeRating with the last values. A character change
 * redraws the view on the painting thread and publishes buffer as frame. A rating-only change
 * notifies the worker started by the constructor, which applies the rating, repaints into the
 * buffer and marks the canvas dirty. Drawing into the buffer locks cachedView, and waking uses
 * this as the monitor.
 */
package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.greenapp.scene.ForestScreen;
import com.sonyericsson.app.greenapp.action.SessionManager;
import com.sonyericsson.scene.Scene;
import com.sonyericsson.scene.SceneCanvas;
import com.sonyericsson.i18n.GraphicsUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProfileBackground extends Scene
    implements Runnable
{

    private Image background;
    private static SessionManager userProfile;
    private static SettingsStore appSettings;
    public static ForestScreen cachedView;
    private static Image buffer = null;
    private static Graphics bufferGraphics = null;
    private static Image frame = null;
    /**
     * Integer.MIN_VALUE makes the first paint see a change for any ordinary setting value.
     */
    private static int lastCharacter = Integer.MIN_VALUE;
    private static int lastRating = Integer.MIN_VALUE;
    private static boolean needsRedraw = false;

    public ProfileBackground(Image image, boolean flag)
    {
        background = image;
        appSettings = SettingsStore.getInstance();
        userProfile = SessionManager.getInstance();
        busy = true;
        needsRedraw = true;
        // Each instance starts its own worker, which loops forever waiting on this instance.
        Thread thread = new Thread(this, "Profile background thread.");
        thread.start();
    }

    public final void setup(int width, int height, SceneCanvas canvas)
    {
        super.setup(width, height, canvas);
        background = GraphicsUtils.fitImage(background, width, height, false);
    }

    // Repaints the cached view into the buffer each time paint() wakes this thread
    public final void run()
    {
        do
        {
            synchronized(this)
            {
                // The worker can run before paint has created the view and buffer, so it draws
                // only once all three exist.
                if(cachedView != null && bufferGraphics != null && canvas != null)
                {
                    synchronized(cachedView)
                    {
                        cachedView.applyRating();
                        cachedView.paint(bufferGraphics);
                    }
                    canvas.markDirty();
                }
                try
                {
                    wait();
                }
                catch(InterruptedException e) { }
            }
        } while(true);
    }

    public final void paint(Graphics graphics)
    {
        int character = appSettings.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.STATUS_REPRESENTATION_CHARACTER_SELECTED");
        int rating = SessionManager.computeRating();
        boolean changed = false;
        // lastCharacter tracks the character setting and lastRating tracks the rating. Only a
        // setting change forces a full redraw on this thread. A rating change alone just wakes the
        // worker.
        if(character != lastCharacter || rating != lastRating)
        {
            if(character != lastCharacter)
                needsRedraw = true;
            lastCharacter = character;
            lastRating = rating;
            changed = true;
            System.gc();
        }
        if(changed)
        {
            if(cachedView == null)
            {
                cachedView = new ForestScreen();
                // The hidden command bar and cleared commands let the view fill the buffer as a
                // plain picture.
                cachedView.setup(width, height, canvas);
                cachedView.clearCommands();
                cachedView.setCommandBarVisible(false);
            }
            if(buffer == null)
            {
                // The buffer is sized once from the first instance's width and height and kept for
                // later instances.
                buffer = Image.createImage(width, height);
                bufferGraphics = buffer.getGraphics();
            }
            if(needsRedraw)
            {
                synchronized(cachedView)
                {
                    cachedView.onEnter((Hashtable)null);
                    cachedView.paint(bufferGraphics);
                }
                // frame is set only here, so the image drawn below is null until a first full
                // redraw. After that, frame and buffer are the same image, so the worker's later
                // repaints show up without reassigning frame.
                frame = buffer;
                needsRedraw = false;
            } else
            {
                synchronized(this)
                {
                    notify();
                }
            }
        } else
        if(busy)
            cachedView.paint(bufferGraphics);
        graphics.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final boolean onKeyPressed(int i)
    {
        return false;
    }

    public final void onEnter(Hashtable hashtable)
    {
    }

    public final void onPause()
    {
    }

    public final void onResume()
    {
    }

}

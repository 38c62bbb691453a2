package com.sonyericsson.app;

import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.LocaleManager;
import com.sonyericsson.i18n.StringSplitter;
import com.sonyericsson.jme.ui.UiHooks;
import com.sonyericsson.jme.ui.SoftKeyBar;
import com.sonyericsson.scene.SceneCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet class which initialize JME rendering engine and supports UI hooking.
 */
public class AppMidlet extends MIDlet {

    /** Flag which shows if pauseApp was called. */
    protected boolean paused;

    /** Canvas for this MIDlet. */
    protected SceneCanvas canvas;

    /**
     * Creates a new MIDlet for JME rendering.
     */
    public AppMidlet() {
        // The canvas is built first because the image variant below is chosen from its width and
        // height. Both overridable methods run inside this constructor, so overrides execute
        // before a subclass's own field initializers.
        canvas = new SceneCanvas(this, getPreloadClasses());

        ImageCache.setVariant(
            canvas.getWidth(),
            canvas.getHeight());
        
        UiHooks.setCurrent(createHost());

        String value = getAppProperty("SEMC-Supported_Locales");
        if (value != null) {
            LocaleManager.setLocales(
                StringSplitter.split(value, ','));
        }
        
        value = getAppProperty("SEMC-Support_3SK");
        // Touch mode is on only when the property equals "true" in any letter case; a missing
        // property or any other value turns it off.
        SoftKeyBar.setTouchMode(value != null ? value.toLowerCase().equals("true") : false);
        
        // Started last, so the canvas runs only after hooks, locales and touch mode are set.
        Thread t = new Thread(canvas);
        t.start();
    }

    /**
     * Called when application is started for the first time,
     * and when returning from paused mode.
     */
    public void startApp() {
        // The first start only shows the canvas; resume is called only after a pause.
        if (paused) {
            canvas.resume();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Called when application is interrupted.
     */
    public void pauseApp() {
        canvas.pause();
        // The flag is never cleared, so every startApp after the first pause calls resume.
        paused = true;
    }

    /**
     * Called when application is terminated.
     * @param unconditional indicates whether it is required to clean
     * up resources and terminate. Not used.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Override to provide a customized <code>UiHooks</code> instance.
     * @return the UI hooks to install, or null.
     */
    protected UiHooks createHost() {
        return null;
    }

    /**
     * Override to provide the classes that need to be preloaded
     * by JME rendering engine.
     * @return classes that need to be preloaded.
     */
    protected Class[] getPreloadClasses() {
        return new Class[] {};
    }

}

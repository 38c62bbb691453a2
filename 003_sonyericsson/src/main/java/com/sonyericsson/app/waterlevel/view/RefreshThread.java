package com.sonyericsson.app.waterlevel.view;

import com.sonyericsson.app.waterlevel.view.gamecanvas.ReferenceAngleCanvas;

/**
 * Redraws the canvas on intervals.
 * 
 */
final class RefreshThread extends Thread {

    /**
     * Reference to the view to redraw.
     */
    private final ReferenceAngleView view;

    /**
     * Creates the thread to be started with the parent view as a reference.
     * 
     * @param parentView
     *            The view the thread will be updating.
     */
    RefreshThread(final ReferenceAngleView parentView) {
        // The view's canvas is set in the base constructor, which has finished before the thread
        // is started.
        this.view = parentView;
    }

    /**
     * The main method of the thread;
     */
    public final void run() {
        // Never exits: it redraws about four times a second, once per 250 ms. An interrupt only
        // prints a stack trace and the loop goes on.
        while (true) {
            ((ReferenceAngleCanvas) view.canvas).redraw();
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

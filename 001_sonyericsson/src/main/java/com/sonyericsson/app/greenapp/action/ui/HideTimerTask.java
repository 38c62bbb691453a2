package com.sonyericsson.app.greenapp.action.ui;

import java.util.TimerTask;

/**
 * Hides the action box when the timer fires.
 */
final class HideTimerTask extends TimerTask {
    /** form whose box is hidden. */
    private final ActionPromptForm owner;

    /**
     * Constructor.
     * @param measure form whose box is hidden.
     */
    HideTimerTask(final ActionPromptForm measure) {
        this.owner = measure;
    }

    /**
     * Slides the box out.
     */
    public final void run() {
        // Runs on the Timer thread. slideOut only changes fields; the movement itself happens in
        // later drawContent calls.
        ActionPromptForm.slideOut(owner);
    }
}

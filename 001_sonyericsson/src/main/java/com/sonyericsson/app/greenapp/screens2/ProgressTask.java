/*
 * Each timer run raises the screen's indicator by one through ProgressScreen.getIndicator. The
 * task cancels itself once the value reads exactly 100.
 */
package com.sonyericsson.app.greenapp.screens2;

import java.util.TimerTask;

/**
 * A class for indefinite progress bar animation
 *
 */
final class ProgressTask extends TimerTask {

    private final ProgressScreen screen;

    ProgressTask(final ProgressScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        ProgressScreen.getIndicator(screen).setValue(ProgressScreen.getIndicator(screen).getValue() + 1);

        if (ProgressScreen.getIndicator(screen).getValue() == 100) {
            cancel();
        }
    }
}

package com.sonyericsson.jme.ui;

import java.util.TimerTask;

/**
 * TimerTask that moves on from a dialog once its timeout
 * has passed.
 */
final class TimeoutTask extends TimerTask
{
    /**
     * The dialog that needs to be dismissed.
     */
    private final MessageDialog owner;

    /**
     * Creates a new TimerTask for dismissing the dialog.
     *
     * @param d the dialog that needs to be dismissed
     *        after a timeout.
     */
    TimeoutTask(MessageDialog d)
    {
        owner = d;
    }

    public final void run()
    {
        // The finished check and the flag update run under the canvas lock, so they act as one
        // step against others holding that lock.
        synchronized (owner.canvas)
        {
            if (!MessageDialog.isFinished(owner))
            {
                // A nextState of -1 means there is no next scene, so the dialog is just popped.
                if (owner.nextState != -1)
                {
                    owner.canvas.pushScene(
                        owner.nextState, owner.nextStateContext, true);
                }
                else
                {
                    owner.canvas.popScene(null);
                }
                MessageDialog.setFinished(owner, true);
                owner.timer.cancel();
                owner.timer = null;
            }
        }
    }
}

/*
 * Runs once from a Timer and moves the owner MIDlet's setup workflow forward by at most one step.
 */
package com.sonyericsson.app.greenapp.midlet;

import java.util.TimerTask;

final class WorkflowTask
    extends TimerTask
{
    WorkflowTask(GreenAppMIDlet greenAppMIDlet)
    {
        owner = greenAppMIDlet;
    }

    public final void run()
    {
        if (owner.hasMoreElements())
            owner.nextElement();
    }

    private final GreenAppMIDlet owner;
}

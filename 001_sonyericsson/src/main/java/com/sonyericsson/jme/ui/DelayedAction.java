/*
 * Captures a dialog, tag, text, callback form and enabled flag, then when run may pass the flag to
 * the callback's onFocusChanged.
 */
package com.sonyericsson.jme.ui;

import com.sonyericsson.app.greenapp.action.ui.ActionPromptForm;

final class DelayedAction implements Runnable
{
    private final ActionPromptForm callback;
    private final String tag;
    private final String text;
    private final boolean enabled;
    private final MessageDialog owner;

    DelayedAction(MessageDialog d, String t, ActionPromptForm cb, String text, boolean e)
    {
        owner = d;
        tag = t;
        callback = cb;
        this.text = text;
        enabled = e;
    }

    public final void run()
    {
        if ((owner.dialogType & 2) != 0
            && (tag != null))
        {
            if (tag.equals(""))
            {
            }
        }
        else if ((owner.dialogType & 4) != 0)
        {
            // Reached only when bit 4 of dialogType is set and either bit 2 is clear or the tag is
            // null.
            callback.onFocusChanged(enabled);
        }
    }
}

package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Handles the edit command of an ItemForm and forwards
 * other commands to the form's CommandListener.
 */
final class FormCommandListener implements CommandListener
{
    /**
     * The ItemForm to process commands for.
     */
    private final ItemForm form;

    FormCommandListener(ItemForm f)
    {
        form = f;
    }

    public final void commandAction(Command c, Displayable d)
    {
        // The edit command focuses the item at focusIndex and never reaches the application
        // listener. Every other command is forwarded only when a listener is set.
        if (c == form.menuCommand)
        {
            final Widget item = form.getItem(form.focusIndex);
            item.onFocus();
        }
        else if (form.commandListener != null)
        {
            form.commandListener.commandAction(c, d);
        }
    }
}

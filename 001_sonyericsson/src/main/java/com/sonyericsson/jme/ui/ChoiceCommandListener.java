package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Catches selection commands from SelectableList
 * and relays the other commands to its CommandListener.
 */
final class ChoiceCommandListener implements CommandListener
{
    /**
     * The SelectableList to process commands for.
     */
    private final SelectableList list;

    ChoiceCommandListener(SelectableList sl)
    {
        list = sl;
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Check and uncheck apply to the list's current selection. Other commands reach the list's
        // listener only when one is set.
        if ((c == list.checkCommand) || (c == list.uncheckCommand))
        {
            list.setChecked(list.selectedIndex, c == list.checkCommand);
        }
        else if (list.commandListener != null)
        {
            list.commandListener.commandAction(c, d);
        }
    }
}

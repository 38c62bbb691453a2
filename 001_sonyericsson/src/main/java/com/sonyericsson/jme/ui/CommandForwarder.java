/*
 * Passes a command first to the owner's change listener. When propagate is false, it then passes
 * the command to the previous listener, unless the command is one of the owner's own.
 */
package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandForwarder implements CommandListener {
    private final boolean propagate;
    private final Widget owner;

    CommandForwarder(final Widget owner, final boolean propagate) {
        this.owner = owner;
        this.propagate = propagate;
    }

    public final void commandAction(final Command cmd, final Displayable disp) {
        boolean avoid = false;

        if (owner.changeListener != null) {

            owner.changeListener.commandAction(cmd, disp);

            if (!propagate) {
                for (int i = owner.commands.length - 1; i >= 0; i--) {
                    if (owner.commands[i] == cmd) {
                        avoid = true;
                        break;
                    }
                }
            }
        }

        // With propagate set to true, the previous listener is never called from here.
        if (!propagate && !avoid && owner.previousListener != null) {

            owner.previousListener.commandAction(cmd, disp);
        }
    }
}

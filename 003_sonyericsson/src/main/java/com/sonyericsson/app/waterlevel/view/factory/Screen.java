/*
 * Declares what every screen and level tool shares: onShow takes a Hashtable, getData returns one,
 * and setCommandListener registers the receiver of commands. The Command constants are implicitly
 * public static final, so each is a single instance shared by every implementer. All of them use
 * type OK and priority 0, so listeners can tell them apart only by reference or by label.
 */
package com.sonyericsson.app.waterlevel.view.factory;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public interface Screen {
    /**
     * Only the confirm and cancel labels are lowercase words; the other labels mostly repeat their
     * field names.
     */
    final Command CONFIRM_COMMAND = new Command("confirm", Command.OK,
            0);
    final Command CANCEL_COMMAND = new Command("cancel", Command.OK, 0);
    final Command LOCK_COMMAND = new Command("LOCK_COMMAND", Command.OK, 0);
    final Command UNLOCK_COMMAND = new Command("UNLOCK_COMMAND", Command.OK,
            0);
    final Command REFERENCE_ANGLE_COMMAND = new Command(
            "REFERENCE_ANGLE_COMMAND", Command.OK, 0);
    final Command HOLD_COMMAND = new Command("HOLD_COMMAND", Command.OK, 0);
    final Command UNHOLD_COMMAND = new Command("UNHOLD_COMMAND", Command.OK,
            0);
    final Command SHOW_MENU_COMMAND = new Command("SHOW_MENU_COMMAND",
            Command.OK, 0);
    final Command HIDE_MENU_COMMAND = new Command("HIDE_MENU_COMMAND",
            Command.OK, 0);
    final Command SHUTDOWN_COMMAND = new Command("SHUTDOWN_COMMAND",
            Command.OK, 0);
    final Command HORIZONTAL_TOOL_COMMAND = new Command(
            "HORIZONTAL_TOOL_COMMAND", Command.OK, 0);
    final Command VERTICAL_TOOL_COMMAND = new Command(
            "VERTICAL_TOOL_COMMAND", Command.OK, 0);
    final Command SURFACE_TOOL_COMMAND = new Command(
            "SURFACE_TOOL_COMMAND", Command.OK, 0);
    final Command FORTY_FIVE_TOOL_COMMAND = new Command(
            "FORTY_FIVE_TOOL_COMMAND", Command.OK, 0);
    final Command VIRTUAL_HORIZON_COMMAND = new Command(
            "VIRTUAL_HORIZON_COMMAND", Command.OK, 0);
    final Command ALL_LEVEL_TOOL_COMMAND = new Command(
            "ALL_LEVEL_TOOL_COMMAND", Command.OK, 0);
    /**
     * This label and the SHOW_HELP_COMMAND label end in SCREEN, not COMMAND, so code that matches
     * on the label must use these exact strings.
     */
    final Command SHOW_SETTINGS_COMMAND = new Command(
            "SHOW_SETTINGS_SCREEN", Command.OK, 0);
    final Command SHOW_HELP_COMMAND = new Command("SHOW_HELP_SCREEN",
            Command.OK, 0);
    final Command PLAY_SOUND_COMMAND = new Command("PLAY_SOUND_COMMAND",
            Command.OK, 0);

    public void onShow(Hashtable data);
    
    public Hashtable getData();
    
    public void setCommandListener(CommandListener listener);
}

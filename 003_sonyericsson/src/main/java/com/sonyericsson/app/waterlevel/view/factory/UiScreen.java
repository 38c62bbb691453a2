package com.sonyericsson.app.waterlevel.view.factory;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Defines the interface for screen based UI classes.
 *
 */
public interface UiScreen {
    
    /**
     * Interface fields are implicitly public, static and final, so every implementing screen
     * shares these same Command objects. All of them use type Command.OK with priority 0, so
     * listeners must tell them apart by identity, not by type.
     */
    static Command confirmCommand = new Command("confirm", Command.OK, 0);
    /**
     * Cancel is also typed Command.OK rather than Command.CANCEL, so the platform treats it like
     * confirm.
     */
    static Command cancelCommand = new Command("cancel", Command.OK, 0);
    /**
     * Lock and unlock, hold and unhold, and show and hide menu come in pairs. A screen can swap
     * one command for its partner to flip the state.
     */
    static Command lockCommand = new Command("LOCK_COMMAND",Command.OK, 0);
    static Command unlockCommand = new Command("UNLOCK_COMMAND",Command.OK, 0);
    static Command referenceAngleCommand = new Command("REFERENCE_ANGLE_COMMAND",
        Command.OK, 0);
    static Command holdCommand = new Command("HOLD_COMMAND",Command.OK, 0);
    static Command unholdCommand = new Command("UNHOLD_COMMAND",Command.OK, 0);
    static Command showMenuCommand = new Command("SHOW_MENU_COMMAND",Command.OK, 0);
    static Command hideMenuCommand = new Command("HIDE_MENU_COMMAND",Command.OK, 0);
    static Command shutdownCommand = new Command("SHUTDOWN_COMMAND",Command.OK, 0);
    static Command horizontalToolCommand = new Command("HORIZONTAL_TOOL_COMMAND",Command.OK, 0);
    static Command verticalToolCommand = new Command("VERTICAL_TOOL_COMMAND",Command.OK, 0);
    static Command surfaceToolCommand = new Command("SURFACE_TOOL_COMMAND",Command.OK, 0);
    static Command fortyFiveToolCommand = new Command("FORTY_FIVE_TOOL_COMMAND",Command.OK, 0);
    static Command virtualHorizonCommand = new Command("VIRTUAL_HORIZON_COMMAND",Command.OK, 0);
    static Command allLevelToolCommand = new Command("ALL_LEVEL_TOOL_COMMAND",Command.OK, 0);
    static Command showSettingsCommand = new Command("SHOW_SETTINGS_SCREEN",Command.OK, 0);
    static Command showHelpCommand = new Command("SHOW_HELP_SCREEN", Command.OK, 0);
    static Command playSoundCommand = new Command("PLAY_SOUND_COMMAND",Command.OK, 0);
    
    /**
     * Initializes the state of the canvas according to the state-vectors contained in 
     * parameter.
     * @param parameters The java.util.Hashtable containing information used for init.
     */
    void setState(Hashtable parameters);
    
    /**
     * Returns the currently used state as a java.util.Hashtable. 
     * @return state as a java.util.Hashtable.
     */
    Hashtable getState();

    /**
     * Sets the listener that receives the commands of this screen.
     * @param commandListener The object that will receive the callback
     *        lcdui.CommandListener.commandAction(Command,Displayable).
     */
    void setCommandListener(CommandListener commandListener);
}

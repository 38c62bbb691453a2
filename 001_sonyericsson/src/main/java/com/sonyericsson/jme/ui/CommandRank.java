package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Command;

/**
 * A helper class for ranking commands
 * based on their type and priority.
 */
final class CommandRank
{
    /**
     * The command of this command rank object.
     */
    Command command;

    /**
     * Constructs a command rank object.
     *
     * @param commandBar the command bar of the command
     *
     * @param command the command to be ranked
     */
    public CommandRank(SoftKeyBar commandBar, Command command)
    {
        this.command = command;
    }

    /**
     * Returns a numeric rank for this command,
     * made of a weight for its type plus its priority.
     *
     * @return a numeric value for ordering this
     * command in a list
     */
    public final int getRank()
    {
        int type = command.getCommandType();

        // Add integer priority to class weight.
        int val = command.getPriority();
        // Type weights are a million apart, so priority orders commands only within one type while
        // its magnitude stays under 1000000. E.g. OK with priority 5 ranks 2000005, below CANCEL
        // with priority 0 at 3000000.
        switch (type)
        {
            case Command.BACK:
                val += 7000000;
                break;
            case Command.CANCEL:
                val += 3000000;
                break;
            case Command.OK:
                val += 2000000;
                break;
            case Command.HELP:
                val += 6000000;
                break;
            case Command.SCREEN:
                val += 5000000;
                break;
            case Command.ITEM:
                val += 4000000;
                break;
            case Command.EXIT:
                val += 8000000;
                break;
            case Command.STOP:
                val += 1000000;
                break;
            default:
                // A type outside the eight listed gets no weight and is rejected, so callers must
                // catch this for custom types.
                throw new IllegalArgumentException("Invalid command type: " + type);
        }

        return val;
    }
}

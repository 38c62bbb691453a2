/*
 * Shows a paged welcome text with a check item below it that records whether the welcome text
 * should be skipped on later starts. The check and uncheck commands swap each other in the command
 * bar while toggling the item, so only one of them is offered at a time. On entry the item is
 * measured and the text area shrunk to leave room for it, and drawContent then draws the text
 * inset with the item aligned below it. The done command saves the skip flag to the settings store
 * when the item is checked, then advances the workflow enumeration passed in the entry parameters.
 */
package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.jme.ui.TextPager;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.TextResources;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The state to present the welcome text and the checkbox item
 * whether to skip the welcome screen next time.
 */
public class WelcomeState extends TextPager implements CommandListener {
    /** Command to close. */
    private Command doneCommand;
    /** Command to check the don't show again checkbox next time. */
    private Command checkCommand;
    /** Command to uncheck the don't show again checkbox next time. */
    private Command uncheckCommand;
    /** Required for the state changing through workflow. */
    private Enumeration workflowStates;
    /** The check item drawn to screen through drawContent. */
    private CheckItem skipNextTimeItem;

    /**
     * Constructor.
     */
    public WelcomeState() {
        super(TextResources.getText("JAVA_APP_GREEN_WELCOME"),
                TextResources.getText("JAVA_APP_GREEN_WELCOME_TEXT"));
        persistent = false;
        setAlignment(2);

        doneCommand = new Command(
                TextResources.getText("JAVA_APP_GREEN_DONE"),
                Command.OK, 0);
        checkCommand = new Command(TextResources.getUtilText(
                "JAVA_APP_SEMC_UTIL_CHECK"), Command.OK, 1);
        uncheckCommand = new Command(TextResources.getUtilText(
                "JAVA_APP_SEMC_UTIL_UNCHECK"), Command.OK, 1);

        addCommand(doneCommand);
        // The item starts unchecked, so only the check command is added here; the uncheck command
        // replaces it once the item is toggled.
        addCommand(checkCommand);
        setCommandListener(this);

        skipNextTimeItem = new CheckItem(TextResources.getText(
                "JAVA_APP_GREEN_SKIP_NEXT_TIME"));
        skipNextTimeItem.attach(this);
        skipNextTimeItem.setChecked(false);
    }

    /**
     * State setup method.
     *
     * @param params Parameters used in this state
     */
    public final void onEnter(Hashtable params) {
        super.onEnter(params);

        if (params != null) {
            workflowStates = (Enumeration)params.get(
                    "com.sonyerisson.app.greenapp.midlet.GreenAppMIDlet"
                            + ".PARAM_MIDLET_STATE_WORKFLOW");
        }
        
        // Metrics are updated first so that the content width and height read below are current.
        skipNextTimeItem.updateMetrics();
        skipNextTimeItem.setSize(skipNextTimeItem.getContentWidth() - 2,
                skipNextTimeItem.getContentHeight());
        // Shrinks the text area by the item height plus a 2-pixel gap so the paged text stays
        // clear of the item.
        areaHeight -= skipNextTimeItem.getContentHeight() + 2;
    }

    /**
     * {@inheritDoc}
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == doneCommand) {
            if (skipNextTimeItem.isChecked()) {
                // store the state in non-volatile store
                SettingsStore store = SettingsStore.getInstance();
                store.put(
                    "com.sonyericsson.app.greenapp.ui.WelcomeState."
                    + "NOT_SHOW_WELCOME", Boolean.TRUE);
                try {
                    // A failed save becomes an unchecked exception, which also skips the workflow
                    // advance below.
                    store.save();
                } catch (StorageException se) {
                    throw new IllegalStateException(
                            "Error to save the NOT_SHOW_WELCOME flag.");
                }
            }

            // move to the next step
            if (workflowStates != null && workflowStates.hasMoreElements()) {
                // Only the advance matters here; the returned element is discarded.
                workflowStates.nextElement();
            }
        } else if (cmd == checkCommand) {
            skipNextTimeItem.setChecked(true);
            removeCommand(checkCommand);
            addCommand(uncheckCommand);
        } else if (cmd == uncheckCommand) {
            skipNextTimeItem.setChecked(false);
            removeCommand(uncheckCommand);
            addCommand(checkCommand);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected final void drawContent(Graphics g, int x, int y, int w, int h) {
        int hh = skipNextTimeItem.getContentHeight();

        // The text gets a 6-pixel inset on each side, and its height loses the item height plus
        // 14; for example h = 200 and hh = 20 leave 166 pixels.
        super.drawContent(g, x + 6, y + 6, w - 12, h - hh - 14);

        // The 32 flag is Graphics.BOTTOM, so y moves down to place the item at the bottom of the
        // full height h.
        y += GraphicsUtils.alignOffset(hh, h,
                false, 32);
        // Focus is drawn before the content so that the item's text lies over its focus highlight.
        skipNextTimeItem.drawFocus(g, x, y,
                skipNextTimeItem.getContentWidth(), hh);
        skipNextTimeItem.drawContent(g, x, y,
                skipNextTimeItem.getContentWidth(), hh);
    }
}

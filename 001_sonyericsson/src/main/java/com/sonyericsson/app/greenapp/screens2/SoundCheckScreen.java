/*
 * Asks with Yes and No whether the app should play sound. commandAction applies the choice to
 * SoundPlayer, stores it with a sound-checked flag in SettingsStore and saves. It then advances
 * the workflow Enumeration, taken from onEnter's parameters, by one element. If saving fails, an
 * error dialog is shown and exitOnError makes the next onEnter quit the application. drawStripes
 * adds a speaker icon and drawContent prints the checking text.
 */
package com.sonyericsson.app.greenapp.screens2;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.jme.sound.SoundPlayer;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.ui.BaseScreen;

/**
 * Implements a sound test with option to disable sound for Green App
 *
 */
public class SoundCheckScreen extends BaseScreen implements CommandListener {

    /**
     * Advanced by one element per answer; the returned element is not used.
     */
    private Enumeration workflowState;

    /**
     * Set when saving fails and checked in onEnter, so the quit happens the next time this scene
     * is entered, not inside commandAction.
     */
    private boolean exitOnError;

    private Command yesCommand;
    private Command noCommand;
    private Image speakerIcon;

    public SoundCheckScreen() {
        super();

        setTitle(TextResources.getText("JAVA_APP_GREEN_SOUND"));

        persistent = false;

        // Commands
        yesCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_YES"), Command.OK, 0);
        noCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_NO"), Command.CANCEL, 0);

        addCommand(yesCommand);
        addCommand(noCommand);

        setCommandListener(this);

        speakerIcon = ImageCache.getImage("/images/speaker.png");
        // Keeps the inherited font's face and size but makes it bold.
        font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    }

    public final void onEnter(Hashtable params) {
        super.onEnter(params);
        // Null parameters keep the workflow from an earlier entry.
        if (params != null) {
            workflowState = (Enumeration) params.get("com.sonyerisson.app.greenapp.midlet.GreenAppMIDlet.PARAM_MIDLET_STATE_WORKFLOW");
        }
        if (exitOnError) {
            canvas.quit();
        }

    }

    public void commandAction(Command c, Displayable arg1) {
        if (c == yesCommand || c == noCommand) {
            // sound enabled / disabled
            SoundPlayer.getInstance().setMuted(c == noCommand);

            // save user sound settings
            SettingsStore settings = SettingsStore.getInstance();
            // Yes stores 0 and No stores 1, matching setMuted(c == noCommand) above: 0 goes with
            // sound on and 1 with muted.
            Integer soundState = new Integer(c == yesCommand ? 0 : 1);
            settings.put("com.sonyericsson.app.greenapp.settings.SettingScreen.SOUND", soundState);
            settings.put("com.sonyericsson.app.greenapp.util.GreenAppConstants.SOUND_CHECKED", Boolean.TRUE);

            // On a failed save the method returns before advancing the workflow. The mute state is
            // already applied in SoundPlayer but is not stored.
            try {
                settings.save();
            } catch (StorageException e) {
                showTimedDialog(
                        5,
                        32,
                        TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                        TextResources
                                .getText("JAVA_APP_GREEN_SETTINGS_ERROR_SAVE_CLOSE_APP"),
                                -1,
                                -1,
                                null);
                exitOnError = true;
                return;
            }
            // Guards against a workflow that was never passed in or is already exhausted, so
            // nextElement is only called when an element remains.
            if (workflowState != null && workflowState.hasMoreElements()) {
                workflowState.nextElement();
            }
        }
    }

    protected final void drawStripes(Graphics g, int x, int y, int width, int height) {
        // The stripes are drawn first so the speaker icon lands on top. Its x is the aligned
        // offset within the width plus 12, and its y is aligned with Graphics.BOTTOM within the
        // height minus the command bar.
        super.drawStripes(g, x, y, width, height);

        // Draw speaker.
        g.drawImage(speakerIcon, x + GraphicsUtils.imageAlignOffset(speakerIcon, width, true,
                0) + 12,
                y + GraphicsUtils.imageAlignOffset(speakerIcon, height - commandBarHeight,
                        false, Graphics.BOTTOM), Graphics.LEFT | Graphics.TOP);
    }

    protected final void drawContent(Graphics g, int x, int y, int w, int h) {
        GraphicsUtils.drawWrappedText(g, x, y, w, h,
                TextResources.getText("JAVA_APP_GREEN_SOUND_CHECKING"), font,
                Graphics.TOP | Graphics.VCENTER, textColor, false);
    }
}

/*
 * Selection list that saves the chosen language name into SettingsStore under the language
 * setting. If saving fails, it shows a timed dialog and sets exitPending, so the next onEnter
 * quits the canvas. If saving succeeds, it advances the workflow enumeration handed over by
 * onEnter.
 */
package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.jme.ui.SelectionList;
import com.sonyericsson.i18n.TextResources;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class LanguageScreen extends SelectionList
{

    private Enumeration workflowStates;
    private boolean exitPending;

    public LanguageScreen()
    {
        super(TextResources.getText("JAVA_APP_GREEN_LANGUAGE"));
        persistent = false;
    }

    public final void onEnter(Hashtable hashtable)
    {
        super.onEnter(hashtable);
        if(hashtable != null)
            workflowStates = (Enumeration)hashtable.get("com.sonyerisson.app.greenapp.midlet.GreenAppMIDlet.PARAM_MIDLET_STATE_WORKFLOW");
        if(exitPending)
            canvas.quit();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        super.commandAction(command, displayable);
        // getSize() > 0 keeps elementAt from being called on an empty list.
        if(command == selectCommand && getSize() > 0)
        {
            SettingsStore settingsstore = SettingsStore.getInstance();
            settingsstore.setString("com.sonyericsson.app.greenapp.settings.SettingScreen.SETTINGS_LANGUAGE", names.elementAt(getSelectedIndex()).toString());
            try
            {
                settingsstore.save();
            }
            catch(StorageException _ex)
            {
                showTimedDialog(5, 32, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), TextResources.getText("JAVA_APP_GREEN_SETTINGS_ERROR_SAVE_CLOSE_APP"), -1, -1, null);
                exitPending = true;
                return;
            }
            // One element is consumed per successful save. On a save failure the early return
            // leaves the enumeration untouched.
            if(workflowStates != null && workflowStates.hasMoreElements())
                workflowStates.nextElement();
        }
    }
}

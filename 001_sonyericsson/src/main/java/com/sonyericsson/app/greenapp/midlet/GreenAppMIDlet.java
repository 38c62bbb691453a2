/*
 * Checks free storage and screen size at construction, and shows a blocking alert if either check
 * fails. On a normal start it either seeds default settings or restores the saved ones, applies
 * locale and sound, saves, and 2.9 seconds later a WorkflowTask asks this class, as an
 * Enumeration, for the next setup step. The shared state field walks through the language,
 * content, sound-check and welcome steps, skipping each one whose stored setting already holds. It
 * finishes by clearing the scene stack and pushing scene 1. Settings are saved on start, pause and
 * destroy.
 */
package com.sonyericsson.app.greenapp.midlet;

import com.sonyericsson.i18n.LocaleManager;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.app.AppMidlet;
import com.sonyericsson.jme.sound.SoundPlayer;
import com.sonyericsson.framework.system.ResourceManager;
import com.sonyericsson.jme.ui.UiHooks;
import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.greenapp.util.StringConstants;
import com.sonyericsson.app.greenapp.screens2.GreenAppTheme;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GreenAppMIDlet
extends AppMidlet
implements Enumeration, CommandListener
{
/**
 * Current setup step. Its values 0x11, 0x13, 0x1d, 0x12 and 1 equal indexes filled in
 * getPreloadClasses, and -1 means the workflow is finished.
 */
private int state;
/**
 * Set by the constructor when a check fails; a non-null value makes startApp show only the alert.
 */
private String errorMessage;

public GreenAppMIDlet()
{
    // Starts at the language step, the first in the workflow order.
    this.state = 0x11;
    // The storage check runs first; if it fails, the resolution check and the first scene push are
    // skipped, and the message is formatted with 200 as the required amount.
    if (!hasEnoughStorage()) {
        errorMessage = TextResources.getFormattedText("JAVA_APP_GREEN_REQUIRED_MEMORY",
                new Object[] {new Integer(200).toString()});
        return;
    }
    if (hasSupportedResolution()) {
        // Scene 0 is pushed only when the current width-by-height string matches an entry.
        canvas.pushScene(0, null, false);
    } else {
        errorMessage = TextResources.getFormattedText("JAVA_APP_GREEN_RESOLUTION_NOT_SUPORTED",
                new Object[] {StringConstants.emptyStrings[0]});
    }
}

private static boolean hasEnoughStorage()
{
    RecordStore rs = null;
    try {
        // Opening with create set to true lets the free-space query work even on a first run,
        // before any settings exist.
        rs = RecordStore.openRecordStore("SETTINGS", true);
        // rs.getSizeAvailable() - Return the amount of storage available from a RecordStore.
        // 200 KB
        if (rs.getSizeAvailable() >= 204800) {
            return true;
        }
    } catch (RecordStoreException rse) {
    } finally {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
    // Any record store failure is reported as not enough storage, the same as too little space.
    return false;
}

/**
 * Skips forward over steps whose stored condition already holds, and returns true when a step
 * still needs showing; it pushes nothing itself. For example, with a known language stored but
 * content not yet loaded, state moves from 0x11 to 0x13 and true is returned.
 */
public boolean hasMoreElements()
{
    if (state == 0x11) {
        SettingsStore settingsStore = SettingsStore.getInstance();
        String languagePack = settingsStore.getString("com.sonyericsson.app.greenapp.settings.SettingScreen.SETTINGS_LANGUAGE");
        boolean languageAvailable = (LocaleManager.findLocale(languagePack) != null);
        if ( languageAvailable == false) {
            return true;
        }
        state = 0x13;
    }

    // The content, sound-check and welcome steps each stay pending until their boolean setting is
    // true.
    if (state == 0x13) {
        SettingsStore settingsStore = SettingsStore.getInstance();
        if (settingsStore.getBoolean("com.sonyericsson.app.greenapp.util.ContentLoader.CONTENT_LOADED") == false) {
            return true;
        }
        state = 0x1d;
    }

    if (state == 0x1d) {
        SettingsStore settingsStore = SettingsStore.getInstance();
        if (settingsStore.getBoolean("com.sonyericsson.app.greenapp.util.GreenAppConstants.SOUND_CHECKED") == false) {
            return true;
        }
        state = 0x12;
    }

    if (state == 0x12) {
        SettingsStore settingsStore = SettingsStore.getInstance();
        if (settingsStore.getBoolean("com.sonyericsson.app.greenapp.ui.WelcomeState.NOT_SHOW_WELCOME").booleanValue()
                == false) {
            return true;
        }
        state = 1;
    }

    // State 1 always has one element left, the final push; after it, state is -1 and this returns
    // false.
    if (state == 1) {
        return true;
    }
    return false;
}

/**
 * Relies on hasMoreElements having already moved state past satisfied steps. Each call shows one
 * scene and advances state along 0x11, 0x13, 0x1d, 0x12, 1.
 */
public Object nextElement()
{
    Hashtable params = new Hashtable();
    // The pushed scene receives this MIDlet under the workflow key.
    params.put("com.sonyerisson.app.greenapp.midlet.GreenAppMIDlet.PARAM_MIDLET_STATE_WORKFLOW", this);
    switch (state) {
        case 0x11:
            return enterState(0x11, 0x13, params);

        case 0x13:
            return enterState(0x13, 0x1d, params);

        case 0x1d:
            return enterState(0x1d, 0x12, params);

        case 0x12:
            return enterState(0x12, 1, params);

        case 1:
            // The final step clears the scene stack before pushing scene 1, then sets state to -1
            // so no further elements exist.
            canvas.resetStack();
            canvas.pushScene(1, null, true);
            state = -1;
            return new Integer(1);
    }
    // Reached once state is -1.
    return null;
}

/**
 * Pushes scene i with the params, records the step that follows, and returns the id of the scene
 * shown.
 */
private Integer enterState(int i, int nextState, Hashtable params)
{
    canvas.pushScene(i, params, false);
    state = nextState;
    return new Integer(i);
}

public void startApp()
{
    // With an error message, only the alert is shown and startup stops; dismissing it exits
    // through commandAction.
    if (errorMessage != null) {
        Alert alert = new Alert(TextResources
                .getText("JAVA_APP_GREEN_APP_TITLE"), errorMessage, null,
                AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        Display.getDisplay(this).setCurrent(alert);
        return;
    } else {
        super.startApp();
        // If the base start leaves the app paused, no settings are read or written.
        if (paused)
            return;   

        SettingsStore settingsStore = SettingsStore.getInstance();
        // An empty settings store marks the first run, when defaults are written instead of read.
        if (settingsStore.keys().hasMoreElements() == false) {
            String str = System.getProperty("microedition.locale");
            // A missing or blank device locale falls back to en-GB.
            if (str == null || str.trim().equals("")) {
                str = "en-GB";
            } else {
                str = str.trim();
            }
            String language = LocaleManager.findLocale(str);
            // When no locale matches, en-GB is applied but the trimmed device value is still
            // stored. The next hasMoreElements then finds no locale for it and shows the language
            // step.
            if (language != null) {
                LocaleManager.setLocale(language);
                str = language;
            } else {
                LocaleManager.setLocale("en-GB");
            }
            settingsStore.setString("com.sonyericsson.app.greenapp.settings.SettingScreen.SETTINGS_LANGUAGE", str);
            settingsStore.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.SOUND", new Integer(0));
            settingsStore.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.STATUS_REPRESENTATION_CHARACTER_SELECTED", new Integer(1));
            // Stored as a decimal millisecond string, which later runs read back with
            // Long.parseLong.
            settingsStore.setString("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_APP_FIRST_STARTED", "" + System.currentTimeMillis());
        } else {
            // Later runs restore the stored language and sound choice instead of the defaults.
            String language = settingsStore.getString("com.sonyericsson.app.greenapp.settings.SettingScreen.SETTINGS_LANGUAGE");
            LocaleManager.setLocale(language);
            SoundPlayer soundFactory = SoundPlayer.getInstance();
            // Sound is on when the stored value is 0, as the first run stores it.
            soundFactory.setSoundEnabled(
                    settingsStore.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.SOUND").intValue()
                            == 0);
            long currentTime = System.currentTimeMillis();            
            long oldTime = Long.parseLong(settingsStore.getString("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_APP_FIRST_STARTED"));            
            if (currentTime < oldTime) { // the clock was set back: move the first-start date to now
                settingsStore.setString("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_APP_FIRST_STARTED", Long.toString(currentTime));
            }
        }
        // A failed save is ignored and startup continues.
        try {
            settingsStore.save();
        } catch (StorageException se) {
        }

        // The first workflow step runs 2900 ms later on the Timer's own background thread.
        Timer timer = new Timer();
        timer.schedule(new WorkflowTask(this), 2900);
    }
}

public void pauseApp()
{

    // Saves settings before the base pause and the resource release.
    try {
        SettingsStore.getInstance().save();
    } catch (StorageException storageexception) {
        storageexception.printStackTrace();
    }
    super.pauseApp();
    ResourceManager.releaseResources();
}

/**
 * Saves settings and releases resources; unlike pauseApp, it does not call the superclass.
 */
public void destroyApp(boolean unconditional) throws MIDletStateChangeException
{
    try {
        SettingsStore.getInstance().save();
    } catch (StorageException storageexception) {
        storageexception.printStackTrace();
    }
    ResourceManager.releaseResources();
}

public void commandAction(Command command, Displayable displayable)
{
    // Only the alert's dismiss command is handled, and it destroys and exits the app.
    if (command == Alert.DISMISS_COMMAND) {
        try {
            destroyApp(false);
        } catch (MIDletStateChangeException e) {}
        notifyDestroyed();
    }
}

/**
 * Builds a 35-slot array in which only the listed indexes are filled and the rest stay null. Each
 * class is loaded once and kept in a static field for later calls.
 */
protected final Class[] getPreloadClasses()
{
    Class[] classes = new Class[35];
    classes[0] = cachedClass0 != null ? cachedClass0 : (cachedClass0 = loadClassByName("com.sonyericsson.app.greenapp.screens2.ProgressScreen"));
    classes[1] = cachedClass1 != null ? cachedClass1 : (cachedClass1 = loadClassByName("com.sonyericsson.app.greenapp.screens2.MainMenuScreen"));
    classes[2] = cachedClass2 != null ? cachedClass2 : (cachedClass2 = loadClassByName("com.sonyericsson.app.greenapp.screens.TodaysSessionScreen"));
    classes[3] = cachedClass3 != null ? cachedClass3 : (cachedClass3 = loadClassByName("com.sonyericsson.app.greenapp.action.ui.ActionPromptForm"));
    classes[5] = cachedClass5 != null ? cachedClass5 : (cachedClass5 = loadClassByName("com.sonyericsson.app.greenapp.screens2.PetDialog"));
    classes[6] = cachedClass6 != null ? cachedClass6 : (cachedClass6 = loadClassByName("com.sonyericsson.app.greenapp.quiz.ui.QuizScreen"));
    classes[12] = cachedClass12 != null ? cachedClass12 : (cachedClass12 = loadClassByName("com.sonyericsson.app.greenapp.scene.ForestScreen"));
    classes[17] = cachedClass17 != null ? cachedClass17 : (cachedClass17 = loadClassByName("com.sonyericsson.app.greenapp.screens2.LanguageScreen"));
    classes[18] = cachedClass18 != null ? cachedClass18 : (cachedClass18 = loadClassByName("com.sonyericsson.app.greenapp.screens2.WelcomeState"));
    classes[19] = cachedClass19 != null ? cachedClass19 : (cachedClass19 = loadClassByName("com.sonyericsson.app.greenapp.screens2.LoadingScreen"));
    classes[14] = cachedClass14 != null ? cachedClass14 : (cachedClass14 = loadClassByName("com.sonyericsson.app.greenapp.share.ShareScreen"));
    classes[20] = cachedClass20 != null ? cachedClass20 : (cachedClass20 = loadClassByName("com.sonyericsson.app.greenapp.settings.SettingScreen"));
    classes[22] = cachedClass22 != null ? cachedClass22 : (cachedClass22 = loadClassByName("com.sonyericsson.app.greenapp.help.HelpTopicDetail"));
    classes[23] = cachedClass23 != null ? cachedClass23 : (cachedClass23 = loadClassByName("com.sonyericsson.app.greenapp.help.HelpTopicList"));
    classes[27] = cachedClass27 != null ? cachedClass27 : (cachedClass27 = loadClassByName("com.sonyericsson.app.greenapp.screens.ScoreOverviewScreen"));
    classes[29] = cachedClass29 != null ? cachedClass29 : (cachedClass29 = loadClassByName("com.sonyericsson.app.greenapp.screens2.SoundCheckScreen"));
    classes[30] = cachedClass30 != null ? cachedClass30 : (cachedClass30 = loadClassByName("com.sonyericsson.app.greenapp.screens2.ProgressState"));
    classes[32] = cachedClass32 != null ? cachedClass32 : (cachedClass32 = loadClassByName("com.sonyericsson.app.greenapp.scene.PetListScreen"));
    return classes;
}

/**
 * Supplies GreenAppTheme as the UI hooks for the base class.
 */
protected final UiHooks createHost()
{
    return new GreenAppTheme();
}
// end createHost() 

// cached classes for getPreloadClasses(), named by array index
private static Class cachedClass0;
private static Class cachedClass1;
private static Class cachedClass2;
private static Class cachedClass3;
private static Class cachedClass5;
private static Class cachedClass6;
private static Class cachedClass12;
private static Class cachedClass17;
private static Class cachedClass18;
private static Class cachedClass19;
private static Class cachedClass14;
private static Class cachedClass20;
private static Class cachedClass22;
private static Class cachedClass23;
private static Class cachedClass27;
private static Class cachedClass29;
private static Class cachedClass30;
private static Class cachedClass32;

private boolean hasSupportedResolution()
{
    // Builds a string such as "240x320" from the canvas size.
    String resolution = ((Displayable)canvas).getWidth() +
            "x" + ((Displayable)canvas).getHeight();                        
    // Compares it with each trimmed entry of StringConstants.emptyStrings, from last to first.
    for (int i=StringConstants.emptyStrings.length-1; i>=0; i--) {
        String validRes = StringConstants.emptyStrings[i].trim();
        if (validRes.equals(resolution)) {            
            return true;
        }
    }
    return false;
}

/**
 * Turns a missing class into a NoClassDefFoundError, so a bad name fails at preload instead of
 * returning null.
 */
private static Class loadClassByName(String className) {    
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

}

/*
 * A settings form with two check lists: a language list built from LocaleManager's locales and an
 * On/Off sound list, each wrapped in an IconItem. onEnter preselects both lists from the stored
 * settings when it is entered with null data. Any item change marks the form as changed. Done with
 * changes writes the selected locale and sound value to SettingsStore and saves. After a
 * successful save it switches the locale if needed, sets the mute state, disposes scenes and shows
 * a saved dialog leading to state 1. A StorageException shows an error dialog instead. Done
 * without changes pops the scene, and Back pushes scene 1.
 */
package com.sonyericsson.app.greenapp.settings;

import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.i18n.LocaleManager;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.sound.SoundPlayer;
import com.sonyericsson.jme.ui.CheckList;
import com.sonyericsson.jme.ui.IconItem;
import com.sonyericsson.jme.ui.ItemForm;
import com.sonyericsson.jme.ui.ItemListener;
import com.sonyericsson.jme.ui.Widget;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class SettingScreen extends ItemForm implements ItemListener, CommandListener {

        /** The Check List component for select language **/
        private CheckList languageList;

        /** The Check List component for select sound setting **/
        private CheckList soundList;

        /** The Done command **/
        private Command doneCommand;

        /** Sound setting values by option label */
        private Hashtable soundValues;

        /** Indicates that the form has changed */
        private boolean changed;

        /** Setting screen constructor */
        public SettingScreen() {
                // Build upper title
                super(TextResources.getText("JAVA_APP_GREEN_SETTINGS"));

                persistent = false;

                this.setCommandBarVisible(true);
                doneCommand = new Command(TextResources.getText("JAVA_APP_GREEN_DONE"), Command.OK, 0);
                addCommand(doneCommand);
                setCommandListener(this);
                setItemListener(this);

                buildItems();
        }

        /**
         * Set the correct checkbox values.
         */
        public final void onEnter(final Hashtable data) {
            super.onEnter(data);
            
            // Preselection happens only with null data. Otherwise both lists keep their current
            // selections.
            if (data == null) {
                // Set language setting
                final SettingsStore settingsStore = SettingsStore.getInstance();
                final String language = settingsStore.getString("com.sonyericsson.app.greenapp.settings.SettingScreen.SETTINGS_LANGUAGE");
                
                // Get list of languages supported
                final String localeList[] = LocaleManager.getLocales();
                
                // Select the current language
                for (int j = 0; j < localeList.length; j++) {
                        // The index j selects the right row only because buildItems appended the
                        // languages in the same getLocales order. A stored language that is null
                        // or unknown leaves the selection unchanged.
                        if (localeList[j].equals(language)) {
                                languageList.setSelectedIndex(j);
                                break;
                        }
                }
                
                // Set sound setting
                final Integer value = settingsStore.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.SOUND");
                
                final CheckList soundList = this.soundList;
                final Hashtable soundValues = this.soundValues;
                
                // Each row's label is looked up in soundValues and its value compared with the
                // stored one. Example: stored 1 matches the Off row, which is selected. A null
                // stored value matches no row.
                for (int i = soundList.size() - 1; i >= 0; i--) {
                        final String key = (String) soundList.getItem(i);
                        final Integer someValue = (Integer) soundValues.get(key);

                        if (someValue.equals(value)) {
                                soundList.setSelectedIndex(i);
                                break;
                        }
                }
            }
        }

        /** Create list items **/
        private void buildItems() {
        	languageList = new CheckList(TextResources.getText("JAVA_APP_GREEN_LANGUAGE") + ":",
                        8);

        	soundList = new CheckList(TextResources.getText("JAVA_APP_GREEN_SOUND") + ":",
                        8);
        	
        	// Each list goes into the form inside an IconItem that pairs it with its icon.
        	addItem(new IconItem(languageList, ImageCache.getImage("/images/language.png"),
                        2));

        	addItem(new IconItem(soundList, ImageCache.getImage("/images/sound.png"),
                        2));

                final String localeList[] = LocaleManager.getLocales();
                for (int i = 0; i < localeList.length; i++) {

                        final String language = LocaleManager.getLocaleName(localeList[i]);
                        
                        // Row i shows the display name and flag of locale i, which keeps list
                        // indexes aligned with getLocales().
                        languageList.append(language, LocaleManager.getFlag(localeList[i]));
                }
                
                // Sound settings
                soundValues = new Hashtable(2);

                final CheckList soundList = this.soundList;
                final Hashtable soundValues = this.soundValues;
                final String addStr_ON = TextResources.getText("JAVA_APP_GREEN_ON");
        		soundList.append(addStr_ON, null);
                
                final String addStr_OFF = TextResources.getText("JAVA_APP_GREEN_OFF");
                soundList.append(addStr_OFF, null);

                // commandAction mutes sound when the stored value is 1, so selecting Off mutes and
                // On unmutes.
                soundValues.put(addStr_ON, new Integer(0));
                soundValues.put(addStr_OFF, new Integer(1));
        }

        public void commandAction(final Command command, final Displayable displayable) {

                // Back leaves without saving and does not clear changed.
                if (command == BACK_COMMAND) {
                        // Back command
                        canvas.pushScene(1, new Hashtable(), true);

                } else if (command == doneCommand) {
                        if (changed) {
                                // Save changes				
                        		final SettingsStore settingsStore = SettingsStore.getInstance();
                                
                                // Save language setting
                                final String selectedLang = LocaleManager.getLocales()[languageList
                                                .getSelectedIndex()];
                                
                                settingsStore.setString("com.sonyericsson.app.greenapp.settings.SettingScreen.SETTINGS_LANGUAGE", selectedLang);
                                
                                final CheckList soundList = this.soundList;
                                final Hashtable soundValues = this.soundValues;
                                
                                final int currentSetting = soundList.getSelectedIndex();
                                
                                // The selected row's label is turned back into its stored Integer
                                // through soundValues.
                                final Integer value = (Integer) soundValues.get(soundList.getItem(currentSetting));

                                settingsStore.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.SOUND", value);
                                
                                try {
                                        // Both values are written to the store before save. If
                                        // save throws, changed stays true, so pressing Done again
                                        // repeats the whole write.
                                        settingsStore.save();
                                        
                                        // Set language
                                        final String savedLang = settingsStore.getString("com.sonyericsson.app.greenapp.settings.SettingScreen.SETTINGS_LANGUAGE");
                                        final String currentLocale = LocaleManager.getLocale();
                                        // The locale is switched only when it differs, and both
                                        // LocaleManager and the app's TextResources are updated.
                                        if (!currentLocale.equals(savedLang)) {
                                                LocaleManager.setLocale(savedLang);
                                                
                                                // Notify the app of the new locale
                                                com.sonyericsson.app.greenapp.util.TextResources.setLocale(savedLang);
                                        }
                                        
                                        // Set sound
                                        final int soundSetting = settingsStore.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.SOUND")
                                                        .intValue();
                                        
                        			    SoundPlayer.getInstance().setMuted(soundSetting == 1);
                                        
                                        this.changed = false;
                                        
                                        // Dispose the scenes
                                        canvas.disposeScenes(true);
                                        
                                } catch (final StorageException e) {
                                        showTimedDialog(5, 32,
                                                        TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                                                        TextResources.getText("JAVA_APP_GREEN_SETTINGS_ERROR_SAVE"),
                                                        -1, -1, null);
                                        // Returning here skips the saved dialog, so the error
                                        // dialog is the only feedback.
                                        return;
                                }
                                // Reached only when the save succeeded.
                                final Hashtable nextState = new Hashtable();
                                // The map is placed inside itself under the dialog's next-state
                                // context key and passed with next state 1.
                                nextState.put("com.sonyericsson.app.greenapp.settings.SettingScreen", "com.sonyericsson.app.greenapp.settings.SettingScreen");
                                nextState.put("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE_CONTEXT",
                                                nextState);
                                showTimedDialog(5, 8,
                                                TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), TextResources
                                                                .getText("JAVA_APP_GREEN_SAVED_SUCCESSFULLY"), -1,
                                                1, nextState);
                        } else {
                                // Exit if no changes are made
                                canvas.popScene(null);
                        }
                }
        }

        public final void onItemChanged(final Widget widget) {
                // Any change in either list counts, even reselecting the option that was already
                // chosen.
                changed = true;
        }
}

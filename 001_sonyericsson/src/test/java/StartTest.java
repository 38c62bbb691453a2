import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

import com.sonyericsson.app.settings.SettingsStore;

/** The start: splash, language, content, sound check, welcome, main menu; pause and resume; the second run; exit. */
public class StartTest {

    @Test
    public void firstRunAsksThenSecondRunGoesStraightToTheMenu() throws Exception {
        System.setProperty("microedition.locale", "fr-FR"); // not listed in the JAD: the language list comes
        GreenApp.start();
        GreenApp.waitScene(17);
        Emulator.key(Emulator.SOFT_LEFT); // Select: the first language, en-GB
        GreenApp.waitScene(29); // after the content loading
        Emulator.key(Emulator.SOFT_RIGHT); // No sound
        GreenApp.waitScene(18);
        Emulator.key(Emulator.SOFT_RIGHT); // Check "skip next time"
        Emulator.key(Emulator.SOFT_LEFT); // Done
        GreenApp.waitScene(1);
        SettingsStore s = SettingsStore.getInstance();
        assertEquals("en-GB", s.getString("com.sonyericsson.app.greenapp.settings.SettingScreen.SETTINGS_LANGUAGE"));
        assertEquals(1, s.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.SOUND").intValue());
        assertTrue(s.getBoolean("com.sonyericsson.app.greenapp.util.ContentLoader.CONTENT_LOADED").booleanValue());

        org.microemu.MIDletBridge.getMIDletAccess().pauseApp(); // a call comes in
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        GreenApp.waitScene(1);

        GreenApp.restart();
        GreenApp.waitScene(1); // no question asked again
        Emulator.key(Emulator.SOFT_RIGHT); // Exit
        Emulator.waitFor("the MIDlet to close", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(GreenApp.closed);
            }
        });
    }
}

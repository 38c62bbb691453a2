/*
 * Drives the app from its first run through the emulator by key presses: it pages through the help
 * topics, switches the language and turns sound off in settings, chooses two pets in turn, then
 * restarts the MIDlet and checks the settings came back from the record store. Each step waits for
 * a scene id before sending the next key, so keys do not reach a scene that is still being shown.
 */
import static org.junit.Assert.assertEquals;

import harness.Emulator;

import org.junit.Test;

import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.i18n.TextResources;

/** Help topics, settings (language, sound), check your pet and choose pet. */
public class PetSettingsHelpTest {

    /**
     * Settings key holding the chosen pet's number; pick reads it straight from SettingsStore.
     */
    static final String PET = "com.sonyericsson.app.greenapp.settings.SettingScreen.STATUS_REPRESENTATION_CHARACTER_SELECTED";

    /**
     * Opens scene 32, moves the selection with key, confirms, waits for scene 12 again and checks
     * the stored number; pick(Emulator.RIGHT, 9) expects 9 after one step right.
     */
    static void pick(int key, int pet) {
        Emulator.key(Emulator.SOFT_RIGHT); // Choose
        GreenApp.waitScene(32);
        Emulator.key(key);
        Emulator.key(Emulator.SOFT_LEFT); // Select
        GreenApp.waitScene(12);
        assertEquals(pet, SettingsStore.getInstance().getInteger(PET).intValue());
    }

    @Test
    public void helpSettingsAndPet() throws Exception {
        GreenApp.firstRunToMenu();
        Emulator.key(Emulator.LEFT); // the carousel turns to Help
        Emulator.key(Emulator.SOFT_LEFT);
        GreenApp.waitScene(23);
        Emulator.key(Emulator.SOFT_LEFT); // View the first topic
        GreenApp.waitScene(22);
        String[] topics = {"Today's session", "Action", "Quiz", "Gift", "Check your pet", "Share"};
        // After the sixth title is checked, Next is pressed once more before Back.
        for (int i = 0; i < topics.length; i++) {
            assertEquals(topics[i], GreenApp.title());
            Emulator.key(Emulator.SOFT_LEFT); // Next
        }
        Emulator.key('*'); // Back
        GreenApp.waitScene(23);
        Emulator.key('*');
        GreenApp.waitScene(1);

        Emulator.key(Emulator.LEFT); // Settings
        Emulator.key(Emulator.SOFT_LEFT);
        GreenApp.waitScene(20);
        Emulator.key(Emulator.RIGHT); // the second language
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT); // sound Off
        Emulator.key(Emulator.SOFT_LEFT); // Done
        GreenApp.waitScene(5);
        // Both text sources now answer in Spanish, showing the language change took effect before
        // OK is pressed.
        assertEquals("Ajustes", TextResources.getText("JAVA_APP_GREEN_SETTINGS"));
        assertEquals("Luces apagadas", com.sonyericsson.app.greenapp.util.TextResources.getActionText("JAVA_APP_GREEN_ACTION_1_TITLE"));
        Emulator.key(Emulator.SOFT_LEFT); // OK
        GreenApp.waitScene(1);

        Emulator.key(Emulator.LEFT);
        Emulator.pause(500); // the carousel turns
        Emulator.key(Emulator.LEFT); // Check your pet
        Emulator.key(Emulator.SOFT_LEFT);
        GreenApp.waitScene(12);
        Emulator.key(Emulator.LEFT); // the camera orbits
        Emulator.key(Emulator.RIGHT);
        pick(Emulator.RIGHT, 9); // sunflower
        pick(Emulator.LEFT, 1); // panda
        Emulator.key('*');
        GreenApp.waitScene(1);

        // restart clears the singletons, so these values are read again from the record stores;
        // sound Off is kept as 1.
        GreenApp.restart();
        GreenApp.waitScene(1);
        assertEquals(1, SettingsStore.getInstance().getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.SOUND").intValue());
        assertEquals("es-ES", SettingsStore.getInstance().getString("com.sonyericsson.app.greenapp.settings.SettingScreen.SETTINGS_LANGUAGE"));
    }
}

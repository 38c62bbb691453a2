/*
 * Drives the pet-sharing flow in the emulator with key presses, then checks every MMS the emulated
 * connection recorded. The shares run in order against one app state: a refused share, a score
 * raised by reflection, two checked contacts, typed numbers (empty, too short, plain,
 * international) and finally an empty contact list. waitForDialog reads private fields of the
 * scene canvas and the message dialog to wait for a translated message, while enterNumber fills
 * and submits the number box. Both helpers work with the scene canvas stored in the shared static
 * field on the first dialog wait.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sonyericsson.app.greenapp.action.ScoreTracker;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.ui.MessageDialog;
import com.sonyericsson.scene.SceneCanvas;

import harness.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.junit.Test;
import org.microemu.cldc.mms.Connection;

public class ShareTest {

    /**
     * A new user's pet is refused; with 400 points on day one (rating 2) two checked contacts
     * and then two typed numbers (one with a plus sign and separators) each get an MMS with the
     * snapshot and the SMIL part; an empty contact list is told, then only a number can be typed
     * or the share left.
     */
    @Test
    public void sharePetByMms() throws Exception {
        GreenApp.firstRunToMenu();
        for (int i = 0; i < 2; i++) {
            Emulator.pause(700); // the menu turns
            // Two RIGHT presses turn the menu to the share item, with a 700 ms pause before each
            // so the turn finishes before the next key.
            Emulator.key(Emulator.RIGHT);
        }
        Emulator.pause(700);
        Emulator.key(Emulator.SOFT_LEFT); // share
        // With no score yet, sharing is refused with this dialog, and OK returns to the menu
        // (scene 1).
        waitForDialog("JAVA_APP_GREEN_PET_NOT_IN_GOOD_SHAPE");
        Emulator.key(Emulator.SOFT_LEFT);
        GreenApp.waitScene(1);

        // addScore is reached by reflection to add 400 points directly instead of earning them
        // through sessions.
        Method addScore = ScoreTracker.class.getDeclaredMethod("addScore", int.class);
        addScore.setAccessible(true);
        addScore.invoke(ScoreTracker.getInstance(), 400);
        Emulator.key(Emulator.SOFT_LEFT); // share
        // Scene 14 is the contact list, and the pause lets it settle before FIRE checks the first
        // entry.
        GreenApp.waitScene(14);
        Emulator.pause(500);
        Emulator.key(Emulator.FIRE); // check Anna Berg (mobile)
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE); // check Carl Dahl (work)
        // The right soft key opens a menu whose left-key item sends to the checked contacts.
        Emulator.key(Emulator.SOFT_RIGHT); // more
        Emulator.key(Emulator.SOFT_LEFT); // send
        waitForDialog("JAVA_APP_GREEN_PET_SENT_SUCCESSFULLY");
        Emulator.key(Emulator.SOFT_LEFT);
        GreenApp.waitScene(1);

        Emulator.key(Emulator.SOFT_LEFT); // share
        GreenApp.waitScene(14);
        Emulator.pause(500);
        // An empty number and a two-digit number are each rejected with their own dialog and send
        // nothing, and OK returns to the contact list rather than the menu.
        enterNumber("");
        waitForDialog("JAVA_APP_GREEN_EMPTY_PHONE_NUMBER");
        Emulator.key(Emulator.SOFT_LEFT);
        GreenApp.waitScene(14);
        enterNumber("12");
        waitForDialog("JAVA_APP_GREEN_INVALID_PHONE_NUMBER");
        Emulator.key(Emulator.SOFT_LEFT);
        GreenApp.waitScene(14);
        enterNumber("0709876543");
        waitForDialog("JAVA_APP_GREEN_PET_SENT_SUCCESSFULLY");
        Emulator.key(Emulator.SOFT_LEFT);
        // After a successful send the app is back at the menu, so share must be opened again.
        GreenApp.waitScene(1);
        Emulator.key(Emulator.SOFT_LEFT); // share
        GreenApp.waitScene(14);
        Emulator.pause(500);
        enterNumber("+46 70-9876543"); // sent without its separators
        waitForDialog("JAVA_APP_GREEN_PET_SENT_SUCCESSFULLY");
        Emulator.key(Emulator.SOFT_LEFT);
        GreenApp.waitScene(1);

        // An empty temporary file as the contact source makes the list empty for the last share.
        File empty = File.createTempFile("contacts", ".txt");
        empty.deleteOnExit();
        System.setProperty("pim.contacts", empty.getPath());
        Emulator.key(Emulator.SOFT_LEFT); // share
        waitForDialog("JAVA_APP_GREEN_EMPTY_CONTACT_LIST");
        Emulator.waitForScreen(TextBox.class); // nothing to check: the number box opens
        Emulator.command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_BACK"));
        GreenApp.waitScene(1);

        // Expected addresses in send order are the two contacts, then the two accepted typed
        // numbers. The rejected numbers and the empty-list visit add no message, so four in all.
        String[] to = { "mms://087654321", "mms://0701234567", "mms://0709876543", "mms://+46709876543" };
        // readFully throws if the resource holds fewer than 288 bytes, and the SMIL part must
        // equal these bytes exactly.
        byte[] smil = new byte[288];
        new DataInputStream(getClass().getResourceAsStream("/smil/green_app.smil")).readFully(smil);
        assertEquals(to.length, Connection.sent.size());
        for (int i = 0; i < to.length; i++) {
            MultipartMessage mms = (MultipartMessage) Connection.sent.elementAt(i);
            assertEquals(to[i], mms.getAddress());
            assertEquals("Green App - Panda", mms.getSubject());
            MessagePart[] parts = mms.getMessageParts();
            // Part order is not assumed: the image is the part whose content ID is image.jpeg, and
            // the SMIL part is the other one.
            MessagePart image = parts[0].getContentID().equals("image.jpeg") ? parts[0] : parts[1];
            MessagePart smilPart = parts[0] == image ? parts[1] : parts[0];
            assertEquals("image/jpeg", image.getMIMEType());
            // The snapshot must decode as a JPEG 240 pixels wide.
            assertEquals(240, ImageIO.read(new ByteArrayInputStream(image.getContent())).getWidth());
            assertEquals("application/smil", smilPart.getMIMEType());
            assertArrayEquals(smil, smilPart.getContent());
        }
    }

    private static void enterNumber(String number) {
        Emulator.key(Emulator.SOFT_RIGHT); // enter number
        Emulator.waitForScreen(TextBox.class).setString(number);
        Emulator.command(TextResources.getText("JAVA_APP_GREEN_SEND"));
    }

    private static Object canvas; // the scene canvas: the number box may be shown over it

    private static void waitForDialog(final String key) throws Exception {
        final Field scene = SceneCanvas.class.getDeclaredField("currentScene");
        final Field message = MessageDialog.class.getDeclaredField("message");
        scene.setAccessible(true);
        message.setAccessible(true);
        // A key without a translation fails here at once rather than during the wait.
        assertNotNull(TextResources.getText(key));
        // The canvas is captured on the first call, made right after share was opened from the
        // menu, so later calls still reach it when another screen is current.
        if (canvas == null) {
            canvas = Emulator.current();
        }
        // Polls until the current scene's private message field holds the translated text for the
        // key.
        Emulator.waitFor(key, () -> TextResources.getText(key).equals(message.get(scene.get(canvas))));
    }
}

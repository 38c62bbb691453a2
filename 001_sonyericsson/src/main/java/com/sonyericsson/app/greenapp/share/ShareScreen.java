/*
 * Prepares an MMS that shares a picture of the pet and hands it to the base ShareState. onEnter
 * refuses with a timed dialog when the session rating is below 2. Otherwise it builds a content
 * table holding the image, either from the parameters or from a fresh snapshot of the cached
 * profile view, the SMIL resource when it can be read, and a subject with the character name, then
 * sets the progress and result texts and passes on. sendToNumbers runs a ShareTask on a new
 * thread, which reads the content via getMmsContent and sends via sendPrepared.
 */
package com.sonyericsson.app.greenapp.share;

import com.sonyericsson.app.greenapp.action.SessionManager;
import com.sonyericsson.app.greenapp.screens2.GreenAppTheme;
import com.sonyericsson.app.greenapp.screens2.ProfileBackground;
import com.sonyericsson.app.greenapp.screens2.ShareState;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.i18n.TextResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 *
 * Screen for sharing the pet by MMS
 *
 */
public class ShareScreen extends ShareState {


    public ShareScreen() {
        super(TextResources.getText("JAVA_APP_GREEN_SHARE_YOUR_PET"));
    }


    /**
     *
     * Initializes the ShareScreen
     *
     */
    public final void onEnter(final Hashtable param) {

        // Ratings 0 and 1 block sharing; the early return skips super.onEnter, so the base share
        // state is not entered.
        if (SessionManager.computeRating() < 2) {
            Hashtable parameters = new Hashtable(1);
            parameters.put("com.sonyericsson.app.greenapp.ui.GreenAppDialog.PET_FACE", new Integer(160));

            /*
             * pet not in good shape
             */
            showTimedDialog(5, 4, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                            TextResources.getText("JAVA_APP_GREEN_PET_NOT_IN_GOOD_SHAPE"), -1, 1,
                            parameters);
            return;
        }

        Hashtable toParam = param;
        // When the caller gives a table, that same table is modified in place by the puts below.
        if (toParam == null) {
            toParam = new Hashtable();
            toParam.put("com.sonyericsson.app.greenapp.status.character.ui.CharacterScreen.IMAGE_OBJ", ProfileBackground.cachedView.snapshot());
        }

        // Image
        final Hashtable pmmsContent = new Hashtable();
        // The table must hold the image entry, because Hashtable rejects a null value with
        // NullPointerException.
        pmmsContent.put("image.jpeg", toParam.get("com.sonyericsson.app.greenapp.status.character.ui.CharacterScreen.IMAGE_OBJ"));

        // SMIL
        final byte[] smilBytes = readSmil();
        // When the SMIL read failed, the message is sent with the image only.
        if (smilBytes != null) {
            pmmsContent.put("green_app.smil", smilBytes);
        }

        // Subject
        final String subject = TextResources.getText("JAVA_APP_GREEN_APP_TITLE") + " - "
                        + getCharacterName();

        toParam.put("com.sonyericsson.app.greenapp.ui.ShareState.MMS_SUBJECT", subject);
        toParam.put("com.sonyericsson.app.greenapp.ui.ShareState.MMS_CONTENT", pmmsContent);

        toParam.put("com.sonyericsson.app.greenapp.ui.ShareState.PREV_STATE", new Integer(12));
        /*
         * sending pet
         */
        sendingText = TextResources.getFormattedText("JAVA_APP_GREEN_SHARE_PROGRESS", new String[] { getCharacterName() });
        successText = TextResources.getText("JAVA_APP_GREEN_PET_SENT_SUCCESSFULLY");
        allFailedText = TextResources.getText("JAVA_APP_GREEN_PET_NOT_SENT");
        partialFailText = TextResources.getText("JAVA_APP_GREEN_PET_NOT_SENT_ALL");

        super.onEnter(toParam);
    }

    /**
     *
     * Sends the MMS to the given numbers on a background thread
     *
     */
    public final void sendToNumbers(final String[] shareParam) {
        // Sending runs on its own thread so JPEG encoding and transmission do not block the
        // caller.
        final ShareTask sentTask = new ShareTask(this, shareParam);
        final Thread sendThread = new Thread(sentTask, "Send MMS...");
        sendThread.start();
    }

    /** @return the MMS content prepared by the share state */
    final Hashtable getMmsContent() {
        return mmsContent;
    }

    /** Sends the prepared MMS through the base share state. */
    final void sendPrepared(final String[] shareParam) {
        // Calls the base implementation directly, skipping this class's override, so it does not
        // start another ShareTask.
        super.sendToNumbers(shareParam);
    }

    /**
     * Reads the whole SMIL resource until the end of the stream. Returns null on IOException.
     */
    private static byte[] readSmil() {

        final InputStream is = GreenAppTheme.openSmilResource();
        int len = 0;
        byte[] bytes = null;
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 512-byte chunks until -1, appending only the bytes actually read each time.
            bytes = new byte[512];
            while ((len = is.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }
            return out.toByteArray();
        } catch (final IOException ioe) {
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (final IOException ioe) {}
        }
    }

    private static String getCharacterName() {
        String playerName = "";

        final SettingsStore settingsStore = SettingsStore.getInstance();
        final Integer selected = settingsStore.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.STATUS_REPRESENTATION_CHARACTER_SELECTED");

        // Selection value 9 picks the sunflower name and 1 the panda name; any other value leaves
        // the empty string, which still follows " - " in the subject.
        if (selected.intValue() == 9) {
            playerName = TextResources.getText("JAVA_APP_GREEN_SUN_FLOWER_NAME");
        } else if (selected.intValue() == 1) {
            playerName = TextResources.getText("JAVA_APP_GREEN_PANDA_NAME");
        }

        return playerName;
    }
}

/*
 * Shows the score summary for a session: the session score with any bonus spelled out, the running
 * total, and the points still needed for the next gift. On entry with parameters it fills the
 * three framed labels, clears the one-time bonus flag, tries to unlock a gift the total has
 * reached, advances the stored session day and saves the settings. Unlocking copies the gift's
 * file to device storage, records the gift through the gift DAO, replaces the gift label text and
 * plays a sound. The OK command pushes scene 1.
 */
package com.sonyericsson.app.greenapp.screens;

import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.greenapp.action.ScoreTracker;
import com.sonyericsson.app.greenapp.action.SessionManager;
import com.sonyericsson.app.greenapp.dao.GiftDao;
import com.sonyericsson.app.greenapp.io.file.FileStore;
import com.sonyericsson.app.greenapp.dao.model.GiftRecord;
import com.sonyericsson.app.greenapp.screens2.GreenAppTheme;
import com.sonyericsson.app.greenapp.manager.ServiceRegistry;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.jme.event.ErrorListener;
import com.sonyericsson.jme.sound.SoundPlayer;
import com.sonyericsson.jme.ui.ItemForm;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreOverviewScreen extends ItemForm implements ErrorListener, CommandListener {
    private FramedLabel sessionLabel;
    private FramedLabel generalLabel;
    private FramedLabel giftLabel;
    private Command okCommand;
    private Image trophyImage;

    public ScoreOverviewScreen() {
        super(TextResources.getText("JAVA_APP_GREEN_SCORE_OVERVIEW"));
        setCommandListener(this);
        // The text given to each label holds its caption plus a colon; onEnter overwrites it
        // through setText when parameters are given.
        this.sessionLabel = new FramedLabel(this, new StringBuffer().append(TextResources.getText("JAVA_APP_GREEN_SESSION")).append(":").toString(), null);
        this.generalLabel = new FramedLabel(this, new StringBuffer().append(TextResources.getText("JAVA_APP_GREEN_GENERAL")).append(":").toString(), null);
        this.giftLabel = new FramedLabel(this, new StringBuffer().append(TextResources.getText("JAVA_APP_GREEN_POINTS_NEXT_GIFT")).append(":").toString(), null);
        addItem(this.sessionLabel);
        addItem(this.generalLabel);
        addItem(this.giftLabel);
        this.trophyImage = ImageCache.getImage("/images/trophy.png");
        // The theme's primary color is read as a three-element array and passed as separate
        // components to all three labels as their focus color.
        int[] colArr = GreenAppTheme.getPrimaryColor();
        this.sessionLabel.setFocusColor(colArr[0], colArr[1], colArr[2]);
        this.generalLabel.setFocusColor(colArr[0], colArr[1], colArr[2]);
        this.giftLabel.setFocusColor(colArr[0], colArr[1], colArr[2]);
        this.okCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_OK"), Command.OK, 0);
        addCommand(this.okCommand);
    }

    /**
     * Without parameters only the settings are saved, so the labels keep their earlier text. With
     * parameters, the score is computed for the session day read here, before the stored day
     * counter is incremented at the end.
     */
    public final void onEnter(Hashtable parameters) {
        super.onEnter(parameters);
        ScoreTracker tracker = ScoreTracker.getInstance();
        SettingsStore settings = SettingsStore.getInstance();
        if (parameters != null) {
            try {
                int score = ScoreTracker.computeScore(SessionManager.getInstance().getSessionDay());
                if (settings.getBoolean("com.sonyericsson.app.greenapp.action.model.ActionControl.USER_HAS_BONUS_SCORE")) {
                    // With the bonus flag set, the score is shown as its parts: a score of 250
                    // gives "150 + 100 (extra text) = 250", so the score is taken to already
                    // include the fixed 100.
                    this.sessionLabel.setText(new StringBuffer().append(score - 100).append(" + ").append(100).append(" (").append(TextResources.getText("JAVA_APP_GREEN_EXTRA")).append(") = ").append(score).toString());
                } else {
                    this.sessionLabel.setText(new StringBuffer().append(ScoreTracker.computeScore(SessionManager.getInstance().getSessionDay())).append("").toString());
                }
                // The flag is cleared after every display, so the bonus breakdown appears only
                // once; the save at the end persists this.
                settings.setBoolean("com.sonyericsson.app.greenapp.action.model.ActionControl.USER_HAS_BONUS_SCORE", Boolean.FALSE);
                this.generalLabel.setText(new StringBuffer().append(tracker.getScore()).append("").toString());
                this.giftLabel.setText(new StringBuffer().append(tracker.getPointsNeeded()).append("").toString());
                // Runs after the gift label got the points-needed value, so an unlock or
                // all-unlocked message can overwrite it.
                unlockReachedGift(tracker.getScore());
            } catch (AppException e) {
                // On a score or storage error the labels not yet set keep their older text, and
                // the session day is still advanced below.
                showTimedDialog(5, 16, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), e.getMessage(), 5000, -1, null);
            }
            // The day counter rises by one on each entry with parameters, whether or not the block
            // above failed.
            int i = settings.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_SESSION_DAY");
            settings.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_SESSION_DAY", new Integer(i + 1));
        }
        // Saving runs on every entry, with or without parameters; a failed save shows an error
        // dialog and leaves the in-memory settings changed.
        try {
            settings.save();
        } catch (StorageException e2) {
            showError(TextResources.getText("JAVA_APP_GREEN_SETTINGS_ERROR_SAVE"));
        }
    }

    /**
     * Scans the sorted gift list from its last entry down and picks the first gift whose price is
     * at most the score: with prices 100, 300, 600 and a score of 450, 600 is skipped and 300 is
     * chosen. If no price is reached, last stays null and only the all-unlocked check can change
     * the label.
     */
    private void unlockReachedGift(int score) {
        GiftRecord last = null;
        GiftDao giftDao = ServiceRegistry.getInstance().getGiftDao();
        GiftRecord[] gifts = null;
        try {
            gifts = giftDao.getAllSorted();
        } catch (AppException e) {
            showTimedDialog(5, 32, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), e.getMessage(), -1, -1, null);
            // Without the gift list nothing can be checked, so the label keeps the points-needed
            // text.
            return;
        }
        int i = gifts.length - 1;
        while (true) {
            if (i < 0) {
                break;
            } else if (score >= gifts[i].price) {
                last = gifts[i];
                break;
            } else {
                i--;
            }
        }
        // Only the sent flag of the last entry decides the all-unlocked message, and that check
        // takes precedence over unlocking.
        if (gifts[gifts.length - 1].sent) {
            this.giftLabel.setText(TextResources.getText("JAVA_APP_GREEN_ALL_UNLOCKED"));
        } else if (last != null && !last.sent) {
            // A level 0 gift, labelled as a ringtone below, goes to the folder named by the
            // fileconn.dir.music system property; other levels go to the fixed path.
            FileStore store = new FileStore();
            String base = "file:///c:/other/";
            try {
                if (last.getLevel() == 0) {
                    base = System.getProperty("fileconn.dir.music");
                }
                // The target name is the gift's image name after its last slash, appended to the
                // folder; the data is read from the stored file and written asynchronously.
                store.saveFileAsync(new StringBuffer().append(base).append(getFileName(last.getImageName())).toString(), store.readFile(last.getImageName()));
            } catch (AppException e2) {
                showTimedDialog(5, 32, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), e2.getMessage(), -1, -1, null);
                // If the copy fails, the gift record is not saved and the label keeps the
                // points-needed text.
                return;
            }
            try {
                // The record is saved before the label and sound update; a level outside 0 to 2
                // keeps the points-needed text but still plays the sound.
                giftDao.saveRecord(last);
                switch (last.getLevel()) {
                    case 0:
                        this.giftLabel.setText(TextResources.getFormattedText("JAVA_APP_GREEN_GIFT_UNLOCKED", new Object[]{TextResources.getText("JAVA_APP_GREEN_RINGTONE")}));
                        break;
                    case 1:
                        this.giftLabel.setText(TextResources.getFormattedText("JAVA_APP_GREEN_GIFT_UNLOCKED", new Object[]{TextResources.getText("JAVA_APP_GREEN_WALLPAPER")}));
                        break;
                    case 2:
                        this.giftLabel.setText(TextResources.getFormattedText("JAVA_APP_GREEN_GIFT_UNLOCKED", new Object[]{TextResources.getText("JAVA_APP_GREEN_THEME")}));
                        break;
                }
                SoundPlayer.getInstance().play("releasedGift.mp3", false);
            } catch (AppException e3) {
                showTimedDialog(5, 32, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), e3.getMessage(), -1, -1, null);
            } catch (Exception e4) {
                showTimedDialog(5, 32, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), e4.getMessage(), -1, -1, null);
            }
        }
    }

    /**
     * Returns the text after the last '/' in the name: "/gifts/bell.mp3" gives "bell.mp3", and a
     * trailing slash gives an empty string. The name must contain a slash, since the backward scan
     * has no lower bound.
     */
    private static String getFileName(String urlEncoded) {
        int length = urlEncoded.length();
        int charPos = length - 1;
        while (urlEncoded.charAt(charPos) != '/') {
            charPos--;
        }
        return urlEncoded.substring(charPos + 1, length);
    }

    protected final void drawContent(Graphics g, int x, int y, int width, int height) {
        super.drawContent(g, x, y, width, height);
        // The trophy is centered horizontally, with its bottom edge on top of the command bar:
        // with width 240 and a 60-pixel-wide image, x is 90.
        g.drawImage(this.trophyImage, (width - this.trophyImage.getWidth()) / 2, (height - this.trophyImage.getHeight()) - this.commandBarHeight, Graphics.TOP | Graphics.LEFT);
    }

    public final void showError(String message) {
        showTimedDialog(5, 32, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), message, -1, 1, null);
    }

    public final void onHide() {
    }

    public void commandAction(Command c, Displayable s) {
        if (c == this.okCommand) {
            this.canvas.pushScene(1, null, true);
        }
    }
}

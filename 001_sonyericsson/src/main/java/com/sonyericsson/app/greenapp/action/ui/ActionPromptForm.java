/*
 * Shows the chosen action's title and text as a yes/no question and animates a box with the
 * action's description and an icon along the bottom edge. onEnter reads the action list and
 * last-activity flag from the scene data, then sizes the box. drawContent moves the box 5 pixels
 * per frame between its resting positions. handleKey and the hide timer reverse the direction of
 * that movement. Answers go to SessionManager through recordAnswer, which plays a sound and shows
 * a dialog. A command press resets the box, so it slides in from the bottom again.
 */
package com.sonyericsson.app.greenapp.action.ui;

import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.greenapp.action.Action;
import com.sonyericsson.app.greenapp.action.SessionManager;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.jme.sound.SoundPlayer;
import com.sonyericsson.jme.ui.BaseScreen;
import com.sonyericsson.jme.ui.TextPager;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Questioning user what he has done.
 */
public class ActionPromptForm extends TextPager implements CommandListener {
    private Command okCommand;
    private Command cancelCommand;
    private Vector actions;
    private boolean lastActivity;
    /**
     * Only the first element of the received list; every answer is recorded against it.
     */
    private Action action;

    /**
     * Height needed for the wrapped description plus one spare line; drawContent may shrink it to
     * fit the area.
     */
    private int boxHeight;
    private int boxWidth;
    /**
     * Top edge of the box; -1 means not placed yet, so the next draw starts it at the bottom of
     * the area.
     */
    private int boxY = -1;
    private int fillColor2;
    private int borderColor;
    private Image icon;
    private Font font2;

    /** true once an action has been received */
    private boolean hasSelection;
    /**
     * True while the box rises into view, false while it sinks below the bottom edge.
     */
    private boolean movingUp = true;
    private TimerTask hideTask;
    private Timer hideTimer;

    /**
     * Creates the form with yes and no commands.
     */
    public ActionPromptForm() {
        super("", null);
        setCommandBarVisible(true);
        okCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_YES"), Command.OK, 0);
        cancelCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_NO"), Command.CANCEL, 1);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        borderColor = GraphicsUtils.adjustColor(255, 255, 255, 0);
        icon = ImageCache.getImage("/images/actionView_apple.png");
        fillColor2 = GraphicsUtils.adjustColor(43, 112, 176, 0);
        font2 = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    }

    /** {@inheritDoc} */
    public final void onEnter(final Hashtable data) {
        super.onEnter(data);
        if (data != null) {
            actions = (Vector) data.get("com.sonyerisson.app.greenapp.action.ui.ActionList.SELECTED_ACTION");
            // The cast assumes the scene data always carries this flag along with the selection.
            lastActivity = ((Boolean)data.get("com.sonyerisson.app.greenapp.action.ui.ActionList.LAST_ACTIVITY")).booleanValue();
            if (actions != null && !actions.isEmpty()) {
                action = (Action) actions.elementAt(0);
                setTitle(com.sonyericsson.app.greenapp.util.TextResources.getActionText(action.label));
                setText(action.getTitle());
                hasSelection = true;
                // Re-adds the commands so both are present on every entry, even if they were
                // removed since construction.
                if (!hasCommand(okCommand)) {
                    addCommand(okCommand);
                }
                if (!hasCommand(cancelCommand)) {
                    addCommand(cancelCommand);
                }
                if (hasSelection) {
                    setCommandBarVisible(false);
                }
                // Four pixels of margin on each side, e.g. width 240 with scrollbar 6 gives 240 -
                // 6 - 8 = 226.
                boxWidth = width - scrollbarWidth - 2 * (2 + 2);
                // One row per wrapped line plus one extra, each font height plus 2, e.g. 3 lines
                // of a 14-pixel font give 4 * 16 = 64.
                boxHeight = (((GraphicsUtils.wrapText(action.getDescription(), boxWidth - icon.getWidth(), font2)).length + 1)
                                    * (font2.getHeight() + 2));
                // Keeps the box tall enough for the icon with 2 pixels above and below.
                if (boxHeight < icon.getHeight() + 2 + 2) {
                    boxHeight = icon.getHeight() + 2 + 2;
                }
                // These two labels also open an extra dialog; its commands depend on lastActivity,
                // as in recordAnswer.
                if (action.label.equalsIgnoreCase("JAVA_APP_GREEN_ACTION_16_TITLE")
                    || action.label.equalsIgnoreCase("JAVA_APP_GREEN_ACTION_24_TITLE")) {
                    Hashtable cookie1 = new Hashtable(1);
                    cookie1.put("com.sonyericsson.app.greenapp.ui.GreenAppDialog.PET_FACE", new Integer(192));
                    showDialog(5,
                               "confDownload",
                               TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
               TextResources.getText("JAVA_APP_GREEN_DRIVE_ON_ROUTINE_BASIS"),
                                this,
                               -1,
                               lastActivity ? 27 : 2,
                                cookie1);
                }
                // Sets the title again after the dialog has been shown.
                setTitle(com.sonyericsson.app.greenapp.util.TextResources.getActionText(action.label));
            }
        }
        if (hasSelection) {
            setCommandBarVisible(false);
        }
    }

    /**
     * Adds an answer to an action.
     * @param performed true if action was performed
     * @param auto true if answered automatically
     */
    private void recordAnswer(final boolean performed, final boolean auto) {
        try {
            SessionManager sm = SessionManager.getInstance();
            // The answer is stored before any feedback, so a storage failure skips the sound and
            // dialog and shows an error dialog instead.
            sm.recordAction(action, performed);
            // play sound for a user answer
            try {
                SoundPlayer smg = SoundPlayer.getInstance();
                // Automatic answers stay silent and show no dialog; only user answers get a sound
                // and a face.
                if (performed && !auto) {
                    smg.play("actionPerformed.mp3", false);
                } else if (!auto) {
                    smg.play("wrongQuizSound.mp3", false);
                }
            } catch (Exception e) {
                 // A sound failure is only printed, so the dialog still appears.
                 e.printStackTrace();
            }
            Hashtable cookie = new Hashtable(1);
            // The dialog's command set depends on whether this is the last activity.
            int cmds = lastActivity ? 27 : 2;
            if (performed && !auto) {
                cookie.put("com.sonyericsson.app.greenapp.ui.GreenAppDialog.PET_FACE", new Integer(128));
                showTimedDialog(5, 4, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                                TextResources.getText("JAVA_APP_GREEN_PERFORMED_ACTION"),
                                -1, cmds, cookie);
            } else if (!auto) {
                cookie.put("com.sonyericsson.app.greenapp.ui.GreenAppDialog.PET_FACE", new Integer(160));
                showTimedDialog(5, 4, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                                TextResources.getText("JAVA_APP_GREEN_SKIPPED_ACTION"),
                                -1, cmds, cookie);
            }
        } catch (AppException e) {
            // Failures show a message that closes after 5000 ms.
            showTimedDialog(5, 16, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                            e.getMessage(), 5000, -1, null);
        } catch (StorageException e) {
            showTimedDialog(5, 32, TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                            TextResources.getText("JAVA_APP_GREEN_SETTINGS_ERROR_SAVE"), 5000, -1, null);
        }
    }

    /** {@inheritDoc} */
    public void commandAction(final Command c, final Displayable d) {
        if (c == okCommand) {
            recordAnswer(true, false);
        } else if (c == BaseScreen.BACK_COMMAND) {
            Hashtable cookie = new Hashtable();
            cookie.put("com.sonyericsson.app.greenapp.util.GreenAppConstants.BACK_FROM_TODAYS", Boolean.TRUE);
            // Back passes a flag to the next scene and records no answer.
            canvas.pushScene(2, cookie, true);
        } else if (c == cancelCommand) {
            recordAnswer(false, false);
        }
        // Runs after every command, so any pending timer is dropped and the box restarts from the
        // bottom on the next draw.
        cancelHide();
        movingUp = true;
        boxY = -1;
        busy = false;
    }

    /**
     * Handles key events.
     * @param k key input passed on to the superclass
     * @return the result of the superclass handling
     */
    public final synchronized boolean handleKey(final int k) {
        // Without a selection, keys go straight to the superclass.
        if (hasSelection) {
            if (movingUp) {
                movingUp = false;
                // A key press reverses a rising box. When the box has risen past its top limit,
                // the extra 5 pixels bring it back into range so drawContent animates it again.
                boxY += 5;
                busy = true;
                setCommandBarVisible(true);
            }
            // Each key press pushes the automatic reversal another 10 seconds away.
            restartHideTimer();
        }
        return super.handleKey(k);
    }

    /**
     * Draws content.
     * @param g graphics context
     * @param x left
     * @param y top
     * @param w width
     * @param h height
     */
    protected final synchronized void drawContent(final Graphics g, final int x, final int y,
                                                  final int w, final int h) {
        int xIndent = GraphicsUtils.alignOffset(boxWidth, w, true, 2);
        super.drawContent(g, x + xIndent, y + xIndent, w - (xIndent << 1), h - (xIndent << 1));
        if (hasSelection) {
            // Clamps the stored height when the area is shorter than the box, which also affects
            // later frames.
            boxHeight = boxHeight <= h ? boxHeight : h - 2;
            // First frame places the box at the bottom edge and marks the form busy so frames keep
            // coming.
            if (boxY == -1) {
                boxY = y + h;
                this.busy = true;
            } else if (boxY < y + h - boxHeight || boxY > y + h) {
                this.busy = false;
                restartHideTimer();
            } else {
                // Inside the range, the box moves 5 pixels up or down per frame according to
                // movingUp.
                boxY += movingUp ? -5 : 5;
            }
            g.setColor(fillColor2);
            // All box parts use the same horizontal offset, so the icon and text line up with the
            // fill.
            g.fillRect(x + GraphicsUtils.alignOffset(boxWidth, w, true, 2), boxY, boxWidth, boxHeight);
            g.setColor(borderColor);
            g.drawRect(x + GraphicsUtils.alignOffset(boxWidth, w, true, 2), boxY, boxWidth, boxHeight);
            g.drawImage(icon, x + GraphicsUtils.alignOffset(boxWidth, w, true, 2) + 2,
                        boxY + 2 + ((boxHeight - icon.getHeight()) / 2), Graphics.LEFT | Graphics.TOP);
            GraphicsUtils.drawWrappedText(
                g, x + GraphicsUtils.alignOffset(boxWidth, w, true, 2) + icon.getWidth() + 2, boxY,
                boxWidth - icon.getWidth() - 2, boxHeight, action.getDescription(), font2,
                Graphics.HCENTER | Graphics.TOP, textColor, false);
        }
    }

    /**
     * Restarts the timer that slides the box out after inactivity.
     */
    private void restartHideTimer() {
        // Cancels first so only one timer and task are pending at a time.
        cancelHide();
        hideTask = new HideTimerTask(this);
        hideTimer = new Timer();
        // Fires once after 10000 ms and runs slideOut through HideTimerTask.
        hideTimer.schedule(hideTask, 10000);
    }

    /**
     * Cancels timer thread.
     */
    private void cancelHide() {
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    public final void onFocusChanged(final boolean focus) {
        // Losing focus records an automatic "not performed" answer, which plays no sound and shows
        // no dialog.
        if (!focus) {
            recordAnswer(false, true);
            // Returns to scene 2 unless this is the last activity.
            if (!lastActivity) {
                canvas.pushScene(2, null, true);
            }
        }
    }

    /**
     * Hides popup box.
     * @param measure form whose box is hidden
     */
    static void slideOut(final ActionPromptForm measure) {
        // Acts only on a box that is sinking or resting below the area. It turns the box upward,
        // moves it 5 pixels back into the animated range and hides the command bar again. A box
        // already rising is left alone.
        if (!measure.movingUp) {
            measure.movingUp = true;
            measure.boxY -= 5;
            measure.busy = true;
            measure.setCommandBarVisible(false);
        }
    }
}

package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.jme.event.SendListener;
import com.sonyericsson.jme.messaging.MmsSender;
import com.sonyericsson.jme.messaging.SmsSender;
import com.sonyericsson.jme.sound.SoundPlayer;
import com.sonyericsson.jme.ui.BaseScreen;
import com.sonyericsson.i18n.TextResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Screen for sending content as SMS or MMS to selected or entered
 * phone numbers.
 */
public class ShareState extends ContactLoadScreen implements SendListener, CommandListener {
    /**
     * Falls back to the canvas's current state id when the caller passes none.
     */
    private Integer previousState;
    private TextBox phoneNumberBox;
    private Command sendCommand;
    private Command enterNumberCommand;
    private Command backCommand;
    private Displayable previousDisplayable;
    private Vector phoneNumbers;
    private int successCount;
    private int errorCount;
    private int totalCount;
    private boolean smsOnly;
    private String smsContent;
    private String mmsSubject;
    protected Hashtable mmsContent;
    /** Text shown once sending has started. */
    protected String sendingText;
    /** Text displayed when every message was sent. */
    protected String successText;
    /** Text displayed when all sendings failed. */
    protected String allFailedText;
    /** Text displayed when only some sendings failed. */
    protected String partialFailText;

    /**
     * Starts with only the enter-number command. Send is added to the list once a number is
     * checked, and the number box adds it itself.
     */
    public ShareState(String title) {
        super(title);
        persistent = false;

        setCommandBarVisible(true);
        // Created once and shared by this screen and every number box.
        sendCommand = new Command(TextResources.getText("JAVA_APP_GREEN_SEND"),
                Command.OK, 1);
        enterNumberCommand = new Command(TextResources.getText(
                "JAVA_APP_GREEN_ENTER_NUMBER"), Command.OK, 2);

        addCommand(enterNumberCommand);
        setCommandListener(this);

        // Numbers of the checked contacts. Duplicates are kept, and removeElement drops only the
        // first match.
        phoneNumbers = new Vector();
    }

    /**
     * Checks if SMS only sending used.
     *
     * @param params The SMS/MMS contents to handle
     */
    public void onEnter(Hashtable params) {
        // An entry that starts the reader thread leaves the number box to the entry after it: the
        // thread may finish before the check below.
        final boolean loadedBefore = loaded;
        super.onEnter(params);

        // Without params the content and previous state from the last entry stay in use.
        if (params != null) {
            smsContent =
                (String)params.get("com.sonyericsson.app.greenapp.ui.ShareState.SMS_CONTENT");
            mmsSubject =
                (String)params.get("com.sonyericsson.app.greenapp.ui.ShareState.MMS_SUBJECT");
            mmsContent =
                (Hashtable)params.get("com.sonyericsson.app.greenapp.ui.ShareState.MMS_CONTENT");
            previousState =
                (Integer)params.get("com.sonyericsson.app.greenapp.ui.ShareState.PREV_STATE");
            if (previousState == null) {
                previousState = new Integer(canvas.getCurrentStateId());
            }

            // Any MMS content selects MMS sending, even when SMS text is present too.
            smsOnly = smsContent != null && mmsContent == null;
        }

        // With the contacts loaded but no entries listed, the number box opens at once because
        // there is nothing to check.
        if (loadedBefore) {
            if (getSize() == 0) {
                showPhoneNumberInput();
            }
        }
    }

    /**
     * Handle commands.
     *
     * @param c Command instance
     * @param d Displayable instance
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand || c == BaseScreen.BACK_COMMAND) {
            // With no number box open, Back leaves the screen. Otherwise it closes the box, and it
            // leaves the screen too if the list is empty.
            if (phoneNumberBox == null) {
                canvas.popScene(null);
                return;
            } else {
                Display display = canvas.getDisplay();
                display.setCurrent(previousDisplayable);
                phoneNumberBox = null;

                if (getSize() == 0) {
                    canvas.popScene(null);
                    return;
                }
            }
        } else if (c == sendCommand) {
            String[] numbers;

            // An open number box sends only its own number and ignores any checked contacts.
            if (phoneNumberBox != null) {
                Display display = canvas.getDisplay();
                display.setCurrent(previousDisplayable);
                numbers = new String[1];
                numbers[0] = phoneNumberBox.getString();
                phoneNumberBox = null;
            } else {
                numbers = new String[phoneNumbers.size()];
                phoneNumbers.copyInto(numbers);
            }

            // check for empty phone numbers
            boolean empty = false;
            // Blank entries are caught before the format check so the user gets the more specific
            // message.
            for (int i = numbers.length - 1; i >= 0; --i) {
                if (numbers[i].trim().length() == 0) {
                    empty = true;
                    break;
                }
            }
            if (empty) {
                showTimedDialog(5, 16,
                        TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                        TextResources.getText(
                        "JAVA_APP_GREEN_EMPTY_PHONE_NUMBER"), -1, -1, null);
                return;
            }

            // Space and dash separators are dropped from the numbers checked and sent.
            for (int i = numbers.length - 1; i >= 0; --i) {
                numbers[i] = stripNumber(numbers[i].trim());
            }

            // check for invalid phone numbers
            if (hasInvalidNumber(numbers)) {
                showTimedDialog(5, 16,
                        TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                        TextResources.getText(
                        "JAVA_APP_GREEN_INVALID_PHONE_NUMBER"), -1, -1, null);
                return;
            }

            // Counters are reset before sending. The result dialog appears once success and error
            // callbacks together reach the recipient count.
            totalCount = numbers.length;
            successCount = 0;
            errorCount = 0;

            if (smsOnly) {
                SmsSender sender = new SmsSender();
                sender.setListener(this);
                sender.setText(smsContent);
                // Recipients are added in reverse order of the array, as in sendToNumbers.
                for (int i = numbers.length - 1; i >= 0; --i) {
                    sender.addRecipient(numbers[i]);
                }
                sender.send();
            } else {
                sendToNumbers(numbers);
            }
            // This is shown as soon as send() returns, before any callbacks have been counted.
            showCancelableDialog(5, "1",
                    TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                    sendingText, false, null, -1, null);
        } else if (c == enterNumberCommand) {
            showPhoneNumberInput();
        }
    }

    /**
     * Handles sending error for either SMS / MMS.
     *
     * @param reason Failure reason message
     */
    public final void onSendError(String reason) {
        // Only the callback that completes the count shows a dialog. For example, with 3
        // recipients, 2 successes and then this error show partialFailText with the sent sound.
        ++errorCount;

        if ((successCount + errorCount) == totalCount) {
            String text = partialFailText;
            int dialogImage = 8;

            // If nothing succeeded, there is no sound and allFailedText is shown with the other
            // dialog image.
            if (successCount == 0) {
                dialogImage = 16;
                text = allFailedText;
            } else {
                playSentSound();
            }

            showTimedDialog(5, dialogImage,
                    TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                    text, -1, -1, null);
        }
    }

    /**
     * Handles sending success for either SMS / MMS.
     */
    public final void onSendSuccess() {
        ++successCount;

        if ((successCount + errorCount) == totalCount) {
            // With no errors this shows successText, the every-message-sent text.
            String text = successText;

            if (errorCount > 0) {
                text = partialFailText;
            }


            playSentSound();

            showTimedDialog(5, 8,
                    TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                    text, -1, 1, null);

        }
    }

    /**
     * Sends the MMS content to the given numbers.
     *
     * @param numbers The recipient numbers
     */
    public void sendToNumbers(String[] numbers) {
        // All contents are added before send(). An unknown extension, content type or unreadable
        // content throws before anything is sent.
        MmsSender sender = new MmsSender();

        sender.setListener(this);
        sender.setSubject(mmsSubject);

        // add recipients
        for (int i = numbers.length - 1; i >= 0; --i) {
            sender.addRecipient(numbers[i]);
        }

        // add MMS content
        Enumeration e = mmsContent.keys();

        while (e.hasMoreElements()) {
            String filename = e.nextElement().toString();
            String mime;

            // get mime type
            String lowerName = filename.toLowerCase();
            // The extension is matched case-insensitively, so "PHOTO.JPG" becomes image/jpeg.
            if (lowerName.endsWith(".jpg")
                    || lowerName.endsWith(".jpeg")) {
                mime = "image/jpeg";
            } else if (lowerName.endsWith(".smil")) {
                mime = "application/smil";
            } else {
                throw new IllegalArgumentException(
                        "Unknown resource's mime type: " + lowerName);
            }

            // add content
            Object data = mmsContent.get(filename);
            try {
                if (data instanceof byte[]) {
                    sender.addContent((byte[])data, mime, filename, null);
                } else if (data instanceof InputStream) {
                    InputStream in = (InputStream)data;
                    // The stream is read until its end.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    byte[] bytes = out.toByteArray();

                    sender.addContent(bytes, mime, filename, null);
                } else {
                    throw new IllegalArgumentException(
                            "Unknown content type.");
                }
            } catch (IOException ioex) {
                // content that cannot be read stops the sending
                throw new RuntimeException(
                        "Content cannot be read: " + filename);
            }
        }

        sender.send();
    }

    /**
     * Show the message input box to enter destination number.
     */
    private void showPhoneNumberInput() {
        // The limit is 15 characters with the phone-number constraint. A non-null phoneNumberBox
        // is how commandAction knows the box is open.
        phoneNumberBox = new TextBox(TextResources.getText(
                "JAVA_APP_GREEN_PHONE_NUMBER"), null, 15, TextField.PHONENUMBER);
        backCommand = new Command(TextResources.getUtilText(
                "JAVA_APP_SEMC_UTIL_BACK"), Command.BACK, 0);

        phoneNumberBox.addCommand(sendCommand);
        phoneNumberBox.addCommand(backCommand);
        phoneNumberBox.setCommandListener(this);

        Display display = canvas.getDisplay();
        // Saved so that Back or Send can restore the screen that was showing before.
        previousDisplayable = display.getCurrent();
        display.setCurrent(phoneNumberBox);
    }

    /**
     * Handle the item selection.
     *
     * @param index The selected index
     * @param checked <code>true</code> is selected
     */
    protected final void onItemChecked(int index, boolean checked) {
        Object[] item = (Object[])getItem(index);
        // The phone number is element 1 of the item array.
        String number = item[1].toString();

        if (checked) {
            phoneNumbers.addElement(number);
        } else {
            phoneNumbers.removeElement(number);
        }

        // Send is on the screen exactly while at least one number is checked.
        if (phoneNumbers.size() > 0) {
            if (!hasCommand(sendCommand)) {
                addCommand(sendCommand);
            }
        } else if (hasCommand(sendCommand)) {
            removeCommand(sendCommand);
        }
    }

    /**
     * Plays the message sent sound; failures are ignored.
     */
    private static void playSentSound() {
        // Any failure, including a missing player, is swallowed so the result dialog still
        // appears.
        try {
            SoundPlayer player = SoundPlayer.getInstance();
            player.play("sendedMensage.mp3", false);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Check numbers for valid content.
     *
     * @param numbers The numbers to check
     * @return <code>true</code> if an invalid number found
     */
    private static boolean hasInvalidNumber(String[] numbers) {
        for (int i = numbers.length - 1; i >= 0; --i) {
            // A number must parse as a long after dropping a leading plus sign and have at least 3
            // characters. "112" and "+461234" pass; "12" and anything too big for a long fail.
            String number = numbers[i].startsWith("+") ? numbers[i].substring(1) : numbers[i];

            try {
                Long.parseLong(number);
                int length = number.length();

                if (length < 3) {
                    return true;
                }
            } catch (NumberFormatException nfex) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes space and dash separators.
     */
    private static String stripNumber(String number) {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < number.length(); ++i) {
            char ch = number.charAt(i);
            if (ch != ' ' && ch != '-') {
                digits.append(ch);
            }
        }
        return digits.toString();
    }
}

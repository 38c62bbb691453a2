/*
 * Shows a dialog whose type bits, text and follow-up scene come from a context table read in
 * onEnter. Depending on those bits it offers an OK command, yes/no commands, a text input field
 * with edit/done/cancel/clear, or a progress slider with an optional cancel. onEnter builds the
 * commands and child widget and subtracts their heights from remainingHeight, which later decides
 * how many wrapped message rows fit. drawContent draws the child widget, then drawMessage draws
 * the rows starting at scrollOffset, which handleKey moves. commandAction reports the answer to
 * the listener on its own thread, then under the canvas lock either pushes the next scene or pops
 * this one, and clears its references.
 */
package com.sonyericsson.jme.ui;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import com.sonyericsson.app.greenapp.action.ui.ActionPromptForm;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;

public class MessageDialog extends BaseScreen implements Pageable, CommandListener
{
    /**
     * Guards against a second scene transition: reset to false on each onEnter and set true under
     * the canvas lock once a push or pop has been made.
     */
    private boolean     finished;

    /**
     * Package-level static accessors let other classes in this package read and set the finished
     * flag of a given dialog.
     */
    static boolean isFinished(final MessageDialog d) { return d.finished; }

    static void setFinished(final MessageDialog d, final boolean value) { d.finished = value; }

    private String      infoImagePath       = "/images/info_dialog.gif";
    private String      warningImagePath    = "/images/warning_dialog.gif";
    private String      errorImagePath      = "/images/error_dialog.gif";
    private String      inputImagePath      = "/images/input_dialog.gif";
    private String      confirmImagePath    = "/images/confirmation_dialog.gif";
    private String      progressImagePath   = "/images/progress_dialog.gif";
    /**
     * Anchor that drawIcon passes to GraphicsUtils to place the icon inside the background area;
     * it can be changed with setImageAnchor.
     */
    private int         imageAnchor         = Graphics.TOP | Graphics.VCENTER;

    private Command     okCommand;
    private Command     clearCommand;
    private Command     cancelCommand;
    private Command     yesCommand;
    private Command     noCommand;
    private Command     editCommand;
    // Type bits: 1 ok, 2 input, 4 yes/no, 8 info, 0x10 warning, 0x20 error, 0x40 progress
    protected int       dialogType;
    private TextInputField   inputForm;
    protected String          message;
    private ActionPromptForm  listener;
    /**
     * A value of -1 means no timeout; a timer is only started for OK-type dialogs.
     */
    private int         timeoutMillis;
    private String      defaultValue;
    private String []   wrappedLines;
    /**
     * Scene pushed when the dialog closes with a non-negative answer; -1 makes commandAction pop
     * the scene instead.
     */
    int           nextState;
    private String      dialogId;
    Hashtable     nextStateContext;
    Timer         timer;
    /**
     * Index of the first wrapped line drawn; it changes only through handleKey and is reset on
     * each onEnter.
     */
    private int         scrollOffset;
    /**
     * Pixels left for message rows after the title bar, the input or progress widget and the
     * command bar; getVisibleCount divides it by the line height.
     */
    private int         remainingHeight;
    private boolean     cancelOption;
    private Slider      progressBar;
    private int          inputConstraint;
    private int         inputMaxLength;
    /**
     * Used instead of nextState when "no" is chosen; -1 again means pop.
     */
    private int         negativeNextState;

    public MessageDialog()
    {
        super();
        persistent = false;
        UiHooks uiHooks;
        // Hooks are only notified when a UiHooks instance is installed.
        if((uiHooks = UiHooks.current) != null) uiHooks.componentCreated(this);
    }

    public void onEnter(final Hashtable context)
    {
        // A null or empty context leaves every field as it was, so the dialog keeps its previous
        // content and commands.
        if (context != null && context.size() > 0)
        {
            // The id, type, title and message keys are required: a missing key throws
            // NullPointerException from toString or intValue. The optional keys below fall back to
            // defaults instead.
            dialogId = context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_ID").toString();
            dialogType = ((Integer) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_TYPE")).intValue();
            setTitle(context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_TITLE").toString());
            message = context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_MESSAGE").toString();
            listener =  (ActionPromptForm) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_LISTENER");
            if ((context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_TIMEOUT")) != null)
            {
                timeoutMillis = ((Integer) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_TIMEOUT")).intValue();
            }
            else
            {
                timeoutMillis = -1;
            }
            defaultValue = (String) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_DEFAULT_VALUE");
            if ((context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE")) != null)
            {
                nextState = ((Integer) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE")).intValue();
            }
            else
            {
                nextState = -1;
            }
            nextStateContext = (Hashtable) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE_CONTEXT");
            if ((context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_CANCEL_OPTION")) != null)
            {
                cancelOption = ((Boolean) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_CANCEL_OPTION")).booleanValue();
            }
            else
            {
                cancelOption = false;
            }
            if ((context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_INPUT_CONSTRAINT")) != null)
            {
                inputConstraint = ((Integer) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_INPUT_CONSTRAINT")).intValue();
            }
            else
            {
                // With no constraint or length given, input accepts any text up to 100 characters.
                inputConstraint = TextField.ANY;
            }
            if ((context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_INPUT_MAX_LENGTH")) != null)
            {
                inputMaxLength  = ((Integer) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_INPUT_MAX_LENGTH")).intValue();
            }
            else
            {
                inputMaxLength = 100;
            }
            if ((context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE_NEGATIVE_ANSWER")) != null)
            {
                negativeNextState = ((Integer) context.get("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE_NEGATIVE_ANSWER")).intValue();
            }
            else
            {
                negativeNextState = -1;
            }

            // Resets per-entry state so a reused dialog rewraps the new message and starts
            // scrolled to the top.
            finished = false;
            wrappedLines = null;
            scrollOffset = 0;

            setCommandListener(this);
            // Clearing first keeps commands from an earlier entry from piling up.
            clearCommands();
            // Starts at the full screen height; each visible part below subtracts its own height.
            remainingHeight = height;


            if ((title != null))
            {
                remainingHeight -= getTitleBarHeight();
            }

            // Only the first matching bit of 1, 4, 2 and 0x40, checked in that order, gets
            // commands; for example type 0x09 gets just OK, with 8 only choosing the icon.
            if ((dialogType & 1) != 0)
            {
                okCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_OK"), Command.OK, 0);
                addCommand(okCommand);
            }
            else if ((dialogType & 4) != 0)
            {
                yesCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_YES"), Command.OK, 0);
                addCommand(yesCommand);
                noCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_NO"), Command.CANCEL, 1);
                addCommand(noCommand);
            }
            else if ((dialogType & 2) != 0)
            {
                editCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_EDIT"), Command.OK, 0);
                // In input mode okCommand acts as "Done"; commandAction tells this case apart by
                // testing bit 2.
                okCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_DONE"), Command.OK, 1);
                cancelCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_CANCEL"), Command.CANCEL, 0);
                clearCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_CLEAR"), Command.ITEM, 0);
                addCommand(editCommand);
                addCommand(okCommand);
                addCommand(cancelCommand);
                addCommand(clearCommand);

                inputForm = new TextInputField(null, defaultValue, inputMaxLength, inputConstraint);
                inputForm.attach(this);
                inputForm.updateMetrics();
                // updateMetrics fills in the content size first; the width is then narrowed by 8
                // pixels to leave a margin.
                inputForm.setSize(inputForm.contentWidth - 8, inputForm.contentHeight);

                // The widget plus a 2-pixel gap is taken from the message area, e.g. a field 20
                // pixels high removes 22.
                remainingHeight -= inputForm.contentHeight + 2;

            }
            else if ((dialogType & 0x40) != 0)
            {
                // busy stays set while the progress dialog is open and is cleared in
                // commandAction.
                busy = true;
                if(cancelOption)
                {
                    cancelCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_CANCEL"), Command.CANCEL, 0);
                    addCommand(cancelCommand);
                }

                progressBar = new Slider(null, true);
                progressBar.attach(this);
                progressBar.updateMetrics();
                progressBar.setSize(progressBar.contentWidth - 8, progressBar.contentHeight);
                remainingHeight -= progressBar.contentHeight + 2;
            }

            if(isCommandBarVisible())
            {
                remainingHeight -= commandBarHeight;
            }

            // The timeout task receives this dialog; commandAction cancels the timer if the dialog
            // closes first.
            if (((dialogType & 1) != 0) && timeoutMillis != -1)
            {
                timer = new Timer();
                timer.schedule(new TimeoutTask(this),timeoutMillis);
            }
        }
    }

    public void commandAction(final Command c, final Displayable d)
    {
        int nextStateID = -1;
        boolean reinstateNegativeStateID = false;

        // Edit and Clear act on the input field and return at once, so the dialog stays open.
        if (c == editCommand)
        {
            inputForm.onFocus();
            return;
        }
        else if (c == clearCommand)
        {
            inputForm.setText("");
            return;
        }
        else if (c == okCommand && ((dialogType & 2) != 0))
        {
            // An empty field is reported as "" rather than null, so a null result means cancel.
            String answer = inputForm.text;
            if (answer == null)
            {
                answer = "";
            }
            notifyListener(dialogId, answer, false, listener);
        }
        else if (c == cancelCommand)
        {
            notifyListener(dialogId, null, false, listener);
        }
        else if (c == yesCommand || c == noCommand)
        {
            // approve is true only for "yes"; "no" also switches to the negative next state.
            notifyListener(dialogId, null, c == yesCommand, listener);
            reinstateNegativeStateID = (c == noCommand);
        }
        else if (c != okCommand)
        {
            return;
        }


        if (true)
        {
            // Locking on the canvas and testing finished lets only one close path, a command or
            // the timeout, change the scene.
            synchronized (canvas)
            {
                if (finished == false)
                {
                    if (reinstateNegativeStateID)
                    {
                        nextStateID = negativeNextState;
                    }
                    else
                    {
                        nextStateID = nextState;
                    }
                    if (nextStateID != -1)
                    {
                        canvas.pushScene(nextStateID, nextStateContext, true);
                    }
                    else
                    {
                        canvas.popScene(null);
                    }
                    finished = true;
                    if (timer != null)
                    {
                        timer.cancel();
                        timer = null;

                    }
                }
            }
            // The cleanup runs on every call that gets here, even when finished was already set.
            // After it the dialog needs a new onEnter before it can be shown again.
            busy = false;
            okCommand = null;
            clearCommand = null;
            cancelCommand = null;
            yesCommand = null;
            noCommand = null;
            editCommand = null;
            inputForm = null;
            progressBar = null;
            message = null;
            listener = null;
            defaultValue = null;
            wrappedLines = null;
            dialogId = null;
            nextStateContext = null;
            timer = null;

            System.gc(); // Hint to GC
        }
    }

    public final void setImageAnchor(final int anchor)
    {
        imageAnchor = anchor;
    }

    public final int getFirstRow()
    {
        return scrollOffset;
    }

    public final int getRowCount()
    {
        // Before the first draw, the message is wrapped here without being stored, at the full
        // width minus the scrollbar.
        if (wrappedLines == null)
        {
            return GraphicsUtils.wrapText(message, width - scrollbarWidth, font).length;
        }
        else
        {
            return wrappedLines.length;
        }
    }

    public final int getVisibleCount()
    {
        // For example, 100 pixels left and an 18-pixel line height give 5 visible rows.
        return remainingHeight / getLineHeight();
    }

    public boolean handleKey(final int keyCode)
    {
        boolean handled = false;

        if (keyCode == Canvas.DOWN)
        {
            // offset is the smaller of the visible row count and the line count; this relies on
            // drawMessage having already filled wrappedLines.
            final int offset = (getVisibleCount() < wrappedLines.length) ? getVisibleCount() : wrappedLines.length;

            handled = true;
            if (scrollOffset + offset + 1 <= wrappedLines.length)
            {
                scrollOffset ++;
            }
            else
            {
                handled = false;
            }
        }
        else if (keyCode == Canvas.UP)
        {
            handled = true;
            // Scrolling up stops at the first line, and then the key is reported as unhandled.
            if (scrollOffset - 1 >= 0)
            {
                scrollOffset--;
            }
            else
            {
                handled = false;
            }
        }
        return handled;
    }

    // Height of one text row: font height plus row spacing
    private int getLineHeight()
    {
        return getFont().getHeight() + 2;
    }

    protected void drawBackground(final Graphics g, final int x, final int y, final int w, final int h)
    {
        super.drawBackground(g, x, y, w, h);

        try
        {
            Image icon = null;

            // OK-type dialogs take their icon from the info, warning or error bit, so an OK dialog
            // with none of these shows no icon. Other dialogs pick the confirm, input or progress
            // icon in that order.
            if ((dialogType & 1) != 0)
            {
                if ((dialogType & 8) != 0)
                {
                    icon = ImageCache.getImage(infoImagePath);
                }
                else if ((dialogType & 0x10) != 0)
                {
                    icon = ImageCache.getImage(warningImagePath);
                }
                else if ((dialogType & 0x20) != 0)
                {
                    icon = ImageCache.getImage(errorImagePath);
                }
            }
            else
            {
                if ((dialogType & 4) != 0)
                {
                    icon = ImageCache.getImage(confirmImagePath);
                }
                else if ((dialogType & 2) != 0)
                {
                    icon = ImageCache.getImage(inputImagePath);
                }
                else if ((dialogType & 0x40) != 0)
                {
                    icon = ImageCache.getImage(progressImagePath);
                }
            }
            // An IllegalArgumentException from loading or placing the image is swallowed, so the
            // background is still drawn without the icon.
            drawIcon(g, x, y, w, h, icon);
        }
        catch (final IllegalArgumentException e)
        {
        }
    }

    protected final void drawIcon(final Graphics g, final int x, final int y, final int w, final int h, final Image icon)
    {
        if (icon != null)
        {
            // Horizontal and vertical offsets are computed separately from imageAnchor within w
            // and h, and the image is then drawn from its top-left corner.
            g.drawImage(icon, x + GraphicsUtils.imageAlignOffset(icon, w, true, imageAnchor), y + GraphicsUtils.imageAlignOffset(icon, h, false, imageAnchor), Graphics.TOP|Graphics.LEFT);
        }
    }

    protected void drawContent(final Graphics g, final int x, final int y, final int w, int h)
    {
        // Draw input field, if any

        if ((dialogType & 2) != 0 && inputForm!= null)
        {
            inputForm.borderColor = 0;
            // The field is aligned to the bottom of the area and lifted 2 pixels; h is then
            // reduced so the message is laid out above it.
            inputForm.drawContent(g, x + (GraphicsUtils.alignOffset(inputForm.contentWidth, w, true, Graphics.VCENTER)), y - 2 + (GraphicsUtils.alignOffset(inputForm.contentHeight, h, false, Graphics.BOTTOM)), inputForm.contentWidth, inputForm.contentHeight);
            //Ugly, adjusting height here too, should be done in layout instead
            h -= inputForm.contentHeight + 2;
        }
        else if ((dialogType & 0x40) != 0 && progressBar != null)
        {
            // Draw progress bar, if any
            progressBar.drawContent(g, x + (GraphicsUtils.alignOffset(progressBar.contentWidth, w, true, Graphics.VCENTER)), y - 2 + (GraphicsUtils.alignOffset(progressBar.contentHeight, h, false, Graphics.BOTTOM)), progressBar.contentWidth, progressBar.contentHeight);
            //Ugly, adjusting height here too, should be done in layout instead
            h -= progressBar.contentHeight + 2;
        }
        drawMessage(g, x, y, w, h);
    }

    protected void drawMessage(final Graphics g, final int x, final int y, final int w, final int h)
    {
        if (wrappedLines == null)
        {
            // The wrap is cached on the first draw, using that call's width minus the scrollbar;
            // onEnter clears the cache.
            wrappedLines = GraphicsUtils.wrapText(message, w - scrollbarWidth, font);
        }
        final int inc = getLineHeight();
        int visibleCount = getVisibleCount();

        // A short message draws fewer rows than fit, e.g. 3 lines when 5 would fit.
        if (wrappedLines.length < visibleCount)
        {
            visibleCount = wrappedLines.length;
        }

        final int rowCount = visibleCount * inc;

        // The block of rows is aligned to the top of the remaining height.
        int baseline = y + GraphicsUtils.alignOffset(rowCount, h, false, Graphics.TOP);

        g.setFont(font);
        g.setColor(textColor);
        // Draws from scrollOffset, at most visibleCount rows and never past the last line, each
        // centred horizontally on its own width.
        for (int row = 0, i = scrollOffset; row < visibleCount && i < wrappedLines.length; i++, row++)
        {
            g.drawString(wrappedLines[i], x + GraphicsUtils.textAlignOffset(wrappedLines[i], font, w, true,  Graphics.VCENTER), baseline, Graphics.TOP|Graphics.LEFT);
            baseline += inc;
        }
    }

    private void notifyListener(final String dialogId, final String result, final boolean approve, final ActionPromptForm listener)
    {
        // Don't hang the MessageDialog UI when calling the listener - fork it off to another thread
        if(listener!=null)
        {
            // A new thread is started for each answer; the listener therefore runs alongside the
            // scene change that follows in commandAction, with no fixed order between them.
            final Thread notifier = new Thread(new DelayedAction(this, result, listener, dialogId, approve));
            notifier.start();
        }
    }
}

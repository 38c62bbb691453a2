/*
 * Single-line text item that shows its trimmed text in the owner's font and edits it in a native
 * TextBox. onFocus records the current Displayable, creates the TextBox with Done and Cancel
 * commands and switches to it. commandAction then takes the text only on Done, notifies the form,
 * restores the recorded Displayable and drops the temporary references. setLocked turns editing
 * off through canEdit.
 */
package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.TextResources;

public class TextInputField extends Widget implements CommandListener {
    String text;
    private int maxLength;
    private int inputConstraints;
    Command doneCommand;
    private Command cancelCommand;
    private Displayable previousDisplayable;
    protected int textAlignment = 1;
    boolean locked;

    public TextInputField(String label, String text, int maxLength, int inputConstraints) {
        super(label);
        this.maxLength = maxLength;
        this.inputConstraints = inputConstraints;
        this.setText(text);
        UiHooks hooks;
        if((hooks = UiHooks.current) != null) {
            hooks.componentCreated(this);
        }

    }

    public void setText(String text) {
        // The text is trimmed before the length check, so "  hello  " with maxLength 5 is stored
        // as "hello"; null is stored as is. The constructor goes through this method too, so
        // initial text obeys the same limit.
        if(text != null && (text = text.trim()).length() > this.maxLength) {
            throw new IllegalArgumentException("Text\'s length (" + text.length() + ") is greater than max size (" + this.maxLength + ").");
        } else {
            this.text = text;
        }
    }

    public void commandAction(Command c, Displayable d) {
        // selected is cleared before notifyChanged, whose deferral applies only to a selected
        // widget.
        this.selected = false;
        if(c == this.doneCommand) {
            // The TextBox was created with maxLength as its maximum size, so its trimmed string
            // fits the check in setText.
            this.setText(((TextBox)d).getString());
            this.notifyChanged();
        }

        // Cancel and Done both return to the screen recorded in onFocus.
        this.owner.canvas.getDisplay().setCurrent(this.previousDisplayable);
        this.previousDisplayable = null;
        this.doneCommand = null;
        this.cancelCommand = null;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    protected void drawContent(Graphics g, int x, int y, int width, int height) {
        // -1 skips the border.
        if(this.borderColor != -1) {
            g.setColor(this.borderColor);
            g.drawRect(x, y, width, height);
        }

        if(this.text != null) {
            Font font = this.owner.getFont();
            g.setFont(font);
            g.setColor(this.owner.getTextColor());
            // The text is shortened to the width less 4, shifted 2 pixels in, aligned horizontally
            // by textAlignment and centred vertically.
            g.drawString(GraphicsUtils.truncateText(this.text, width - 4, font), x + 2 + GraphicsUtils.textAlignOffset(this.text, font, width, true, this.textAlignment), y + GraphicsUtils.textAlignOffset(this.text, font, height, false, 16), Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * The field spans the owner's full width and is one line of the owner's font plus 4 pixels
     * tall; nothing is computed before attach sets the owner.
     */
    protected void updateMetrics() {
        if(this.owner != null) {
            this.contentWidth = this.owner.width;
            this.contentHeight = this.owner.getFont().getHeight() + 4;
        }

    }

    protected boolean canEdit() {
        return !this.locked;
    }

    // Edits the text in a native TextBox and returns to the previous screen afterwards
    protected void onFocus() {
        this.selected = true;
        // setText has kept the text within maxLength, which the TextBox constructor requires of
        // its initial text.
        TextBox textBox = new TextBox(this.getLabel(), this.text, this.maxLength, this.inputConstraints);
        this.doneCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_DONE"), Command.OK, 0);
        this.cancelCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_CANCEL"), Command.CANCEL, 0);
        textBox.addCommand(this.doneCommand);
        textBox.addCommand(this.cancelCommand);
        textBox.setCommandListener(this);
        this.previousDisplayable = this.owner.canvas.getDisplay().getCurrent();
        this.owner.canvas.getDisplay().setCurrent(textBox);
    }
}

package com.sonyericsson.jme.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.TextResources;

/**
 * An item that has a checkbox and a label text.
 *
 * @see {@link Widget}
 */
public class CheckBoxItem extends Widget implements CommandListener
{
    /**
     * Whether this item is checked.
     */
    protected boolean checked = false;

    /**
     * Cached checkbox size
     */
    protected int boxSize;

    /**
     * For storing box color
     */
    private int boxColor;

    /**
     * The command to set this CheckBox item as checked.
     */
    private Command checkCommand;

    /**
     * The command to set this CheckBox item to a unchecked condition.
     */
    private Command uncheckCommand;

    /**
     * Constructs a new, empty CheckBoxItem with given text label
     *
     * @param label the label of the item.
     */
    public CheckBoxItem(String label)
    {
        super(label);
        final UiHooks hooks = UiHooks.current;
        if (hooks != null)
        {
            hooks.componentCreated(this);
        }
    }

    /**
     * Sets the box color. The given components are not used.
     */
    public final void initColors(int r, int g, int b)
    {
        boxColor = GraphicsUtils.adjustColor(34, 175, 1, 0);
    }

    /**
     * Gets the preferred height of the label.
     *
     * @return always 0
     *
     * @see {@link #getContentHeight()}
     */
    public final int getPreferredHeight()
    {
        // 0 because drawContent paints the label beside the box, so ItemForm reserves no label
        // row.
        return 0;
    }

    /**
     * Sets the state of this checkbox.
     *
     * @param c - TRUE if selected.
     */
    public final void setChecked(boolean c)
    {
        checked = c;
        // Listeners are notified on every call, even if the value did not change.
        notifyChanged();
    }

    /**
     * Returns the state of this checkbox.
     *
     * @return true if selected.
     */
    public final boolean isChecked()
    {
        return checked;
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == checkCommand)
        {
            // setChecked notifies listeners before the commands are updated.
            setChecked(true);
            updateCommands();
        }
        else if (c == uncheckCommand)
        {
            setChecked(false);
            updateCommands();
        }
    }

    protected final void onFocus()
    {
        selected = true;
        // A new pair is made on each focus and cleared in onShow, so commandAction only matches
        // the current pair.
        checkCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_CHECK"), Command.OK, -100);
        uncheckCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_UNCHECK"), Command.OK, -100);

        setCommands(new Command[] { checkCommand, uncheckCommand }, this, false);
        updateCommands();
    }

    protected final void onShow()
    {
        // Undoes onFocus by clearing the selection and the command pair, then restoring the
        // owner's commands.
        selected = false;
        checkCommand = null;
        uncheckCommand = null;
        restoreCommands(false);
        super.onShow();
    }

    protected final boolean isScrollable()
    {
        // Always true, so ItemForm moves focus off this item and calls onShow or onFocus on it.
        return true;
    }

    protected void drawContent(Graphics g, int x, int y, int w, int h)
    {
        // The box sits 1 pixel in from the left, and the label follows 2 pixels after the box.
        paintBox(g, x + 1, y, boxSize, h, checked);
        super.drawLabel(g, x + boxSize + 2, y, w - boxSize - 2, h);
    }

    protected final boolean canEdit()
    {
        return true;
    }

    protected void paintBox(Graphics g, int iCheckBoxX, int iY, int iCheckBoxW,
                            int iCheckBoxH, boolean setSelected)
    {
        final int pos = GraphicsUtils.alignOffset(boxSize, iCheckBoxH,
                                                  false, 16);
        GraphicsUtils.drawGradientPanel(g, iCheckBoxX, iY + pos,
                                        iCheckBoxW, boxSize, setSelected,
                                        super.borderColor,
                                        boxColor);
    }

    protected void updateMetrics()
    {
        if (owner != null)
        {
            // Needs an owner, so before attach the sizes stay 0. Height is font height plus 4 and
            // the box is 70% of it, e.g. font 20 gives 24 and a 16-pixel box.
            contentWidth = owner.width;
            contentHeight = owner.getFont().getHeight() + 4;
            boxSize = (int)(contentHeight * 0.7f);
        }
    }

    protected void drawLabel(Graphics g, int x, int y, int w, int h)
    {
        // The label is drawn by drawContent
    }

    /**
     * Updates uncheck/check commands according to current value
     */
    private void updateCommands()
    {
        if (checked)
        {
            if (!owner.hasCommand(uncheckCommand))
            {
                owner.addCommand(uncheckCommand);
            }
            if (owner.hasCommand(checkCommand))
            {
                owner.removeCommand(checkCommand);
            }
        }
        else
        {
            if (owner.hasCommand(uncheckCommand))
            {
                owner.removeCommand(uncheckCommand);
            }
            if (!owner.hasCommand(checkCommand))
            {
                owner.addCommand(checkCommand);
            }
        }
    }
}

package com.sonyericsson.jme.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import com.sonyericsson.i18n.LocaleManager;
import com.sonyericsson.i18n.TextResources;

/**
 * A list of the supported locales. Selecting an entry makes that locale
 * current.
 */
public class SelectionList extends SelectableList implements CommandListener
{
    /**
     * Command to handle selected language
     */
    protected Command selectCommand;

    /**
     * Locale identifiers, in the same order as the list entries.
     */
    protected Vector names;

    /**
     * Constructs selection list with locale names.
     *
     * @param t title of this list
     */
    public SelectionList(String t)
    {
        super(t, 1);

        selectCommand =
        new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_SELECT"),
                    Command.OK,
                    0);

        addCommand(selectCommand);

        setCommandListener(this);

        // Must exist before loadLocales, which fills it in step with the list entries.
        names = new Vector(8);
        loadLocales();
    }

    public void onEnter(Hashtable params)
    {
        super.onEnter(params);
        // Every entry to the screen resets the selection to the first locale.
        if (getSize() > 0)
        {
            setSelectedIndex(0);//select first item
        }
    }

    private void loadLocales()
    {
        final String[] locales = LocaleManager.getLocales();
        for (int i = 0; i < locales.length; ++i)
        {
            final String locale = locales[i];
            names.addElement(locale);
            // List entry i and names element i refer to the same locale.
            addItem(LocaleManager.getLocaleName(locale),
                    LocaleManager.getFlag(locale));
        }
    }

    /**
     * callback method for commands selection. Called automatically.
     *
     * @param c :Commands selected
     * @param d : Displayable from where selected.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == selectCommand)
        {
            // With no entries there is no selected index to look up.
            if (getSize() > 0)
            {
                // select locale using Locale manager.
                final String locale =
                names.elementAt(getSelectedIndex()).toString();
                LocaleManager.setLocale(locale);
            }
        }
    }
}

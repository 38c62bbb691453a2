/*
 * Loads the phone's contacts that have a telephone number into a selectable list. onEnter records
 * the scene to fall back to, pushes progress scene 30 and starts a thread that runs run(); this
 * happens only while loaded is still false. run reads the PIM contact list and builds a name and
 * one number per contact. It adds them all once reading ends, closes the list, then either shows
 * an empty-list dialog or pushes a scene. Rows are drawn with custom checkbox images and vertical
 * offsets.
 */
package com.sonyericsson.app.greenapp.screens2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.ui.ImageChoiceGroup;

/**
 * Lists the phone's contacts that have a phone number and lets the user pick one.
 *
 */
public class ContactLoadScreen extends ImageChoiceGroup implements Runnable {

    private int previousSceneId;

    protected boolean loaded = false;

    public ContactLoadScreen(String title) {
        super(title, 9);

    }

    public void onEnter(Hashtable params) {
        super.onEnter(params);

        // Read before the progress scene is pushed, so it names the scene that was showing before
        // this one.
        previousSceneId = canvas.peekPreviousSceneId();

        if (!loaded) {

            Hashtable p = new Hashtable();

            p.put("com.sonyericsson.app.greenapp.ui.ProgressState.PROGRESS_TITLE",
                    TextResources.getText("JAVA_APP_GREEN_APP_TITLE"));
            p.put("com.sonyericsson.app.greenapp.ui.ProgressState.PROGRESS_TEXT",
                    TextResources.getText("JAVA_APP_GREEN_LOADING_CONTACTS"));
            p.put("com.sonyericsson.app.greenapp.ui.ProgressState.PROGRESS_ICON", ImageCache
                    .getImage("/images/contact_progress.png"));
            canvas.pushScene(30, p, true);

            // All PIM reads happen in run() on this new thread.
            Thread contactsThread = new Thread(this);
            contactsThread.setPriority(Thread.MAX_PRIORITY);
            contactsThread.start();
        }

    }

    protected final void paintItems(Graphics g, int x, int y, int w, int h) {
        super.paintItems(g, x, y, w, h);
    }

    public void run() {
        busy = true;

        Image[] icons = new Image[2];
        icons[0] = ImageCache.getImage("/images/ic_contact.png");
        icons[1] = ImageCache.getImage("/images/ic_cell.png");

        PIMList contacts = null;
        try {
            PIM pim = PIM.getInstance();
            contacts = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            // FORMATTED_NAME is used when the list supports it; otherwise the name is assembled
            // from the parts of the NAME array.
            boolean simpleName = contacts.isSupportedField(Contact.FORMATTED_NAME);
            Enumeration contactItems = contacts.items();
            Vector pending = new Vector();
            while (contactItems.hasMoreElements()) {
                Contact contact = (Contact) contactItems.nextElement();

                String[] newItem = new String[2];

                // If reading the name throws, newItem[0] stays null, and the contact is still kept
                // when it has a number.
                try {
                    if (simpleName) {
                        newItem[0] = contact.getString(Contact.FORMATTED_NAME, 0);
                    } else {
                        String[] name = contact.getStringArray(Contact.NAME, 0);

                        // Parts are joined in the order prefix, given, family, other, suffix,
                        // matching the JSR-75 NAME_* indices 3, 1, 0, 2 and 4. Null parts are
                        // skipped.
                        String value = "";
                        if (name[3] != null) {
                            value += name[3] + " ";
                        }
                        if (name[1] != null) {
                            value += name[1] + " ";
                        }
                        if (name[0] != null) {
                            value += name[0] + " ";
                        }
                        if (name[2] != null) {
                            value += name[2] + " ";
                        }
                        if (name[4] != null) {
                            value += name[4];
                        }
                        newItem[0] = value;
                    }
                } catch (Exception e) {

                }

                String mobile = null;
                String work = null;
                String home = null;

                // Within each type the last matching number wins. A number that carries both the
                // mobile and work attributes counts only as mobile.
                int numOfNumbers = contact.countValues(Contact.TEL);
                for (int i = 0; i < numOfNumbers; i++) {
                    int attributes = contact.getAttributes(Contact.TEL, i);
                    if ((attributes & Contact.ATTR_MOBILE) != 0) {
                        mobile = contact.getString(Contact.TEL, i);
                    } else if ((attributes & Contact.ATTR_WORK) != 0) {
                        work = contact.getString(Contact.TEL, i);
                    } else if ((attributes & Contact.ATTR_HOME) != 0) {
                        home = contact.getString(Contact.TEL, i);
                    }
                }
                // A mobile number is preferred, then work, then home. A contact with none of these
                // is skipped by continue and never listed.
                if (mobile != null) {
                    newItem[1] = mobile;
                } else if (work != null) {
                    newItem[1] = work;
                } else if (home != null) {
                    newItem[1] = home;
                } else {
                    continue;
                }

                busy = true;
                pending.addElement(newItem);
            }
            // Options are added only after the whole enumeration succeeds, so a failure while
            // reading adds none of them.
            for (int i = 0; i < pending.size(); i++) {
                this.addOptions((String[]) pending.elementAt(i), icons);
            }
        } catch (Exception e) {
            // Any failure opening or reading the list goes back to the scene saved in
            // previousSceneId.
            showLoadResult(true);
            return;
        } finally {
            // Runs on the normal path and after the early return in catch, so the list is closed
            // either way. A failure to close is ignored.
            if (contacts != null) {
                try {
                    contacts.close();
                } catch (PIMException e) {
                }
            }
        }

        updateCommands();

        // Set only after a successful read. A failed load leaves it false, so the next onEnter
        // loads again.
        loaded = true;
        // When no contact had a usable number, a timed dialog with the empty-list text is shown
        // instead of the list.
        if (getSize() == 0) {
            Hashtable hashtable = null;

            showTimedDialog(
                    5,
                    16,
                    TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
                    TextResources.getText("JAVA_APP_GREEN_EMPTY_CONTACT_LIST"),
                    5000,
                    canvas.peekPreviousSceneId(),
                    hashtable
                    );
        } else {
            showLoadResult(false);
        }

    }

    protected final int getRowHeight() {

        return 30;
    }

    /**
     * Each image is drawn 2 pixels above the given y, and isSelected picks the checked or the
     * empty image.
     */
    protected final void paintCheckbox(Graphics g, int x, int y, int w, int h, boolean isSelected) {
        y -= 2;
        if (isSelected) {
            Image image = ImageCache.getImage("/images/welcome_check_selected.png");
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            Image image = ImageCache.getImage("/images/welcome_check_empty.png");
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The selected row is drawn 8 pixels down and every other row 4 pixels down.
     */
    protected final void paintItem(Graphics g, int x, int y, int w, int h, int itemIndex) {
        if (selectedIndex == itemIndex) {
            super.paintItem(g, x, y + 8, w, h, itemIndex);
        } else {
            super.paintItem(g, x, y + 4, w, h, itemIndex);
        }
    }

    /**
     * With true it goes to the scene recorded in onEnter. With false it uses the previous scene id
     * peeked at call time, which is after the progress scene was pushed.
     */
    private void showLoadResult(boolean returnToPrevious) {
        Hashtable hashtable = null;
        int newScene = returnToPrevious ? previousSceneId : canvas.peekPreviousSceneId();
        canvas.pushScene(newScene, hashtable, true);
    }

}

/*
 * Chooses and draws the dialog icon. onEnter reads an optional pet-face code from the next-state
 * context. drawBackground then picks either a pet image or a type image and draws the message and
 * icon itself. drawMessage is left empty, so the message comes only from the super.drawMessage
 * calls in drawBackground. When a pet face is shown, drawContent narrows the wrapped text by the
 * icon width.
 */
package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.jme.ui.MessageDialog;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Message dialog that can show a pet-face icon in place of the type icon.
 */
public class PetDialog extends MessageDialog
{
    private boolean hasPetFace;
    private int     petFace;
    private Image   icon;

    public PetDialog()
    {
        hasPetFace = false;
    }

    protected final void drawBackground(Graphics graphics, int x, int y, int w, int h)
    {
        super.drawBackground(graphics, x, y, w, h);
        if(hasPetFace)
        {
            SettingsStore settings = SettingsStore.getInstance();
            int character = settings.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.STATUS_REPRESENTATION_CHARACTER_SELECTED");
            String s;
            // Character setting 1 selects the panda images and any other value selects the
            // sunflower ones. For example, character 1 with petFace 160 loads
            // "/images/panda_negative.png".
            if(character == 1)
                s = "panda";
            else
                s = "sunflower";
            switch(petFace)
            {
            case 128:
                icon = ImageCache.getImage((new StringBuffer()).append("/images/").append(s).append("_positive.png").toString());
                break;

            case 160:
                icon = ImageCache.getImage((new StringBuffer()).append("/images/").append(s).append("_negative.png").toString());
                break;

            case 192:
                icon = ImageCache.getImage((new StringBuffer()).append("/images/").append(s).append("_doubt.png").toString());
                break;

            // Codes other than 128, 160 and 192 leave icon as it was, which is null before any
            // icon has been set.
            default:
                break;
            }
            // Subtracting commandBarHeight keeps the message and icon above the command bar.
            super.drawMessage(graphics, x, y, w, h - commandBarHeight);
            drawIcon(graphics, x, y, w, h - commandBarHeight, icon);
            return;
        }
        // With bit 1 set, the icon is info, warning or error, chosen by the first set bit of 8,
        // 0x10 and 0x20. Otherwise bits 4, 2 and 0x40 are tried in that order. For example, 0x19
        // gives info.png, and a type matching none of these keeps the previous icon.
        if((dialogType & 1) != 0)
        {
            if((dialogType & 8) != 0)
                icon = ImageCache.getImage("/images/info.png");
            else
            if((dialogType & 0x10) != 0)
                icon = ImageCache.getImage("/images/warning.png");
            else
            if((dialogType & 0x20) != 0)
                icon = ImageCache.getImage("/images/error.png");
        } else
        if((dialogType & 4) != 0)
            icon = ImageCache.getImage("/images/confirmation.png");
        else
        if((dialogType & 2) != 0)
            icon = ImageCache.getImage("/images/text.png");
        else
        if((dialogType & 0x40) != 0)
            icon = ImageCache.getImage("/images/connect.png");
        super.drawMessage(graphics, x, y, w, h - commandBarHeight);
        drawIcon(graphics, x, y, w, h - commandBarHeight, icon);
    }

    protected final void drawMessage(Graphics graphics, int x, int y, int w, int h)
    {
    }

    public final void onEnter(Hashtable params)
    {
        super.onEnter(params);
        // Reset on every entry so a face from an earlier dialog does not carry over.
        hasPetFace = false;
        // params must not be null, because get is called on it without a check.
        if(params.get("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE_CONTEXT") != null)
        {
            Hashtable context = (Hashtable)params.get("com.sonyericsson.jme.ui.Dialog.DIALOG_NEXT_STATE_CONTEXT");
            if(context.get("com.sonyericsson.app.greenapp.ui.GreenAppDialog.PET_FACE") != null)
            {
                hasPetFace = true;
                // The value must be an Integer, or the cast throws ClassCastException.
                petFace = ((Integer)context.get("com.sonyericsson.app.greenapp.ui.GreenAppDialog.PET_FACE")).intValue();
            }
        }
    }

    public final boolean handleKey(int i)
    {
        return false;
    }

    protected final void drawContent(Graphics graphics, int x, int y, int w, int h)
    {
        // The text width uses icon as set by drawBackground, so icon must be non-null whenever a
        // pet face is shown.
        if(hasPetFace)
            GraphicsUtils.drawWrappedText(graphics, x + scrollbarWidth, y + contentTop / 2, w - icon.getWidth() - scrollbarWidth, h, message, font, 10, textColor, true);
        else
            super.drawContent(graphics, x, y, w, h);
    }
}

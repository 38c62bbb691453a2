package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.app.greenapp.settings.SettingScreen;
import com.sonyericsson.jme.ui.BaseScreen;
import com.sonyericsson.jme.ui.CheckBoxItem;
import com.sonyericsson.jme.ui.CheckList;
import com.sonyericsson.jme.ui.DigitSlider;
import com.sonyericsson.jme.ui.IconItem;
import com.sonyericsson.jme.ui.ItemForm;
import com.sonyericsson.jme.ui.MessageDialog;
import com.sonyericsson.jme.ui.ScrollingTextBox;
import com.sonyericsson.jme.ui.SelectableList;
import com.sonyericsson.jme.ui.Slider;
import com.sonyericsson.jme.ui.SoftKeyBar;
import com.sonyericsson.jme.ui.TextInputField;
import com.sonyericsson.jme.ui.TextLabel;
import com.sonyericsson.jme.ui.UiHooks;
import com.sonyericsson.jme.ui.Widget;
import com.sonyericsson.i18n.ImageCache;

import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * Defines specific UI hooks to implement information exchange using a Theme.
 * This can be used for UI layout or color adaptations for specific items.
 */
public class GreenAppTheme extends UiHooks {
    /** Reference to this classes class. */
    private static Class themeClass;

    /**
     * Sets the title image, fonts and colors of a screen.
     *
     * @param bs {@inheritDoc}
     */
    public final void componentCreated(BaseScreen bs) {
        // Only progress and main menu screens get their own title and font. The colour settings
        // below apply to every screen.
        if (bs instanceof ProgressScreen) {
            bs.setBackgroundImage(ImageCache.getImage("/images/splashscreen.png"));
            bs.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
        } else if (bs instanceof MainMenuScreen) {
            bs.setChildPanel(new ProfileBackground(
                    ImageCache.getImage("/images/background.png"), true));
            bs.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD | Font.STYLE_ITALIC, 0));
        } else {
            bs.setBackgroundImage(ImageCache.getImage("/images/background.png"));
        }
        // set highlight color according to the app and put text in white
        bs.setHighlightColor(43, 112, 176);
        bs.setStripeColor(0x7f000000);
        bs.setTextColor(255, 255, 255);
        bs.setTitleFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD | Font.STYLE_ITALIC, 0));

        // scroll bar definition
        bs.setScrollTrackColor(255, 255, 255);
        bs.setScrollThumbColor(111, 168, 214);
    }

    /**
     * Modify only specific items in the component.
     *
     * @param sfb {@inheritDoc}
     */
    public final void componentCreated(ScrollingTextBox sfb) {
        sfb.setScrollbarColor(80, 155, 194);
    }

    /**
     * Modify only specific items in the component.
     *
     * @param sbar {@inheritDoc}
     */
    public final void componentCreated(SoftKeyBar sbar) {
        // One font is shared by the soft keys, the centre key in touch mode, and the menu.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        sbar.setSoftKeyFont(font);
        // Touch mode also sets the centre key font and colour and uses a different soft key text
        // colour.
        if (SoftKeyBar.isTouchMode()) {
            sbar.setCenterFont(font);
            sbar.setSoftKeyTextColor(204, 255, 0);
            sbar.setCenterKeyColor(255, 255, 255);
        } else {
            sbar.setSoftKeyTextColor(255, 255, 255);
        }

        sbar.setPressedKeyColor(176, 221, 0);

        sbar.setMenuFont(font);
        sbar.setMenuBackgroundColor(176, 221, 0);
        sbar.setMenuTextColor(82, 133, 0);
        sbar.setSelectedItemBackground(82, 133, 0);
        sbar.setMenuSelectedTextColor(255, 255, 255);
        sbar.setBorderColor(82, 133, 0);
    }

    /**
     * Modify only specific items in the component.
     * The setting screen gets the app color, all other forms white.
     *
     * @param form {@inheritDoc}
     */
    public final void componentCreated(ItemForm form) {
        // The return keeps the setting screen's app colour from being overwritten by the white
        // default.
        if (form instanceof SettingScreen) {
            form.setHighlightColor2(43, 112, 176);
            return;
        }
        // Default behavior
        form.setHighlightColor2(255, 255, 255);
    }


    /**
     * Modify only specific items in the component.
     *
     * @param list {@inheritDoc}
     */
    public final void componentCreated(SelectableList list) {
        list.setNormalColor(43, 112, 176);

        list.setBorderColor(34, 175, 1);
    }

    /**
     * Modify only specific items in the component.
     *
     * @param mdialog {@inheritDoc}
     */
    public final void componentCreated(MessageDialog mdialog) {
        //make the text bold.
        Font font = mdialog.getFont();
        // Keeps the current face and size and forces the style to plain bold, dropping any italic
        // or underline.
        font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
        mdialog.setFont(font);
        mdialog.setImageAnchor(36);
    }

    /**
     * Modify only specific items in the component.
     *
     * @param widget {@inheritDoc}
     */
    public final void componentCreated(Widget widget) {
        // set the default background/foreground color of all items
        widget.setBackgroundColor(255, 255, 255);
        widget.setFocusColor(43, 112, 176);
        widget.setBorderColor(255, 255, 255);
        widget.setDisabledColor(150, 150, 150);
        // Placed after the white border call so these -1 values are the last ones passed.
        widget.setBorderColor(-1, -1, -1);

        if (widget instanceof IconItem) {
            widget.clearFocusBorder(0);
        }
    }

    /**
     * Modify only specific items in the component.
     *
     * @param label {@inheritDoc}
     *
     */
    public final void componentCreated(TextLabel label) {
    }

    /**
     * Return the app primary color.
     * @return The app primary color
     *
     */
    public static int[] getPrimaryColor() {
        // A new array is made on each call, so callers may change it freely.
        int[] color = {43, 112, 176};
        return color;
    }

    /**
     * Modify only specific items in the component.
     *
     * @param checkList {@inheritDoc}
     */
    public final void componentCreated(CheckList checkList) {
        checkList.setSelectionColor(34, 89, 141);
        checkList.setCheckColor(34, 175, 1);
        checkList.setScrollBarColor(80, 155, 194);
        checkList.setArrowColor(255, 255, 255);
        if ((checkList.getFlags() & 8) != 0) {
            checkList.setBorderColor(255, 255, 255);
        }
    }

    /**
     * Modify only specific items in the component.
     *
     * @param field {@inheritDoc}
     */
    public final void componentCreated(TextInputField field) {
        field.clearFocusBorder(0);
        field.setBorderColor(-1, -1, -1);
    }

    /**
     * Modify only specific items in the component.
     *
     * @param check {@inheritDoc}
     */
    public final void componentCreated(CheckBoxItem check) {
        check.initColors(34, 175, 1);
    }

    /**
     * Modify only specific items in the sliders.
     *
     * @param digitSlider {@inheritDoc}
     */
    public final void componentCreated(DigitSlider digitSlider) {
        digitSlider.setBorderColor2(152, 253, 0);

    }

    /**
     * Modify only specific items in the component.
     *
     * @param slider {@inheritDoc}
     */
    public final void componentCreated(Slider slider) {
        slider.setBarColor(152, 253, 0);
    }

    /**
     * Gets the text scaling factor for the app.
     * @return Text scaling factor
     */
    public final int getTextScale() {
        return 646;
    }

    /**
     * Return the factor used for scaling the icons.
     * @return The scaling factor
     */
    public final int getIconScale() {
        return 2;
    }

    /**
     * Get the animation speed for the applications animations.
     *
     * @return Animation speed
     */
    public final int getAnimationStep() {
        return 274;
    }

    /**
     * Opens the SMIL resource of the app.
     * @return The input stream with SMIL.
     */
    public static InputStream openSmilResource() {
        // The class is looked up once and cached. The leading "/" makes the resource path
        // absolute, and the stream is null if the resource is absent.
        if (themeClass == null) {
            themeClass = loadClass("com.sonyericsson.app.greenapp.screens2.GreenAppTheme");
        }

        return themeClass.getResourceAsStream("/smil/green_app.smil");
    }

    /**
     * Load the specified class safely.
     *
     * @param className The name of the class to load
     * @return A reference to the loaded class
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // Rethrown as an Error so callers need no checked catch; the message is kept.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}

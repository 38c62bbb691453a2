/*
 * Lets one global hook object observe each component as it is built and supply scale and step
 * factors. Constructors call componentCreated on current when it is set, and the overload is
 * chosen by the caller's static type. The default methods do nothing and return 1.
 */
package com.sonyericsson.jme.ui;

public class UiHooks {

    /**
     * Null until setCurrent is called; a new hook replaces the old one rather than chaining to it.
     */
    static UiHooks current;

    public static void setCurrent(final UiHooks uiHooks) {
        UiHooks.current = uiHooks;
    }

    protected UiHooks() {
    }

    public void componentCreated(final BaseScreen component) {
    }

    public void componentCreated(final SoftKeyBar component) {
    }

    public void componentCreated(final SelectableList list) {
    }

    public void componentCreated(final MessageDialog component) {
    }

    public void componentCreated(final ItemForm itemForm) {
    }

    public void componentCreated(final Widget itemForm) {
    }

    public void componentCreated(final TextInputField itemForm) {
    }

    public void componentCreated(final ScrollingTextBox itemForm) {
    }

    public void componentCreated(final TextLabel itemForm) {
    }

    public void componentCreated(final CheckList checkList) {
    }

    public void componentCreated(final CheckBoxItem itemForm) {
    }

    public void componentCreated(final Slider itemForm) {
    }

    public void componentCreated(final DigitSlider itemForm) {
    }

    public int getTextScale() {
        return 1;
    }

    public int getIconScale() {
        return 1;
    }

    public int getAnimationStep() {
        return 1;
    }

}

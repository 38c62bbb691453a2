package com.sonyericsson.jme.event;

/**
 * Shows an error to the user and hears when it is hidden.
 */
public interface ErrorListener {
    void showError(String message);

    void onHide();
}

package com.sonyericsson.jme.event;

/**
 * Told the outcome of a message send, once per recipient.
 */
public interface SendListener {
    void onSendSuccess();

    void onSendError(String reason);
}

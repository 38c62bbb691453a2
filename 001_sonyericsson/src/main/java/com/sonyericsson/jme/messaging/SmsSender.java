package com.sonyericsson.jme.messaging;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message (SMS) to each recipient on its own thread; the listener is told once
 * per recipient.
 */
public class SmsSender extends MmsSender {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    String scheme() {
        return "sms://";
    }

    Message createMessage(MessageConnection connection, String address) {
        TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE, address);
        message.setPayloadText(text);
        return message;
    }
}

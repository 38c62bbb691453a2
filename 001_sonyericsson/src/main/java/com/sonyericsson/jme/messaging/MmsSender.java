/*
 * Collects recipients, a subject and message parts, then send starts a thread whose run opens one
 * connection per recipient from scheme() plus the number, builds the message with createMessage,
 * sends it and tells the listener. SmsSender overrides scheme and createMessage and reuses the
 * same loop. The vectors and the listener are read by that thread, so fill them and set the
 * listener before calling send; run calls the listener without a null check.
 */
package com.sonyericsson.jme.messaging;

import com.sonyericsson.jme.event.SendListener;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/**
 * Sends one multipart message (MMS) to each recipient on its own thread; the listener is told
 * once per recipient.
 */
public class MmsSender implements Runnable {
    private SendListener listener;
    private Vector recipients = new Vector();
    private Vector contents = new Vector();
    private String subject;

    public void setListener(SendListener listener) {
        this.listener = listener;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void addRecipient(String number) {
        recipients.addElement(number);
    }

    /** Adds a part: its data, MIME type, content id (file name) and content location. */
    public void addContent(byte[] data, String mime, String id, String location) {
        // Parts are kept as four-element arrays that createMessage reads back by index: data, MIME
        // type, id, location.
        contents.addElement(new Object[] { data, mime, id, location });
    }

    public void send() {
        new Thread(this).start();
    }

    /**
     * Recipients are handled one after another; a failure on one is reported through onSendError
     * and the loop goes on to the next.
     */
    public void run() {
        for (int i = 0; i < recipients.size(); i++) {
            String address = scheme() + recipients.elementAt(i);
            MessageConnection connection = null;
            try {
                connection = (MessageConnection) Connector.open(address);
                connection.send(createMessage(connection, address));
                listener.onSendSuccess();
            } catch (Exception e) {
                listener.onSendError(e.toString());
            } finally {
                try {
                    // If open threw, connection is still null and the exception from this call is
                    // swallowed with the rest.
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }

    String scheme() {
        return "mms://";
    }

    Message createMessage(MessageConnection connection, String address) throws Exception {
        // Parts are added in the order addContent received them.
        MultipartMessage message = (MultipartMessage) connection.newMessage("multipart", address);
        message.setSubject(subject);
        for (int i = 0; i < contents.size(); i++) {
            Object[] part = (Object[]) contents.elementAt(i);
            message.addMessagePart(new MessagePart((byte[]) part[0], (String) part[1], (String) part[2], (String) part[3], null));
        }
        return message;
    }
}

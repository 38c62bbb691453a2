/*
 * Sending records each MMS in sent and prints a line instead of transmitting it; receiving throws
 * IOException, where a JSR-205 connection would deliver incoming messages.
 */
package org.microemu.cldc.mms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * MicroEmulator's connection for mms:// URLs, standing in for a JSR-205 MMS implementation: each
 * message sent is kept in {@link #sent} and told on standard output; nothing is received.
 */
public class Connection implements MessageConnection, ClosedConnection {
    /** The messages sent, oldest first. */
    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!"multipart".equals(type)) {
            throw new IllegalArgumentException("not an MMS message type: " + type);
        }
        return new Mms(address);
    }

    /**
     * Always 1 here; JSR-205 counts the segments the message needs, or 0 if it cannot be sent.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving MMS is not supported here");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving MMS is not supported here");
    }

    public void send(Message message) throws IOException {
        Mms mms = (Mms) message;
        if (mms.address == null || mms.address.length() <= "mms://".length()) {
            throw new IllegalArgumentException("no recipient address");
        }
        mms.timestamp = new Date();
        sent.addElement(mms);
        StringBuffer text = new StringBuffer("MMS sent to " + mms.address + ", subject \"" + mms.subject + "\":");
        for (int i = 0; i < mms.parts.size(); i++) {
            MessagePart part = (MessagePart) mms.parts.elementAt(i);
            text.append(" " + part.getContentID() + " (" + part.getMIMEType() + ", " + part.getContent().length + " bytes)");
        }
        System.out.println(text);
    }

    public void close() {
    }

    private static final class Mms implements MultipartMessage {
        String address;
        String subject;
        Date timestamp;
        final Vector parts = new Vector();

        Mms(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getSubject() {
            return subject;
        }

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] array = new MessagePart[parts.size()];
            parts.copyInto(array);
            return array;
        }
    }
}

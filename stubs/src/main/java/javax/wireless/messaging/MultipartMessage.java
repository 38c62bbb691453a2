package javax.wireless.messaging;

/** Stand-in for JSR-205 (WMA 2.0) MultipartMessage: the members greenapp's MMS sender and its test use. */
public interface MultipartMessage extends Message {
    void setSubject(String subject);

    String getSubject();

    void addMessagePart(MessagePart part);

    MessagePart[] getMessageParts();
}

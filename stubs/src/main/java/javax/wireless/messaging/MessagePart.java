package javax.wireless.messaging;

/** Stand-in for JSR-205 (WMA 2.0) MessagePart: one part of a multipart message. */
public class MessagePart {
    private final byte[] contents;
    private final String mimeType;
    private final String contentId;

    /**
     * contentLocation and enc are ignored here, whereas WMA 2.0 keeps them for getContentLocation
     * and getEncoding.
     */
    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc) {
        if (mimeType == null || contentId == null) {
            throw new IllegalArgumentException("MIME type and content id are required");
        }
        this.contents = contents;
        this.mimeType = mimeType;
        this.contentId = contentId;
    }

    public byte[] getContent() {
        return contents;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }
}

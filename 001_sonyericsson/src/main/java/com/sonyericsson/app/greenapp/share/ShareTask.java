/*
 * Runnable run on ShareScreen's send thread. It encodes the image entry as JPEG bytes when the
 * entry is still an Image, puts those bytes back under the same key, and then sends the prepared
 * MMS.
 */
package com.sonyericsson.app.greenapp.share;

import com.sonyericsson.app.greenapp.jpeg.JpegEncoder;

import javax.microedition.lcdui.Image;

final class ShareTask implements Runnable {
    private final ShareScreen shareScreen;
    private final String[]    params;

    ShareTask(ShareScreen shareScreen, String[] params) {
        this.shareScreen = shareScreen;
        this.params = params;
    }

    
    public final void run() {

        Object jpgImageObj = shareScreen.getMmsContent().get("image.jpeg");
        // A missing entry or bytes already encoded fail this check, so encoding is skipped and the
        // content is sent as it is.
        if (jpgImageObj instanceof Image) {

            final Image image = (Image) jpgImageObj;
            byte[] databuffer = JpegEncoder.encode(image, 50);

            shareScreen.getMmsContent().put("image.jpeg", databuffer);
            System.gc();
        }
        shareScreen.sendPrepared(this.params);
    }
}

/*
 * Runnable that writes a byte array to a file URL through the FileConnection API, creating the
 * file first when it does not exist. Every exception in the write is caught and dropped, so
 * failure is silent. The stream and connection are closed in the finally block, and a garbage
 * collection is requested afterwards.
 */
package com.sonyericsson.app.greenapp.io.file;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileWriteTask implements Runnable {
    
    private final FileStore                                 fileStore;
    private final String                                    fileUrl;
    private final byte[]                                    bytes;

    FileWriteTask(FileStore fileStore, String fileUrl, byte[] bytes) {
        this.fileStore = fileStore;
        this.fileUrl = fileUrl;
        this.bytes = bytes;
    }

    
    public final void run() {
        OutputStream os = null;
        FileConnection fconn = null;

        try {
            fconn = (FileConnection) Connector.open(this.fileUrl, Connector.READ_WRITE);

            if (!fconn.exists()) {
                fconn.create();
            }
            os = fconn.openOutputStream();
            os.write(this.bytes);
            os.flush();
            fconn.setHidden(false);
        } catch (Exception ex) {
            
        } finally {
            try {
                // The output stream is closed before the connection it was opened from.
                if (os != null) os.close();
                if (fconn != null) fconn.close();
            } catch (IOException e) {}
            System.gc();
        }
    }
}

/*
 * Reads bundled resources into byte arrays and writes byte arrays to file URLs on a separate
 * thread. readFile loads the resource through the FileStore class's getResourceAsStream and throws
 * an AppException carrying the resource name when the resource is missing or reading fails.
 * saveFileAsync passes the URL and bytes to a FileWriteTask on a new thread and returns at once,
 * so the caller gets no result or error from the write.
 */
package com.sonyericsson.app.greenapp.io.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.sonyericsson.app.greenapp.exception.AppException;

public class FileStore {
    
    
    public final void saveFileAsync(final String fileUrl, final byte[] bytes) {
        
        
        Thread writeThread = new Thread(new FileWriteTask(this, fileUrl, bytes));
        writeThread.start();
    }

    public final byte[] readFile(String fileName) throws AppException {
        return readResourceBytes(fileName);

    }

    private static Class fileStoreClass;
    
    private static byte[] readResourceBytes(final String name) throws AppException {
        InputStream is = null;
        byte[] bytes = null;
        try {
            is = (fileStoreClass == null ? fileStoreClass = loadClass("com.sonyericsson.app.greenapp.io.file.FileStore") : fileStoreClass).getResourceAsStream(name);
            // A null stream means no resource by that name exists.
            if (is == null) throw new AppException(name);
            // available() only sizes the buffer at the start; the loop below reads byte by byte
            // until -1, so the whole content is read whatever it reports.
            final int len = is.available();
            final ByteArrayOutputStream out = new ByteArrayOutputStream(len);
            int c;
            while ((c = is.read()) != -1) out.write(c);
            bytes = out.toByteArray();
            is.close();
            return bytes;
        } catch (IOException ioe) {
            throw new AppException(name);
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ioe) {}
        }
    }
    
    private static Class loadClass(String apache) {
        try {
            return Class.forName(apache);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

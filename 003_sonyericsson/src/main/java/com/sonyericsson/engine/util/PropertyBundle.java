package com.sonyericsson.engine.util;

import com.sonyericsson.util.StringFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * A class containing a set of localized strings. A new instance is being setup
 * by loading properties from a text file loaded via an InputStream.
 * 
 */
public final class PropertyBundle {
  private Hashtable properties;
  private String encoding;
  private byte[] buffer;

  /**
   * Sets up a new resource object using an InputStream. The text is read as
   * ISO-8859-1.
   */
  public PropertyBundle(InputStream res) {
    properties = new Hashtable(20);
    encoding = "ISO-8859-1";
    load(res);
  }

  /**
   * Returns the string associated with s. The arguments are not inserted.
   * 
   * @param s key to look up in the resource
   * @return String value from the resource matching the key or null if no such
   *         keyword is found in the resource
   */
  public final String getProperty(String s, Object[] args) {
    // The args are ignored. With null args, format returns the stored value unchanged, or null for
    // an unknown key.
    return StringFormatter.format((String)properties.get(s), null);
  }

  /**
   * Returns the number of entries in this resource.
   * 
   * @return number of loaded key-value pairs
   */
  public final int size() {
    return properties.size();
  }

  private void load(InputStream res) {
    if (res == null)
      return;
    String tmpS;
    // One shared buffer for all lines. readLine doubles it when a line is longer than 512 bytes.
    buffer = new byte[512];
    while ((tmpS = readLine(res, encoding)) != null) {
      // Lines starting with "#" and lines without '=' are skipped. Only the first '=' splits the
      // line, so values may contain '='. A repeated key keeps its last value.
      if (!tmpS.startsWith("#")) {
        int i = tmpS.indexOf('=');
        if (i != -1) {
          String key = tmpS.substring(0, i);
          String value = tmpS.substring(i + 1, tmpS.length());
          properties.put(key.trim(), value.trim());
        }
      }
    }
    try {
      // The stream is always closed after loading, and a close failure is ignored.
      res.close();
    }
    catch (IOException e) {
    }
  }

  private String readLine(InputStream in, String enc) {
    int tmpIndex = 0;
    int tmpLength = buffer.length;
    int tmpBuffer = 0;
    int lastRead = 0;
    try {
      while ((lastRead = in.read()) != '\n' && lastRead != -1) {
        if (tmpIndex == tmpLength) {
          tmpLength = buffer.length << 1;
          byte[] newBuffer = new byte[tmpLength];
          System.arraycopy(buffer, 0, newBuffer, 0, tmpIndex);
          buffer = newBuffer;
        }
        // an escaped "\n" in the text becomes a real line break
        if (tmpBuffer == '\\' && lastRead == 'n') {
          // Overwrites the stored backslash without advancing tmpIndex, so the two bytes "\n"
          // become one newline byte.
          buffer[tmpIndex - 1] = '\n';
        }
        else {
          buffer[tmpIndex++] = (byte)lastRead;
        }
        tmpBuffer = lastRead;
      }
    }
    catch (IOException e) {
      return null;
    }
    // A final line without a trailing newline is still returned. Null comes only when nothing was
    // read at end of stream.
    if (lastRead == -1 && tmpIndex == 0) {
      return null;
    }
    String result = null;
    try {
      // If the encoding is unsupported, result stays null, which also ends the load loop.
      result = new String(buffer, 0, tmpIndex, enc);
    }
    catch (UnsupportedEncodingException e) {
    }
    return result;
  }
}

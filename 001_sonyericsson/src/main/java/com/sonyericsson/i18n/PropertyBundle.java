package com.sonyericsson.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class PropertyBundle {

   private byte[] buffer;

   private String encoding;

   Hashtable entries;

   /**
    * The bundle content is expected to be retrieved from an InputStream.
    * 
    * @param source
    *            An <code>InputStream</code> with the content of the bundle
    *            file.
    */
   public PropertyBundle(InputStream source) {
      entries = new Hashtable(20);

      // Use UTF-8 if /de or /zh.
      String locale = LocaleManager.getLocale();
      // The encoding follows the LocaleManager locale at construction, so that locale must be set
      // before a bundle is built. "zh-" matches locales such as "zh-CN", and "de" matches any
      // locale starting with it.
      if (locale.startsWith("zh-") || locale.startsWith("de")) {
         encoding = "UTF8";
      } else {
         encoding = "ISO-8859-1";
      }
      load(source);
   }

   /**
    * @param name
    *            The name/key of the resource to be retrieved.
    * @param args
    *            The arguments for the resource formatting
    * @return The requested resource or null if not found
    */
   public final String format(String name, Object[] args) {
      String format = (String) entries.get(name);
      if (format == null) {
         return null;
      }
      // Without arguments the text is returned unchanged, including any {x}.
      if (args == null || args.length == 0) {
         return format;
      }

      // Format the specified text.
      StringBuffer buf = new StringBuffer();
      char[] fmt = format.toCharArray();
      int index = 0;
      int pos;
      // Each placeholder must be '{', one digit 0-9, then '}'. With the arguments {"A","B"}, "Hi
      // {0} and {1}" gives "Hi A and B".
      while ((pos = format.indexOf('{', index)) != -1) {
         int end = format.indexOf('}', pos);
         if (end == -1) {
            break;
         }
         buf.append(fmt, index, pos - index);
         buf.append(args[Character.digit(fmt[pos + 1], 10)]);
         index = end + 1;
      }
      if (index < fmt.length) {
         buf.append(fmt, index, fmt.length - index);
      }
      return buf.toString();
   }

   /**
    * @return The number of entries stored in this resource collection.
    */
   public final int size() {
      return entries.size();
   }

   /**
    * @param source
    *            A stream with a collection of text elements.
    */
   private void load(InputStream source) {
      if (source == null) {
         return;
      }
      // The buffer starts at 512 bytes, doubles when full (512, 1024, 2048) and is reused for
      // every line.
      buffer = new byte[512];
      String line;
      while ((line = readLine(source, encoding)) != null) {
         if (line.startsWith("#")) {
            continue;
         }
         // The key ends at the first '=', so "a = b=c" gives key "a" and value "b=c". A repeated
         // key keeps the last value.
         int pos = line.indexOf('=');
         if (pos != -1) {
            String key = line.substring(0, pos);
            String value = line.substring(pos + 1, line.length());
            entries.put(key.trim(), value.trim());
         }
      }
      try {
         source.close();
      } catch (IOException e) {}
   }

   /**
    * Reads one line; the two-character sequence "\n" in the text is turned
    * into a line break.
    */
   private String readLine(InputStream source, String encoding) {
      int c = -1;
      int previous = 0;
      int index = 0;
      int length = buffer.length;
      byte[] newBuffer;

      try {
         // A trailing '\r' stays in the line; the trim in load removes it.
         while ((c = source.read()) != '\n' && c != -1) {
            // Grow the buffer when it is full.
            if (index == length) {
               newBuffer = new byte[length <<= 1];
               System.arraycopy(buffer, 0, newBuffer, 0, index);
               buffer = newBuffer;
            }

            // Replace an escaped "\n" with a real line break.
            if (previous == 92 && c == 110) {
               buffer[index - 1] = 10;
            } else {
               buffer[index++] = (byte) c;
            }
            previous = c;
         }

      } catch (IOException e) {
         return null;
      }
      // An empty line returns "" rather than null, so reading stops only at the end of the stream.
      if (c == -1 && index == 0) {
         return null;
      }
      try {
         // Splitting on the '\n' byte also works for UTF-8, since no multibyte sequence contains
         // that byte.
         return new String(buffer, 0, index, encoding);
      } catch (UnsupportedEncodingException e) {
         return null;
      }
   }
}

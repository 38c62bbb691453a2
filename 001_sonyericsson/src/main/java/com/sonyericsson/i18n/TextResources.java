package com.sonyericsson.i18n;

import java.io.IOException;
import java.io.InputStream;

/**
 * TextResources is a class for retrieving localized translated texts.
 */

public final class TextResources {
   /**
    * Null when the master file is missing or empty, so lookups then return null.
    */
   private static PropertyBundle textBundle;

   private static PropertyBundle utilBundle;

   // This class should not be instantiated.
   private TextResources() {}

   /**
    * Return the text specified by the key from the master bundle in the user
    * requested language.
    * 
    * @param key
    *            The identifier of the entry to return.
    * @return The string or null if the specified key is not found.
    */
   public static final String getText(String key) {
      return lookup(key, textBundle, null);
   }

   /**
    * Returns a localized text from the semc utility bundle in the user
    * requested language.
    * 
    * @param name
    *            The identifier of the entry to return
    * @return The specified entry or null if entry could not be found
    */
   public static final String getUtilText(String name) {
      return lookup(name, utilBundle, null);
   }

   /**
    * Returns a localized text from the master bundle in the user requested
    * language. Any {x} sequences will either be replaced with the strings in
    * the parts array; i.e. x is replaced with the index in the parts array.
    * 
    * @param key
    *            The key identifier
    * @param parts
    *            The strings to replace any x in {x} in the translation.
    * @return The localized string
    */
   public static final String getFormattedText(String key, Object[] parts) {
      return lookup(key, textBundle, parts);
   }

   /**
    * Helper method that makes sure that the bundle isn't changed during the
    * lookup.
    * 
    * @param key
    *            The name/key to return
    * @param bundle
    *            The bundle to search in
    * @param parts
    *            Arguments for the formatting
    * @return The found resource or null if not found
    */
   private static synchronized String lookup(String key, PropertyBundle bundle,
         Object[] parts) {
      if (bundle != null) {
         return bundle.format(key, parts);
      }
      return null;
   }

   static {
      // Runs once, when the class is first used, so a locale is chosen before any text is looked
      // up.
      String locale = LocaleManager.findLocale(LocaleManager.getLocale());
      // Use British English as default if device locale is not supported.
      if (locale == null) {
         locale = "en-GB";
      }
      LocaleManager.setLocale(locale);
   }

   /**
    * Load bundles in the specified language.
    */
   static final synchronized void loadBundles(String locale) {
      // Read the text resources bundle for the specified locale.
      String path = new StringBuffer().append("/i18n/master_text_").append(
            locale).append(".properties").toString();
      // For locale "en-GB" the path is "/i18n/master_text_en-GB.properties"; the leading slash
      // resolves it from the resource root. A missing file gives a null stream, which
      // PropertyBundle reads as an empty bundle.
      InputStream stream = TextResources.class.getResourceAsStream(path);
      textBundle = new PropertyBundle(stream);
      // An empty bundle is treated the same as a missing one.
      if (textBundle.size() == 0) {
         textBundle = null;
      }
      // PropertyBundle.load has already closed the stream; an IOException from this second close
      // is ignored.
      try {
         if (stream != null) {
            stream.close();
         }
      } catch (IOException e) {}

      // Read the util resources bundle for the specified locale.
      path = new StringBuffer().append("/i18n/semc_util_").append(locale)
            .append(".properties").toString();
      stream = TextResources.class.getResourceAsStream(path);
      utilBundle = new PropertyBundle(stream);
      if (utilBundle.size() == 0) {
         utilBundle = null;
      }
      try {
         if (stream != null) {
            stream.close();
         }
      } catch (IOException e) {}
   }
}

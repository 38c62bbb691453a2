/*
 * Holds a locale and a language list chosen by the app, falling back to the device's
 * microedition.locale property and an empty array.
 */
package com.sonyericsson.app.waterlevel.util;

public final class LocaleSettings
{
  private static String locale;
  private static String[] languages;

  private LocaleSettings()
  {
  }

  public static final String getLocale()
  {
    if (locale != null) {
      return locale;
    }

    return System.getProperty("microedition.locale");
  }

  public static final void setLocale(String aLocale)
  {
    // Null or unchanged locales are ignored, so TextResources is told only of a real change.
    if ((aLocale != null) && (!aLocale.equals(locale))) {
      locale = aLocale;
      TextResources.setLanguage(aLocale);
    }
  }

  public static final void setLanguages(String[] aLanguages) {
    languages = aLanguages;
  }

  public static final String[] getLanguages() {
    if (languages != null) {
      return languages;
    }

    return new String[0];
  }
}

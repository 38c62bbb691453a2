/*
 * Holds a chosen locale that overrides the device's microedition.locale property, and matches
 * locales against a list of supported languages.
 */
package com.sonyericsson.app.waterlevel.util;

public final class Locales {
	private static String locale;
	private static String[] languages;

	private Locales() {}
	
	public static final String getLocale() {
		if (locale != null) {
			return locale;
		}
		
		return System.getProperty("microedition.locale");
	}

	public static final void setLocale(String locale) {
		// Only a non-null locale that differs from the current one reloads text through
		// TextResources.
		if (locale != null && !locale.equals(Locales.locale)) {
			Locales.locale = locale;
			TextResources.setLanguage(locale);
		}
	}
	
	public static final void setLanguages(String[] languages) {
		Locales.languages = languages;
	}
	
	/**
	 * An exact case-insensitive match returns locale itself; otherwise the last entry starting
	 * with its first two characters, or null. With en-US, en-GB, de, the locale en-AU gives en-GB.
	 * A locale shorter than two characters makes substring throw.
	 */
	public static final String findLanguage(String locale) {
		String locale2 = null;
		String[] languages = Locales.languages != null ? Locales.languages : new String[0];

		String language = locale.substring(0, 2);
		
		for (int i = 0; i < languages.length; i++) {
			if (languages[i].equalsIgnoreCase(locale)) {
				return locale;
			}
			else if (languages[i].startsWith(language)) {
				locale2 = languages[i];
			}
		}

		return locale2;
	}
}

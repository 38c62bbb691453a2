package com.sonyericsson.app.waterlevel.util;

public final class LocaleUtil{
	private static String locale;
	private static String[] supportedLocales;

	private LocaleUtil(){
	}

	/**
	 * Until setLocale is called, this returns the platform property, which can be null.
	 */
	public static final String getLocale(){
		if(locale != null){
			return locale;
		}
		return System.getProperty("microedition.locale");
	}
	
	/**
	 * Null or unchanged input is ignored, so the bundle reloads only on a real change.
	 */
	public static final void setLocale(String aLocale){
		if(aLocale != null && !aLocale.equals(locale)){
			locale = aLocale;
			Localizer.loadBundle(aLocale);
		}
	}

	/**
	 * Sets all supported locales. These should match the language codes
	 * given in the text-xx_YY.properties files for each supported
	 * language, such as <code>en_GB</code> or <code>es_MX</code>.
	 *
	 * @param aLocaleArray an array of all supported locales, or
	 * <code>null</code> if no locales are supported (e.g. only the
	 * default locale)
	 */
	public static final void setSupportedLocales(String[] aLocaleArray){
		supportedLocales = aLocaleArray;
	}

	/**
	 * Finds a supported locale that best matches the supplied one.
	 * You must first call {@link #setSupportedLocales} with a list
	 * of all locales supported by your application.
	 *
	 * @param aLocale a well-formed locale string, such as
	 * <code>en_GB</code> or <code>es_MX</code>
	 * @return the supported locale that best matches the
	 * supplied one, or {@code null} if there is no good way to match
	 * the requested locale
	 */
	public static final String findSupportedLocale(String aLocale){
		// A null list behaves as empty, so the result is null.
		String[] supported = supportedLocales != null ? supportedLocales : new String[0]; 
		// aLocale must have at least two characters, otherwise substring throws.
		String language = aLocale.substring(0, 2);
		String languageOnlyMatch = null;
		for(int i=0; i<supported.length; i++){
			// Returns the argument with its own casing: "EN_gb" against "en_GB" returns "EN_gb".
			if(supported[i].equalsIgnoreCase(aLocale)){ // Perfect match
				return aLocale;
			}
			// The prefix test is case-sensitive and the last match wins, so "en_US" against
			// {en_GB, en_AU} gives en_AU.
			if(supported[i].startsWith(language)){ // Partially matches language; save and continue
				languageOnlyMatch = supported[i];
			}
		}
		return languageOnlyMatch;
	}
}

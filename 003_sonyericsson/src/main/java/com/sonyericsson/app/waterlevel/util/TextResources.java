package com.sonyericsson.app.waterlevel.util;

import com.sonyericsson.engine.util.PropertyBundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static access to locale-specific text resources.
 * Text resources are read from files in the directory "/i18n" with the syntax "text-{locale}.properties".
 */
public final class TextResources {
	/**
	 * Null when nothing loaded, so getText then returns null for every key.
	 */
	private static PropertyBundle bundle;
	

	private TextResources() {}

	public static final String getText(String key) {
		if (bundle == null)
			return null;
		
		return bundle.getProperty(key, null);
	}

	static final synchronized void setLanguage(String locale) {
		// For example, locale "en" reads "/i18n/text-en.properties".
		String fileName = "/i18n/text-" + locale + ".properties";
		InputStream is = TextResources.class.getResourceAsStream(fileName);

		bundle = new PropertyBundle(is);
		
		// An empty bundle becomes null so lookups take the null path.
		if (bundle.size() == 0) {
			// if no strings loaded, set bundle to null
			bundle = null;
		}

		try {
			if (is != null)
				is.close();
		} catch (IOException e1) {
			// don't care
		}
	}
}

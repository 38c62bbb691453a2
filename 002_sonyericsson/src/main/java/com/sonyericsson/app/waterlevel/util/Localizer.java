/*
 * Holds one property bundle for the current locale, loaded by LocaleUtil.setLocale; getString
 * returns null for every key until a non-empty bundle is loaded.
 */
package com.sonyericsson.app.waterlevel.util;

import java.io.IOException;
import java.io.InputStream;

import com.sonyericsson.util.PropertyResources;

public final class Localizer {
	private static PropertyResources bundle;

	private Localizer(){
	}

	public static final String getString(String aKey){
		if(bundle == null){
			return null;
		}
		return bundle.getString(aKey, null);
	}
	
	static final synchronized void loadBundle(String aLocale){
		String path = new StringBuffer().append("/i18n/text-").append(aLocale).append(".properties").toString();
		InputStream is = aLocale.getClass().getResourceAsStream(path);
		bundle = new PropertyResources(is);
		// Empty bundles are discarded so getString falls back to null.
		if (bundle.size() == 0) {
			bundle = null;
		}
		try{
			if(is != null){
				is.close();
			}
		}catch(IOException e){
			//do nothing
		}
	}
}

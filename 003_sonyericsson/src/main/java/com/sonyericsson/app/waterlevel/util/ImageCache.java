/*
 * Loads images from resources under /images and keeps them in a shared table keyed by full path,
 * so repeated requests for one path return the same Image. Every access goes through static
 * synchronized methods that share the class lock with purgeCache, so a purge never runs during a
 * load. Loading the class starts a low-priority thread that periodically calls purgeCache to drop
 * images unused for maxAge milliseconds.
 */
package com.sonyericsson.app.waterlevel.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	private static String basePath = "/images";
	private static Hashtable cache;
	/**
	 * Entries whose lastUsed is at least 120000 ms old are dropped; with the cleaner running every
	 * 60 s, an unused image lasts two to three minutes.
	 */
	private static long maxAge = 120000;
	
	static {
		// start thread to dispose "old" images
		ImageCacheCleaner worker = new ImageCacheCleaner();
		
		Thread thread = new Thread(worker, "Image pool disposer");
		thread.setPriority(Thread.MIN_PRIORITY);
		
		thread.start();
	}

	private ImageCache() {
		
	}

	public static synchronized Image getImage(String key) {
		return loadImage(basePath + key, true);
	}

	/**
	 * Joins the simple class name and name with no separator: a com.x.Foo object and "bg.png" give
	 * /Foobg.png, which getImage loads as /images/Foobg.png.
	 */
	public static synchronized Image getImageFor(Object object, String name) {
		String className = object.getClass().getName();
		
		int idx = className.lastIndexOf('.');
		if (idx >= 0)
			className = className.substring(idx + 1);
		
		String imgPath = '/' + className + name;

		return getImage(imgPath);
	}
	
	private static synchronized Image loadImage(String key, boolean addToPool) {
		// The table is created lazily, so purgeCache skips its work until the first load.
		if (cache == null) {
			cache = new Hashtable();
		}

		CachedImage cachedImage = (CachedImage) cache.get(key);
		if (cachedImage != null) {
			// found in cache
			cachedImage.lastUsed = System.currentTimeMillis();
			return cachedImage.image;
		}
		// image not in cache, load it
		
		if (key.startsWith("/")) {
			// load from JAR
			try {
				// make sure there is no trash left...
				System.gc();

				InputStream in = ImageCache.class.getResourceAsStream(key);
				// A missing resource returns null and is not cached, so each later request looks
				// it up again.
				if (in == null)
					return null;

				Image i;
				try {
					i = Image.createImage(in);
				} finally {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
				if (addToPool)
					cache.put(key, new CachedImage(i));

				return i;
			} catch (IOException e) {
				// Read failures surface as an unchecked IllegalStateException carrying only the
				// message.
				throw new IllegalStateException(e.getMessage());
			}
		} else {
			throw new IllegalArgumentException("Invalid path: " + key);
		}
	}

	static synchronized void purgeCache() {
		if (cache != null) {
			long now = System.currentTimeMillis();
			Enumeration en = cache.keys();
			String key = null;

			while (en.hasMoreElements()) {
				key = en.nextElement().toString();
				long age = now - ((CachedImage) cache.get(key)).lastUsed;
				if (age >= maxAge) {
					cache.remove(key);
				}
			}

			System.gc();
		}
	}
}

package com.sonyericsson.app.waterlevel.util;

import javax.microedition.lcdui.Image;

/**
 * Keeps an image with the time it was last used.
 */
final class CachedImage {
	/**
	 * purgeCache drops the entry once now - lastUsed reaches maxAge.
	 */
	protected Image image;
	protected long lastUsed;

	public CachedImage(Image image) {
		this.image = image;
		this.lastUsed = System.currentTimeMillis();
	}
}

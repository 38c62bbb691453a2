package com.sonyericsson.i18n;

import javax.microedition.lcdui.Image;

/**
 * Image plus a time stamp, for LRU type caching.
 */
final class CachedImage {
    /**
     * The image itself
     */
	protected Image image;
	
	/**
	 * When this image was last used
	 */
	protected long timestamp;

    /**
     * Creates a new CachedImage with a timestamp
     * @param i the image
     */
	public CachedImage(final Image i) {
		image = i;
        // Set once to construction time; nothing in this class changes it later.
        timestamp = System.currentTimeMillis();
	}
}

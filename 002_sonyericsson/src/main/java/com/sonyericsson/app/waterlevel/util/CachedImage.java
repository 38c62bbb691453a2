package com.sonyericsson.app.waterlevel.util;

import javax.microedition.lcdui.Image;

/**
 * A wrapper class used to store images in ImageCache.
 */
final class CachedImage{
    protected Image image;
    /**
     * Refreshed on every cache hit; evictExpired removes the entry once maxAge has passed since
     * then.
     */
    protected long lastAccess;

    public CachedImage(Image aImage){
        this.image = aImage;
        lastAccess = System.currentTimeMillis();
    }
}

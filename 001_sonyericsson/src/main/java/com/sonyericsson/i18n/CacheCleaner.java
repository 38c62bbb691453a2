package com.sonyericsson.i18n;

/**
 * Runnable that periodically evicts expired images from the image cache.
 */
final class CacheCleaner implements Runnable {

    CacheCleaner() {
    }

    /**
     * Run method, sleep for 30 seconds and then evict images that may have
     * expired
     */
    public final void run() {
        while (true) {
            try {
                // An interrupt only cuts this wait short. Eviction still runs and the loop never
                // ends.
                Thread.sleep(30000L);
            } catch (InterruptedException e) {
           }
           ImageCache.evictExpired();
        }
    }
}

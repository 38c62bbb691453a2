/*
 * Endless background loop that purges the image cache every 60 seconds; an interrupt only cuts a
 * sleep short.
 */
package com.sonyericsson.app.waterlevel.util;

final class ImageCacheCleaner implements Runnable {

	public final void run() {
		while (true) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
			
			// clean up
			ImageCache.purgeCache();
		}
	}
}

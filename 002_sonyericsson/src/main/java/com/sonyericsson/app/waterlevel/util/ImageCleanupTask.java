/*
 * Loops forever, calling ImageCache.evictExpired once a minute; an interrupted sleep just runs the
 * eviction early.
 */
package com.sonyericsson.app.waterlevel.util;

final class ImageCleanupTask implements Runnable{
    public final void run(){
        while( true){
            try{
                Thread.sleep( 60 * 1000L);
            }catch( InterruptedException ignored){
            }
            ImageCache.evictExpired();
        }
    }

}

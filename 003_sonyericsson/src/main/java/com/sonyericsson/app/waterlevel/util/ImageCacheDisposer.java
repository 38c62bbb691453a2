/*
 * Background loop that asks ImageCache to dispose expired entries every 60 seconds, ignoring
 * interruptions.
 */
package com.sonyericsson.app.waterlevel.util;

final class ImageCacheDisposer
implements Runnable
{
  public final void run()
  {
    while (true)
    {
      try
      {
        Thread.sleep(60000L);
      }
      catch (InterruptedException e)
      {
      }

      ImageCache.disposeExpired();
    }
  }
}

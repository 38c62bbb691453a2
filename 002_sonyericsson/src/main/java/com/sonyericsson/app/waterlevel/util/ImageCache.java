package com.sonyericsson.app.waterlevel.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images class used to load and cache images.
 * 
 */
public final class ImageCache{
    private static String basePath = "/images";
    private static Hashtable cache;
    /**
     * 1000 × 120 = 120000 ms. With the 60 s sweep, an unused image stays cached for about 2 to 3
     * minutes.
     */
    private static long maxAge = 1000 * 120;

    static{
        // Loading the class starts one low-priority sweeper thread that never ends.
        ImageCleanupTask task = new ImageCleanupTask();
        Thread thread = new Thread( task, "Image pool disposer");
        thread.setPriority( Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Loads an image from the jar file using path from the images root
     * directory.
     * 
     * @param name the name of the image to load
     * @return the loaded image
     */
    public static synchronized Image getImage(String name){
        // name is appended as given, so it needs its own leading '/': "x.png" becomes
        // "/imagesx.png".
        return loadImage( new StringBuffer().append( basePath).append( name)
                .toString(), true);
    }

    /**
     * Shares the class lock with evictExpired, so a hit and a sweep never overlap.
     */
    private static synchronized Image loadImage(String aName, boolean isComplete){
        if( cache == null){
            cache = new Hashtable();
        }
        String pathKey = aName;
        CachedImage entry = (CachedImage)cache.get( pathKey);
        if( entry != null){
            entry.lastAccess = System.currentTimeMillis();
            return entry.image;
        }else{
            if( aName.startsWith( "/")){
                try{
                    Image img = null;
                    // Collects before decoding so that memory from evicted images can be reclaimed
                    // first.
                    System.gc();
                    InputStream is = aName.getClass().getResourceAsStream( aName);
                    // A missing resource caches nothing, so each later call looks it up again.
                    if( is == null){
                        return null;
                    }
                    try{
                        img = Image.createImage( is);
                    }finally{
                        try{
                            is.close();
                        }catch( IOException closeEx){
                            // the image is already decoded or failed; nothing more to do
                        }
                    }
                    cache.put( pathKey, new CachedImage( img));
                    return img;
                }catch( IOException ex){
                    // Read failures become an unchecked exception that keeps only the message.
                    throw new IllegalStateException( ex.getMessage());
                }
            }else{
                throw new IllegalArgumentException( new StringBuffer().append( "Invalid path: ").append( aName).toString());
            }
        }
    }

    /**
     * This method runs through the hashtable and looks for images that haven't
     * been used for a while (currently 2 minutes). Those images will be
     * disposed. Called from a separate thread.
     */
    synchronized static void evictExpired(){
        if( cache != null){
            long currentTime = System.currentTimeMillis();
            Enumeration en = cache.keys();
            String pathKey = null;
            CachedImage entry = null;
            while( en.hasMoreElements()){
                pathKey = en.nextElement().toString();
                entry = (CachedImage)cache.get( pathKey);
                // Dropping the entry frees the image only once no caller still holds it.
                if(currentTime - entry.lastAccess >= maxAge){
                    cache.remove( pathKey);
                }
            }
            // call the garbage collector
            System.gc();
        }
    }

    private ImageCache(){
        super();
    }
}

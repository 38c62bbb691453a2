package com.sonyericsson.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Image pool for loading and caching images.
 * <p>
 * Each time the application want to get a image with its path, instead of try
 * to get the image from the resource folder, ask the image pool to get the
 * image instead. <blockquote>
 * i.e.: <code>(1) img = ImageCache.getImage("/image.png")</code> instead of:
 * <code>(2) img = Image.createImage("/image.png")</code> </blockquote>
 * Cached images that have not been used for a while are removed by a
 * background thread.
 * </p>
 */
public final class ImageCache {

    /** Holding a caching of the images loaded. */
    private static Hashtable imageCache;

    /** The image width variant. */
    private static int variantWidth = -1;

    /** The image height variant. */
    private static int variantHeight = -1;

    /** Time before images expire. */
    private static long expiryMillis = 2 * 60L * 1000L; // 2 min.

    /** Static initializer. */
    static {
        // Start image pool sweeper
        CacheCleaner cc = new CacheCleaner();
        Thread cleaner = new Thread(cc, "Image pool disposer");
        cleaner.setPriority(Thread.MIN_PRIORITY);
        cleaner.start();
    }

    /**
     * Set which variant (width + height) to load.
     *
     * @param width the requested width to get
     * @param height the requested height to get
     */
    public static void setVariant(int width, int height) {
        variantWidth = width;
        variantHeight = height;
    }

    /**
     * Gets the image corresponding to the parameter. It will look for the image
     * in an internal structure.
     *
     * @param path the string that represents the image
     * @return an <code>Image</code> corresponding to the path
     */
    public static synchronized Image getImage(final String path) {
        return loadImage(path, -1, -1, true);
    }

    /**
     * Get the image specified by path.
     * @param path path to the image in the file system
     * @param width optional width
     * @param height otional height
     * @param cache if true, the image will be put in the cache
     * @return the loaded image
     * @throws IllegalStateException if the image could not be read
     * @throws IllegalArgumentException
     *             if path does not begin with '/' or the image cant be found
     */
    private static synchronized Image loadImage(
            final String path,
            final int width,
            final int height,
            final boolean cache) {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        boolean adjustGraphics = true;

        String key = width + "|" + height + "|" + path;

        CachedImage ci = (CachedImage) imageCache.get(key);
        if (ci != null) {
            ci.timestamp = System.currentTimeMillis();
            return ci.image;
        }

        if (path.startsWith("/")) {
            try {
                System.gc();

                Image image;
                Class imClass = ImageCache.class;
                int imLen;
                String imPath = path;
                /* use specified image as set with setVariant */
                if ((variantWidth != -1) && (variantHeight != -1)) {
                    String start = imPath.substring(0, imPath.indexOf('.'));
                    String rest = imPath.substring(imPath
                            .indexOf('.'), imPath.length());
                    imPath = start + "_" + variantWidth + "" + variantHeight
                            + rest;
                }

                // try to load the image, falling back to the plain path
                InputStream in = imClass.getResourceAsStream(imPath);
                if (in == null) {
                    in = imClass.getResourceAsStream(path);
                }
                if (in == null) {
                    throw new IllegalArgumentException(
                            "Image not found: " + "" + path);
                }
                image = Image.createImage(in);

                imLen = image.getWidth();
                image = GraphicsUtils.scaleImage(image, imLen, image.getHeight(), adjustGraphics);
                imageCache.put(key, new CachedImage(image));
                return image;
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
        throw new IllegalArgumentException("Invalid path: " + path);
    }

    /**
     * Garbage-collect/expire cached images.
     */
    static synchronized void evictExpired() {
        if (imageCache == null) {
            return;
        }

        long current = System.currentTimeMillis();

        String key = null;
        CachedImage ci = null;

            Enumeration enu = imageCache.keys();
            while (enu.hasMoreElements()) {
                key = enu.nextElement().toString();
                ci = (CachedImage) imageCache.get(key);
                if ((current - ci.timestamp) >= expiryMillis) {
                    imageCache.remove(key);
                }
            }

            System.gc();
    }

    /** Don't instantiate. */
    private ImageCache() { };
}

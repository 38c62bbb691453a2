package com.sonyericsson.i18n;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * This class helps managing the current application language.
 * <p>
 * To use text variables for internationalization in the game, the application has to tell what
 * language to use. This is done by setting the current locale properly. The most simple way to do
 * this is to set what locales are supported in the application, and tell the locale to the
 * application. To do this, the following code is needed in the application init method:
 * 
 * <pre>
 * LocaleManager.setLocale(&quot;sv&quot;);
 * LocaleManager.setLocales(new String[]{ &quot;sv&quot;, &quot;en&quot; });
 * </pre>
 * </p>
 */
public final class LocaleManager {
    private LocaleManager() { }

    private static String[] locales;
    private static String locale;

    /**
     * Get the current locale.
     * @return the locale currently used
     */
    public static final String getLocale() {
        if (locale != null) {
            return locale;
        }
        return System.getProperty("microedition.locale");
    }

    /**
     * Sets the current locale and loads its text bundles. Null or the current locale is ignored.
     * 
     * @param loc
     *            locale to use
     */
    public static final void setLocale(final String loc) {
        if (loc != null && !loc.equals(locale)) {
            locale = loc;
            TextResources.loadBundles(locale);
        }
    }

    /**
     * Sets the locales available in the application.
     * @param localeNames locales to tell about
     */
    public static final void setLocales(final String[] localeNames) {
        locales = localeNames;
    }

    /**
     * Gets the locales available in the application.
     * <p>The returned array is the one set with {@link LocaleManager#setLocales(String[])},
     * or an empty array if none was set.</p>
     * @return the locale names available
     */
    public static final String[] getLocales() {
        if (locales != null) {
            return locales;
        }
        return new String[0];
    }

    /**
     * Returns best match for a locale based on the locales specified in setLocales().
     * @param loc locale to match
     * @return the best match for the specified locale, or null if none found
     */
    public static final String findLocale(final String loc) {
        String[] locales = getLocales();
        String match = null;
        String language = loc.substring(0, 2);

        for (int i = 0; i < locales.length; i++) {
            if (locales[i].equalsIgnoreCase(loc)) {
                return loc;
            }

            if (locales[i].startsWith(language)) {
                match = locales[i];
            }
        }

        return match;
    }

    private static Hashtable localeTexts;

    /**
     * Get the name for the given locale.
     * @param loc locale to find the name of
     * @return locale name
     */
    public static final String getLocaleName(final String loc) {
        if (localeTexts == null) {
            localeTexts = new Hashtable(8);
            localeTexts.put("", new byte[] {});
            localeTexts.put("", new byte[] {});
            localeTexts.put("", new byte[] {});
            localeTexts.put("", new byte[] {});
            localeTexts.put("", new byte[] {});
            localeTexts.put("", new byte[] {});
            localeTexts.put("", new byte[] {});
            localeTexts.put("", new byte[] {});
        }
        byte[] txt = (byte[]) localeTexts.get(loc);
        if (txt != null) {
            try {
                if ("".indexOf(loc) != -1) {
                    return new String(txt, "UTF8");
                }
                return new String(txt, "ISO-8859-1");
            } catch (UnsupportedEncodingException uee) {
                return "Encoding not supported to \"" + loc + "\" locale.";
            }
        }
        return "<Unknown locale: " + loc + ">";
    }

    /**
     * Get the flag image for the given locale.
     * @param loc locale to find the flag of
     * @return the flag image, or null if none is known
     */
    public static final Image getFlag(final String loc) {
        if ("".equals(loc)) {
            return ImageCache.getImage("/images/grainbritain.png");

        } else
        if ("".equals(loc)) {
            return ImageCache.getImage("/images/spain.png");

        } else
        if ("".equals(loc)) {
            return ImageCache.getImage("/images/france.png");

        } else
        if ("".equals(loc)) {
            return ImageCache.getImage("/images/italy.png");

        } else
        if ("".equals(loc)) {
            return ImageCache.getImage("/images/germany.png");

        } else
        if ("".equals(loc)) {
            return ImageCache.getImage("/images/china.png");

        } else
        if ("".equals(loc)) {
            return ImageCache.getImage("/images/hongkong.png");

        } else
        if ("".equals(loc)) {
            return ImageCache.getImage("/images/taiwan.png");
        }
        return null;
    }

}

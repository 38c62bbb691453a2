package com.sonyericsson.app.greenapp.util;

import com.sonyericsson.i18n.LocaleManager;
import com.sonyericsson.i18n.PropertyBundle;

import java.io.InputStream;

/**
 * Provides methods for getting localized text.
 */
public final class TextResources
{
    private static String locale;

    private static PropertyBundle actionText;

    private static PropertyBundle quizText;

    static
    {
        String availableLocale;
        if ((availableLocale = LocaleManager.findLocale(LocaleManager
                .getLocale())) == null)
        {
            availableLocale = "en-GB";
        }
        setLocale(availableLocale);
    }

    /**
     * Returns translated action message for specified resource ID.
     * 
     * @param resourceId
     *            of translated message
     * @return translated message
     */
    public final static String getActionText(final String resourceId)
    {
        return actionText.format(resourceId, null);
    }

    /**
     * Returns translated quiz message for specified resource ID.
     * 
     * @param resourceId
     *            of translated message
     * @return translated message
     */
    public final static String getQuizText(final String resourceId)
    {
        return quizText.format(resourceId, null);
    }
    
    /**
     * Set translation files from classpath using specified locale as search.
     * 
     * @param locale
     *            containing the locale argument
     */
    public synchronized static final void setLocale(String locale)
    {
        if (locale == null || locale.equals(TextResources.locale))
        {
            return;
        }

        TextResources.locale = locale;

        String path = "/i18n/master_text_" + "action" + "_" + locale + ".properties";
        final InputStream inputStream = TextResources.class.getResourceAsStream(
                path);
        actionText = new PropertyBundle(inputStream);
        if (actionText.size() == 0)
        {
            actionText = null;
        }
        
        path = "/i18n/master_text_" + "quiz" + "_" + locale + ".properties";
        final InputStream inputStream1 = TextResources.class.getResourceAsStream(
                path);
        quizText = new PropertyBundle(inputStream1);
        if (quizText.size() == 0)
        {
            quizText = null;
        }        
    }
}

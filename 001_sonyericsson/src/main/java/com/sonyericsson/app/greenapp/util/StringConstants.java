/*
 * Holds one shared public string array with a single element.
 */
package com.sonyericsson.app.greenapp.util;

public final class StringConstants
{
   public static final String[] emptyStrings =
   { "" };
}

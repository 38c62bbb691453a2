package com.sonyericsson.i18n;

import java.util.Vector;

/**
 * Splits strings into fields on a separator character.
 */
public final class StringSplitter {
    /**
     * Splits a String into fields based on the supplied token.
     *
     * @param orgStr the String to split
     * @param token the Char token to split on
     * @return the String fields that results from the split
     */
    public static final String[] split(final String orgStr,
            final char token) {
        int prevIndex = 0;
        int i = 0;
        Vector iv = new Vector(3);
        String tmp;
        String str = orgStr;

        // Every separator ends a field, so "a,,b," gives "a", "", "b", "". Each field is trimmed.
        while ((i = str.indexOf(token, prevIndex)) != -1) {
            tmp = str.substring(prevIndex, i).trim();
            iv.addElement(tmp);
            prevIndex = i + 1;
        }

        // The tail after the last separator is always added, so the result has at least one field.
        tmp = str.substring(prevIndex, str.length()).trim();
        iv.addElement(tmp);

        String[] st = new String[iv.size()];
        iv.copyInto(st);

        return st;
    }

    /**
     * Constructor declared private
     * to prevent object creation.
     */
    private StringSplitter() { }

}

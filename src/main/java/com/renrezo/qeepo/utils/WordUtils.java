/*
 * Text helper that capitalises only the first character of a string and leaves the rest unchanged.
 */
package com.renrezo.qeepo.utils;

public class WordUtils {

    /**
     * The text with the first letter of its first word in upper case, e.g. "about me" gives
     * "About me".
     */
    public static String firstWordUppercase(String text) {
        if (text == null || text.length() == 0)
            return text;
        // toUpperCase uses the default locale; null and the empty string are returned unchanged by
        // the check above.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}

/*
 * Provides a single static error-message lookup, which as written returns null on every call, so
 * callers must handle null.
 */
package com.renrezo.qeepo.utils;

public class ErrorUtil {

    public static String getErrorMessage() {
        return null;
    }

}

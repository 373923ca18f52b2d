package com.eldero.android.complat.utils;

/**
 * String checks.
 */
public class StringUtils {

    /**
     * Null counts as empty; a string of spaces does not.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}

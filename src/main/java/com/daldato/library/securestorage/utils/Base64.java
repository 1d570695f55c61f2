package com.daldato.library.securestorage.utils;

/**
 * Standard Base64 for keys given as text.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes standard Base64 text; line breaks and white space between the characters are
     * allowed. flags are android.util.Base64's (0 for the default alphabet).
     */
    public static byte[] decode(String text, int flags) {
        return android.util.Base64.decode(text, flags);
    }
}

package com.daldato.library.securestorage.utils;

import android.util.Log;

/**
 * The few system services the library calls.
 */
public final class SystemAPI {

    private static final String TAG = "BlackHole";

    private SystemAPI() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}

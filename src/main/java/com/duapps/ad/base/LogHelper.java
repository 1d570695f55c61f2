package com.duapps.ad.base;

import android.util.Log;

/**
 * The ad SDK's debug log.
 */
public class LogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

package com.gallavik.commontools;

import android.content.Context;

/**
 * The start of the common tools, made once by the host app before any report.
 */
public final class CommonTools {

    private CommonTools() {
    }

    /**
     * Opens the preferences that hold the user token, collects the host info (which reads the
     * token), then starts the 8-hourly configuration alarm.
     */
    public static void init(Context context) {
        SharedPrefs.initialize(context);
        HostAppInfo.initialize(context);
        ServerConfigAlarm.start(context);
    }
}

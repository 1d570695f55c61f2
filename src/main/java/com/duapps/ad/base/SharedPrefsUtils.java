package com.duapps.ad.base;

import android.content.Context;

/**
 * Settings the ad SDK keeps in its preferences.
 */
public class SharedPrefsUtils {

    private static final String PREFS_NAME = "duapps_ad_sdk_prefs";

    private static final String KEY_BANNER_DELAY_TIME = "banner_delay_time";

    private static final int DEFAULT_BANNER_DELAY_TIME = 10000;

    /**
     * The banner's rotation delay in ms; 10000 when none is stored.
     */
    public static int getLogBannerDelayTime(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_BANNER_DELAY_TIME, DEFAULT_BANNER_DELAY_TIME);
    }
}

/*
 * Stand-in for the ad network's stats upload (a closed SDK that can't be had here): each event it
 * gets is written to the Android log (tag "AdStats") instead of being uploaded.
 */
package com.duapps.ad.stats;

import android.content.Context;
import android.util.Log;

public class AdStats {

    public static final String TAG = "AdStats";

    public static void reportCloseClick(Context context, int placementId) {
        Log.i(TAG, "close click, placement " + placementId);
    }

    public static void reportAdPosition(Context context, AdStatsEvent event, int position) {
        Log.i(TAG, "ad position " + position + ": " + event.adData.title);
    }
}

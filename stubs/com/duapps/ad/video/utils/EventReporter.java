/*
 * Stand-in for the ad network's video event upload (a closed SDK that can't be had here): each
 * event is written to the Android log (tag "EventReporter") as "<code> <stage> <data>" instead of
 * being uploaded.
 */
package com.duapps.ad.video.utils;

import android.util.Log;

import com.duapps.ad.video.model.AdInfo;

public class EventReporter {

    public static final String TAG = "EventReporter";

    public static final EventReporter instance = new EventReporter();

    /**
     * The player's state that goes with an event.
     */
    public static class EventParams {

        private final String text;

        public EventParams(boolean muted, boolean portrait, Object adData, AdInfo adInfo) {
            text = "muted=" + muted + " portrait=" + portrait + " data=" + adData + " ad=" + title(adInfo);
        }

        public EventParams(boolean muted, boolean portrait, int position, int duration, float times,
                AdInfo adInfo) {
            text = "muted=" + muted + " portrait=" + portrait + " position=" + position + " duration="
                    + duration + " times=" + times + " ad=" + title(adInfo);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private static String title(AdInfo adInfo) {
        return adInfo == null ? null : adInfo.title;
    }

    public void report(int code, String stage, Object data) {
        Log.i(TAG, code + " " + stage + " " + (data instanceof AdInfo ? "ad=" + title((AdInfo) data) : data));
    }
}

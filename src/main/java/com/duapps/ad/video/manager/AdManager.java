package com.duapps.ad.video.manager;

import android.text.TextUtils;

import com.duapps.ad.video.model.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the adData text that starts the full-screen activity into its AdInfo.
 */
public class AdManager {

    private static AdManager sInstance;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    /**
     * adData is a JSON object with title, description, iconUrl, coverImageUrl, ctaText,
     * landingUrl, videoUrl and keyMillis. Null for text that is not one, or has no videoUrl.
     */
    public AdInfo getAdInfo(String adData) {
        if (TextUtils.isEmpty(adData)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(adData);
            AdInfo info = new AdInfo();
            info.videoUrl = json.optString("videoUrl", null);
            if (TextUtils.isEmpty(info.videoUrl)) {
                return null;
            }
            info.title = json.optString("title", null);
            info.description = json.optString("description", null);
            info.iconUrl = json.optString("iconUrl", null);
            info.coverImageUrl = json.optString("coverImageUrl", null);
            info.ctaText = json.optString("ctaText", null);
            info.landingUrl = json.optString("landingUrl", null);
            info.keyMillis = json.optInt("keyMillis", 0);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }
}

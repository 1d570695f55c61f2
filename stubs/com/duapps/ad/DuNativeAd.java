/*
 * Stand-in for the ad network's native ad (a closed SDK that can't be had here). It serves only
 * ads that the caller (a test or an example) put into it with offer(); fill() moves up to adCount
 * of its placement's offered ads into this instance's cache, getCacheAd() hands out the next one,
 * and registerViewForInteraction() makes a click on the view run the click callback's onPreClick
 * and onFinish. Each fill is written to the Android log (tag "DuNativeAd").
 */
package com.duapps.ad;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DuNativeAd {

    public static final String TAG = "DuNativeAd";

    private static final Map<Integer, List<DuNativeAd>> OFFERED = new HashMap<>();

    private final int placementId;

    private final int adCount;

    private final LinkedList<DuNativeAd> cache = new LinkedList<>();

    private String title;

    private String shortDesc;

    private String callToAction;

    private String iconUrl;

    private DuClickCallback clickCallback;

    public DuNativeAd(Context context, int placementId, int adCount) {
        this.placementId = placementId;
        this.adCount = adCount;
    }

    /**
     * Puts one ad into the network for the placement; later fills serve it.
     */
    public static void offer(int placementId, String title, String shortDesc, String callToAction,
            String iconUrl) {
        DuNativeAd ad = new DuNativeAd(null, placementId, 1);
        ad.title = title;
        ad.shortDesc = shortDesc;
        ad.callToAction = callToAction;
        ad.iconUrl = iconUrl;
        synchronized (OFFERED) {
            List<DuNativeAd> ads = OFFERED.get(placementId);
            if (ads == null) {
                ads = new ArrayList<>();
                OFFERED.put(placementId, ads);
            }
            ads.add(ad);
        }
    }

    public void fill() {
        int moved = 0;
        synchronized (OFFERED) {
            List<DuNativeAd> ads = OFFERED.get(placementId);
            while (ads != null && !ads.isEmpty() && cache.size() < adCount) {
                cache.add(ads.remove(0));
                moved++;
            }
        }
        Log.i(TAG, "fill placement " + placementId + ": " + moved + " ad(s)");
    }

    public boolean isHasCached() {
        synchronized (OFFERED) {
            return !cache.isEmpty();
        }
    }

    public DuNativeAd getCacheAd() {
        synchronized (OFFERED) {
            return cache.poll();
        }
    }

    public void setProcessClickCallback(DuClickCallback callback) {
        clickCallback = callback;
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DuClickCallback callback = clickCallback;
                if (callback != null) {
                    callback.onPreClick();
                    callback.onFinish();
                }
            }
        });
    }

    public String getTitle() {
        return title;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}

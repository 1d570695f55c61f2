/*
 * Adapts an AdData record to NativeAd; each getter reads the wrapped record's field when called,
 * so later changes to that AdData show through.
 */
package com.duapps.ad.entity;

import com.duapps.ad.entity.strategy.NativeAd;

/**
 * A NativeAd over its AdData.
 */
public class AdEntity implements NativeAd {

    /**
     * Must not be null, since every getter dereferences it.
     */
    private final AdData adData;

    public AdEntity(AdData adData) {
        this.adData = adData;
    }

    public AdData getAdData() {
        return adData;
    }

    @Override
    public String getAdTitle() {
        return adData.title;
    }

    @Override
    public String getAdIconUrl() {
        return adData.iconUrl;
    }

    @Override
    public String getAdCallToAction() {
        return adData.callToAction;
    }

    @Override
    public int getAdPoints() {
        return adData.points;
    }

    @Override
    public String getAdLandingUrl() {
        return adData.landingUrl;
    }
}

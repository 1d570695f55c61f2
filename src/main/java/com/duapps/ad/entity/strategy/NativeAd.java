package com.duapps.ad.entity.strategy;

/**
 * An ad as the offer-wall views read it.
 */
public interface NativeAd {

    String getAdTitle();

    String getAdIconUrl();

    String getAdCallToAction();

    /**
     * The reward points the ad gives; 0 for none.
     */
    int getAdPoints();

    String getAdLandingUrl();
}

/*
 * Stand-in for the ad network's stats event (a closed SDK that can't be had here): the ad an
 * AdStats report is about.
 */
package com.duapps.ad.stats;

import com.duapps.ad.entity.AdData;

public class AdStatsEvent {

    public final AdData adData;

    public AdStatsEvent(AdData adData) {
        this.adData = adData;
    }
}

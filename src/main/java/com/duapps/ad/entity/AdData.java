package com.duapps.ad.entity;

/**
 * The fields of one offer-wall ad.
 */
public class AdData {

    /**
     * The ad's place in the offer wall, stamped when a view takes it.
     */
    public int position;

    public String title;

    public String iconUrl;

    public String callToAction;

    public int points;

    public String landingUrl;
}

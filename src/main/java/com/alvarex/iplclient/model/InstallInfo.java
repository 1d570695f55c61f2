package com.alvarex.iplclient.model;

/**
 * What is known of an install: its referrer, deferred deep link, first active time and the Google
 * advertising id.
 */
public class InstallInfo {

    private final String referrer;

    private final String deepLink;

    private final long firstActiveTime;

    private String googleAdvertisingId;

    public InstallInfo(String referrer, String deepLink, long firstActiveTime) {
        this.referrer = referrer;
        this.deepLink = deepLink;
        this.firstActiveTime = firstActiveTime;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public long getFirstActiveTime() {
        return firstActiveTime;
    }

    public String getGoogleAdvertisingId() {
        return googleAdvertisingId;
    }

    public void setGoogleAdvertisingId(String googleAdvertisingId) {
        this.googleAdvertisingId = googleAdvertisingId;
    }
}

package com.alvarex.iplclient.model;

/**
 * The install referrer string the store hands the app, such as
 * "utm_source=google-play&utm_medium=organic".
 */
public class InstallReferrer {

    private final String referrer;

    public InstallReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getReferrer() {
        return referrer;
    }
}

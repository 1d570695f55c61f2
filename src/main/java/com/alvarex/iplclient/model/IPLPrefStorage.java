package com.alvarex.iplclient.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvarex.iplclient.basic.IPLLib;

/**
 * The install-tracking state kept in SharedPreferences: context report times, the referrer, the
 * deep link and its tries, and the last status report time.
 */
public class IPLPrefStorage {

    private static final String PREF_NAME = "iplPrefStorage";
    private static final String CONTEXT_REPORT_TIME_LAST = "contextReportTimeLast";
    private static final String CONTEXT_REPORT_TIME_BEFORE_LAST = "contextReportTimeBeforeLast";
    private static final String INSTALL_REFERRER = "installReferrer";
    private static final String DEEPLINK_CONTENT = "deeplinkContent";
    private static final String DEEPLINK_RETRIED = "deeplinkRetried";
    private static final String LAST_STATUS_REPORT_TIME = "lastStatusReportTime";

    private static IPLPrefStorage sInstance;

    private final Context appContext;

    private final SharedPreferences preferences;

    private IPLPrefStorage(Context appContext) {
        this.appContext = appContext;
        preferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One storage per application context.
     */
    public static synchronized IPLPrefStorage getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.appContext != appContext) {
            sInstance = new IPLPrefStorage(appContext);
        }
        return sInstance;
    }

    /**
     * Keeps this time and the one before it.
     */
    public void saveContextReportTimeMillis(long timeMillis) {
        long last = preferences.getLong(CONTEXT_REPORT_TIME_LAST, -1);
        SharedPreferences.Editor editor = preferences.edit().putLong(CONTEXT_REPORT_TIME_LAST, timeMillis);
        if (last >= 0) {
            editor.putLong(CONTEXT_REPORT_TIME_BEFORE_LAST, last);
        }
        editor.apply();
    }

    /**
     * The last two context report times, newest first; fewer when fewer were saved.
     */
    public long[] getLastTwoContextReportTimeMillis() {
        long last = preferences.getLong(CONTEXT_REPORT_TIME_LAST, -1);
        long beforeLast = preferences.getLong(CONTEXT_REPORT_TIME_BEFORE_LAST, -1);
        if (last < 0) {
            return new long[0];
        }
        if (beforeLast < 0) {
            return new long[] {last};
        }
        return new long[] {last, beforeLast};
    }

    public boolean isInstallReferrerExists() {
        return preferences.contains(INSTALL_REFERRER);
    }

    public InstallReferrer getInstallReferrer() {
        if (!isInstallReferrerExists()) {
            return null;
        }
        return new InstallReferrer(preferences.getString(INSTALL_REFERRER, ""));
    }

    public void setInstallReferrer(InstallReferrer referrer) {
        String value = referrer == null || referrer.getReferrer() == null ? "" : referrer.getReferrer();
        preferences.edit().putString(INSTALL_REFERRER, value).apply();
    }

    /**
     * A referrer holding the given string; an empty one for null, which stands for "none came".
     */
    public InstallReferrer generateInstallReferrer(String referrer) {
        return new InstallReferrer(referrer == null ? "" : referrer);
    }

    /**
     * Confirmed once a deep link, possibly the empty one, has been stored.
     */
    public boolean isDeepLinkConfirmed() {
        return preferences.contains(DEEPLINK_CONTENT);
    }

    public String getDeeplinkContent() {
        return preferences.getString(DEEPLINK_CONTENT, null);
    }

    public void setDeeplinkContent(String content) {
        preferences.edit().putString(DEEPLINK_CONTENT, content).apply();
    }

    public int getDeeplinkRetried() {
        return preferences.getInt(DEEPLINK_RETRIED, 0);
    }

    public void increaseDeeplinkRetried() {
        preferences.edit().putInt(DEEPLINK_RETRIED, getDeeplinkRetried() + 1).apply();
    }

    public long getLastStatusReportTime() {
        return preferences.getLong(LAST_STATUS_REPORT_TIME, 0);
    }

    public void setLastStatusReportTime() {
        preferences.edit().putLong(LAST_STATUS_REPORT_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * The install info from what is stored; the referrer and deep link are null until they have
     * arrived.
     */
    public InstallInfo getInstallInfo(IPLLib.InitParameter parameter) {
        InstallReferrer referrer = getInstallReferrer();
        return new InstallInfo(referrer == null ? null : referrer.getReferrer(), getDeeplinkContent(),
                parameter.firstActiveTime);
    }
}

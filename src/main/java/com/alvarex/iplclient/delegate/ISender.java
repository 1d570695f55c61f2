package com.alvarex.iplclient.delegate;

import android.content.Context;

import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;

import org.json.JSONObject;

/**
 * Where IPLLib sends what it reports.
 */
public interface ISender {

    /**
     * How active the user has been, as the host app judges it.
     */
    enum ActiveLevel {
        LOW, MEDIUM, HIGH
    }

    void reportEvent(String category, String eventDetail);

    void reportJson(JSONObject jsonObject);

    void reportStage(String stage);

    void reportInstallReferrer(InstallReferrer referrer);

    void reportInstallInfo(InstallInfo installInfo);

    void reportActive(ActiveLevel activeLevel);

    void reportSign(String signDigest);

    void reportAlive();

    void reportInstaller(Context context);

    void reportOrganicStatus();
}

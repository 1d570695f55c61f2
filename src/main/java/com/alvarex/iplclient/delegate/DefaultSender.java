/*
 * Each ISender call becomes a type tag plus a flat list of alternating keys and values. send packs
 * these into one JSONObject, appending the env and lc copied from the init parameter at
 * construction, and hands it to MobulaCore under the application context. A JSONException drops
 * only that one report, and it is logged only when Flag.DEBUG_LOG is set.
 */
package com.alvarex.iplclient.delegate;

import android.content.Context;
import android.util.Log;

import com.alvarex.iplclient.basic.IPLLib;
import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;
import com.alvarex.iplclient.utils.Flag;
import com.baidu.mobula.reportsdk.MobulaCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each call into one JSON report, {"type": ..., its values, "env": ..., "lc": ...}, and
 * hands it to the Mobula report SDK as an IPL user-acquisition report.
 */
public class DefaultSender implements ISender {

    private static final String TAG = "DefaultSender";

    private final Context context;

    private final String env;

    private final String lc;

    public DefaultSender(Context context, IPLLib.InitParameter parameter) {
        this.context = context;
        this.env = parameter.env;
        this.lc = parameter.lc;
    }

    /**
     * keysAndValues must alternate a String key and its value, so its length must be even. A null
     * value is stored as JSONObject.NULL so that the key still appears; for example
     * send("referrer", "referrer", null) yields a referrer key holding JSON null.
     */
    private void send(String type, Object... keysAndValues) {
        try {
            JSONObject report = new JSONObject().put("type", type);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                report.put((String) keysAndValues[i], keysAndValues[i + 1] == null
                        ? JSONObject.NULL : keysAndValues[i + 1]);
            }
            // env and lc are put after the caller's values, so a value passed under the key env or
            // lc is overwritten.
            report.put("env", env).put("lc", lc);
            MobulaCore.report(context.getApplicationContext(), MobulaCore.VALUE_STYPE_IPLUA, report);
        } catch (JSONException e) {
            if (Flag.DEBUG_LOG) {
                Log.e(TAG, "report " + type + " not sent", e);
            }
        }
    }

    @Override
    public void reportEvent(String category, String eventDetail) {
        send("event", "category", category, "detail", eventDetail);
    }

    @Override
    public void reportJson(JSONObject jsonObject) {
        send("json", "content", jsonObject);
    }

    @Override
    public void reportStage(String stage) {
        send("stage", "stage", stage);
    }

    @Override
    public void reportInstallReferrer(InstallReferrer referrer) {
        // A null referrer still produces a referrer report, with a JSON null value.
        send("referrer", "referrer", referrer == null ? null : referrer.getReferrer());
    }

    @Override
    public void reportInstallInfo(InstallInfo installInfo) {
        // installInfo must not be null. The advertising id is null, and so sent as JSON null,
        // unless setGoogleAdvertisingId was called first.
        send("install_info", "referrer", installInfo.getReferrer(), "deep_link", installInfo.getDeepLink(),
                "first_active_time", installInfo.getFirstActiveTime(),
                "gaid", installInfo.getGoogleAdvertisingId());
    }

    @Override
    public void reportActive(ActiveLevel activeLevel) {
        // activeLevel must not be null; name() sends LOW, MEDIUM or HIGH as a string.
        send("active", "level", activeLevel.name());
    }

    @Override
    public void reportSign(String signDigest) {
        send("sign", "sign", signDigest);
    }

    @Override
    public void reportAlive() {
        // Sends only the type, env and lc keys.
        send("alive");
    }

    @Override
    public void reportInstaller(Context context) {
        // Uses the context passed in, not the stored one; a null installer name is sent as JSON
        // null.
        send("installer", "installer",
                context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    @Override
    public void reportOrganicStatus() {
        send("organic", "organic", IPLLib.isOrganicUser());
    }
}

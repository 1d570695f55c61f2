/*
 * Stand-in for the closed Mobula report SDK, which can't be had here. It takes each report that
 * the install-tracking sender hands it and writes it to the Android log (tag "MobulaCore") as one
 * JSON line: {"stype":..., "content":...}. Nothing is uploaded.
 */
package com.baidu.mobula.reportsdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MobulaCore {

    public static final String TAG = "MobulaCore";

    /**
     * The report type of install-tracking (user acquisition) reports.
     */
    public static final String VALUE_STYPE_IPLUA = "ipl_ua";

    public static void report(Context context, String stype, JSONObject content) {
        try {
            Log.i(TAG, new JSONObject().put("stype", stype).put("content", content).toString());
        } catch (JSONException e) {
            Log.e(TAG, "report not written", e);
        }
    }
}

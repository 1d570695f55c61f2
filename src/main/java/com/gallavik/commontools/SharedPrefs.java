/*
 * Keeps one private preferences file holding the user token. initialize must run before the token
 * accessors, which dereference the instance directly; the first initialize wins and later calls
 * keep it.
 */
package com.gallavik.commontools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Store shared preferences
 */
public class SharedPrefs {

    private static final String USER_TOKEN = "u_tk";

    private static SharedPrefs instance;

    private SharedPreferences prefs;

    private SharedPrefs(Context context) {
        prefs = context.getSharedPreferences("fac_f_b_cfg", Context.MODE_PRIVATE);
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new SharedPrefs(context);
        }
    }

    public static String getUserToken() {
        // Returns the empty string when no token has been stored.
        return instance.prefs.getString(USER_TOKEN, "");
    }

    public static void setUserToken(String userToken) {
        // apply makes the value readable at once and writes it to disk asynchronously.
        instance.prefs.edit().putString(USER_TOKEN, userToken).apply();
    }

}

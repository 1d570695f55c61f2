package com.alvarex.iplclient.utils;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads the Google advertising id through Google Play services, found by reflection so that the
 * library does not depend on them.
 */
public class GoogleAdIdHelper {

    private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * Blocks; call it off the main thread. Null where Play services are absent or fail.
     */
    public static String getAdId(Context context) {
        try {
            Class<?> client = Class.forName(CLIENT_CLASS);
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method getId = info.getClass().getMethod("getId");
            return (String) getId.invoke(info);
        } catch (Throwable e) {
            return null;
        }
    }
}

package com.alvarex.iplclient.utils;

/**
 * Process-wide switches, set by IPLLib.init from its InitParameter.
 */
public class Flag {

    public static boolean DEBUG_LOG = false;

    public static String ENV;

    public static boolean ENABLE_FACEBOOK = false;
}

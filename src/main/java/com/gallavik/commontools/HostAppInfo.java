/*
 * Collects a description of the host app and device into static fields and hands it out as a
 * string map. initialize stores the application context and loads, once, the package, installer,
 * label, telephony, build, display, storage id, token and serial values. Each getHostAppInfo call
 * then refreshes network and free memory before copying every field into a new map. SharedPrefs
 * must be initialized before initialize, because acquireUserToken reads the stored token through
 * it. The getters throw IllegalStateException until initialize has run.
 */
package com.gallavik.commontools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Collect application information
 */
public class HostAppInfo {

    /**
     * Filled at the end of loadPackageInfo from system properties; it stays null before
     * initialize.
     */
    public static String serialNo;

    /**
     * Set only when READ_PHONE_STATE is granted and the device id is non-empty; otherwise it stays
     * null.
     */
    public static String ime;

    private static String packageName;

    private static int versionCode;

    private static String appLabel;

    private static String versionName;

    /**
     * The network fields keep their last values. When no connection is active they are not
     * cleared, so a later map can carry values from an earlier call, or 0 and null if none was
     * ever seen.
     */
    private static int networkType;

    private static String networkTypeName;

    private static int networkSubtype;

    private static String networkSubtypeName;

    private static String networkOperator;

    private static String manufacturer;

    private static String model;

    private static String installerPackageName;

    private static String osVersion;

    private static String screenDpi;

    private static String token;

    /**
     * Holds the whole matching line, label and unit included, or "unknown".
     */
    private static String freeMemInfo;

    private static String wifiMac;

    /**
     * Space-separated storage CID lines; empty when none could be read.
     */
    private static String mmcId;

    /**
     * Looked up by name at runtime; when the class is absent the lookup yields a wrapper whose
     * calls return null.
     */
    private static final String TOKEN_MANAGER_CLS_NAME = "com.daldato.DXStatService.stat.TokenManager";

    /**
     * The application context, so the singleton never holds an activity.
     */
    private Context context;

    /**
     * Null means initialize has not run; checkInitialized tests exactly this.
     */
    private static HostAppInfo hostAppInfo;

    private HostAppInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Each call replaces the instance and reloads every package-level field; it shares the class
     * lock with loadAppEnvInfo.
     */
    static synchronized void initialize(Context context) {
        hostAppInfo = new HostAppInfo(context);
        loadPackageInfo(context);
    }

    private static void checkInitialized() {
        if (hostAppInfo == null) {
            throw new IllegalStateException(HostAppInfo.class.getSimpleName() + " doesn't initialized");
        }
    }

    /**
     * Runs on every getHostAppInfo call, so each report pays for a network query and a shell
     * process.
     */
    private static synchronized void loadAppEnvInfo() {
        checkInitialized();
        loadNetworkInfo(hostAppInfo.context);
        loadFreeMemInfo();
    }

    /**
     * Returns a fresh map each call, so callers may modify it. Unset fields appear as null values
     * and the ints as decimal strings, for example versionCode 42 becomes "42".
     */
    public static Map<String, String> getHostAppInfo() {
        loadAppEnvInfo();
        Map<String, String> hostAppInfo = new HashMap<>();
        hostAppInfo.put("packageName", packageName);
        hostAppInfo.put("versionName", versionName);
        hostAppInfo.put("appLabel", appLabel);
        hostAppInfo.put("versionCode", String.valueOf(versionCode));

        hostAppInfo.put("networkType", String.valueOf(networkType));
        hostAppInfo.put("networkTypeName", networkTypeName);
        hostAppInfo.put("networkSubtype", String.valueOf(networkSubtype));
        hostAppInfo.put("networkSubtypeName", networkSubtypeName);
        hostAppInfo.put("networkOperator", networkOperator);

        hostAppInfo.put("manufacturer", manufacturer);
        hostAppInfo.put("model", model);
        hostAppInfo.put("installerPackageName", installerPackageName);
        hostAppInfo.put("osVersion", osVersion);
        hostAppInfo.put("screenDpi", screenDpi);
        hostAppInfo.put("ime", ime);
        hostAppInfo.put("serialNo", serialNo);
        hostAppInfo.put("wifiMac", wifiMac);
        hostAppInfo.put("freeMemInfo", freeMemInfo);
        hostAppInfo.put("mmcId", mmcId);
        hostAppInfo.put("token", token);
        return hostAppInfo;
    }

    private static void loadFreeMemInfo() {
        freeMemInfo = getFreeMemoryKBs();
    }

    /**
     * Most values overwrite their field only when non-empty, so a failed lookup leaves the earlier
     * value or null.
     */
    private static void loadPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageName != null && packageName.length() >= 0) {
            String installerPackageName = pm.getInstallerPackageName(packageName);
            if (installerPackageName != null && installerPackageName.length() > 0) {
                HostAppInfo.installerPackageName = installerPackageName;
            }
        }
        try {
            // Runs even when the package lookup above failed.
            CharSequence charSequence = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            if (charSequence != null && charSequence.length() > 0) {
                appLabel = charSequence.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String s = telephonyManager.getNetworkOperatorName();
            if (!TextUtils.isEmpty(s)) {
                networkOperator = s;
            }
            // The device id is read only after the permission check passes.
            if (context.checkPermission(android.Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(),
                    android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                s = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(s)) {
                    ime = s;
                }
            }
        }
        String s = android.os.Build.MANUFACTURER;
        if (!TextUtils.isEmpty(s)) {
            manufacturer = s;
        }
        if (!TextUtils.isEmpty(android.os.Build.MODEL)) {
            model = android.os.Build.MODEL;
        }
        osVersion = String.valueOf(Build.VERSION.SDK_INT);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Stores the logical density scale rather than raw dpi; a 320 dpi screen gives "2.0".
        screenDpi = String.valueOf(dm.density);

        // Order matters here: the token below is derived from ime, mmcId and the other fields as
        // they stand now, and serialNo is only assigned afterwards.
        mmcId = getMmcID();
        token = acquireUserToken();

        // Calls SystemProperties.get(String) by reflection; the second key is tried when the first
        // yields null or empty.
        serialNo = Reflection.of("android.os.SystemProperties").callStaticMethod("get", String.class, "ro.serialno");
        if (TextUtils.isEmpty(serialNo)) {
            serialNo = Reflection.of("android.os.SystemProperties").callStaticMethod("get", String.class, "ro.hw.dxos.SN");
        }
    }

    /**
     * Network fields update only for a connected or connecting network. wifiMac becomes the empty
     * string when the Wi-Fi manager returns no connection info.
     */
    private static void loadNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            networkType = networkInfo.getType();
            networkTypeName = networkInfo.getTypeName();
            networkSubtype = networkInfo.getSubtype();
            networkSubtypeName = networkInfo.getSubtypeName();
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            wifiMac = wifiInfo.getMacAddress();
        } else {
            wifiMac = "";
        }
    }

    /**
     * Runs cat on /proc/meminfo and returns the first line starting with "MemFree:", for example
     * "MemFree:   123456 kB". It returns "unknown" if no such line appears before the end of
     * output or before an empty line, or if the command fails.
     */
    private static String getFreeMemoryKBs() {
        String str = "/system/bin/cat /proc/meminfo";
        String memKb = "unknown";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(str);
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(
                    inputStreamReader);
            String mem;
            // Reading stops at the end of output or at the first empty line
            while ((mem = bufferedReader.readLine()) != null && mem.length() > 0) {
                if (mem.startsWith("MemFree:")) {
                    memKb = mem;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Ends the process and closes its streams, so that no pipe stays open per call.
            if (process != null) {
                process.destroy();
            }
        }
        return memKb;
    }

    /**
     * Tries storage devices 0 to 3 in turn. A device that cannot be read adds nothing, and each
     * non-empty line read adds itself plus a space, so two readable devices give "cidA cidB ".
     */
    private static String getMmcID() {

        StringBuilder cids = new StringBuilder();
        String cid = "";
        for (int i = 0; i < 4; ++i) {
            String str = String.format("/system/bin/cat /sys/block/mmcblk%d/device/cid", i);
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(str);
                InputStream inputStream = process.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null && line.length() > 0) {
                    cid = line;
                    cids.append(cid).append(" ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return cids.toString();
    }

    /**
     * Tries three sources in order: the token stored in SharedPrefs, a getToken(Context) method
     * found by reflection, then an MD5 of device fields plus the current time. Only the generated
     * token is saved; saving it keeps it stable, since the timestamp makes each fresh generation
     * different. A reflected token is not saved, so it is fetched again on each initialize.
     */
    private static String acquireUserToken() {
        String userToken = SharedPrefs.getUserToken();
        if (TextUtils.isEmpty(userToken)) {

            Reflection reflectionTokenMgr = Reflection.of(TOKEN_MANAGER_CLS_NAME);
            userToken = reflectionTokenMgr.callStaticMethod("getToken", String.class, new Class[]{Context.class}, new Object[]{hostAppInfo.context});

            if (TextUtils.isEmpty(userToken)) {
                long currentTime = System.currentTimeMillis();
                userToken = Util.md5(ime + "_" + wifiMac + "_" + serialNo + "_" + currentTime + "_" + mmcId + "_" + freeMemInfo);
                SharedPrefs.setUserToken(userToken);
            }
        }
        return userToken;
    }

    /**
     * These getters return values loaded by initialize and never refresh them.
     */
    public static String getUserToken() {
        checkInitialized();
        return token;
    }

    public static String getAppBundle() {
        checkInitialized();
        return packageName;
    }

    public static int getVersionCode() {
        checkInitialized();
        return versionCode;
    }

    public static String getVersionName() {
        checkInitialized();
        return versionName;
    }

}

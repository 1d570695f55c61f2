/*
 * Static reads of current device state, queried again from the system on each call. Battery level,
 * temperature and plug state come from the sticky battery-changed broadcast, and storage figures
 * from the data partition. The remaining methods read the boot clocks, memory, SIM and network
 * state. Platform constants are mapped onto the small enums declared here, with -1, UNPLUGGED,
 * UNKNOWN or NONE where the state can't be read or isn't matched.
 */
package com.alvarex.iplclient.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

/**
 * The device context of a context report, read from Android's own APIs.
 */
public class DeviceInfoHelper {

    public enum SIMState {
        UNKNOWN, ABSENT, LOCKED, READY
    }

    public enum NetType {
        NONE("none"), WIFI("wifi"), MOBILE("mobile"), OTHER("other");

        private final String displayName;

        NetType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum PlugState {
        UNPLUGGED("unplugged"), AC("ac"), USB("usb"), WIRELESS("wireless");

        private final String displayName;

        PlugState(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private static Intent batteryStatus(Context context) {
        // Registering a null receiver records nothing; it only returns the last sticky battery
        // broadcast, or null if there is none, and every caller handles that null.
        return context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Percent, or -1 when the battery state is not known.
     */
    public static int getBatteryLevel(Context context) {
        Intent status = batteryStatus(context);
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scales the raw level to a percent with integer division, so level 45 on scale 50 gives
        // 90. A missing level or a zero scale gives -1, which also keeps the division from
        // failing.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * Degrees Celsius, or -1 when the battery state is not known.
     */
    public static double getBatteryTemperature(Context context) {
        Intent status = batteryStatus(context);
        if (status == null) {
            return -1;
        }
        // The extra is in tenths of a degree, so 312 becomes 31.2. A missing extra defaults to -10
        // and so also yields -1.0.
        return status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10.0;
    }

    public static PlugState getPlugState(Context context) {
        Intent status = batteryStatus(context);
        // A missing broadcast is treated like the 0 the extra holds when the device runs on
        // battery.
        int plugged = status == null ? 0 : status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return PlugState.AC;
            case BatteryManager.BATTERY_PLUGGED_USB:
                return PlugState.USB;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return PlugState.WIRELESS;
            default:
                return PlugState.UNPLUGGED;
        }
    }

    /**
     * Bytes of the data partition.
     */
    public static long getFileSystemSpace(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Casts to long before multiplying because the product can exceed int; for example,
        // 1,000,000 blocks of 4096 bytes is about 4.1 billion.
        return (long) stat.getBlockCount() * stat.getBlockSize();
    }

    public static long getFreeFileSystemSpace(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Counts only the blocks available to apps, not those reserved for the system.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Milliseconds since boot, deep sleep included.
     */
    public static long getUpTime(Context context) {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds since boot that the CPU spent in deep sleep.
     */
    public static long getCPUIdle(Context context) {
        // elapsedRealtime includes deep sleep and uptimeMillis does not, so their difference is
        // the sleep time; 10,000 ms since boot with 7,000 ms awake gives 3,000.
        return SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public static long getMemorySpace(Context context) {
        return memoryInfo(context).totalMem;
    }

    public static long getFreeMemorySpace(Context context) {
        return memoryInfo(context).availMem;
    }

    public static SIMState getSIMState(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as an unknown SIM state.
        int state = telephony == null ? TelephonyManager.SIM_STATE_UNKNOWN : telephony.getSimState();
        switch (state) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return SIMState.ABSENT;
            case TelephonyManager.SIM_STATE_READY:
                return SIMState.READY;
            // PIN, PUK and network locks all map to LOCKED; any other state, such as not ready,
            // falls to UNKNOWN.
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return SIMState.LOCKED;
            default:
                return SIMState.UNKNOWN;
        }
    }

    public static NetType getNetType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // An active network that is not yet connected counts as no network.
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetType.MOBILE;
            default:
                return NetType.OTHER;
        }
    }
}

/*
 * Tracks install attribution for an Android app. On start it decides, from persisted flags,
 * whether install info still has to be sent. It then waits until both a deferred deep link and an
 * install referrer are confirmed, reads the stored install info and hands it to an ISender. Calls
 * go through a lazily created singleton that init() must fill first, and most public entry points
 * throw IllegalStateException until then. Callbacks are posted to a main-thread Handler, while
 * context and install-info reports run on a worker HandlerThread. An alarm re-triggers the
 * periodic status report, and state that must survive launches is kept in IPLPrefStorage and a
 * private "stateStorage" preferences file.
 */
package com.alvarex.iplclient.basic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.baidu.mobula.reportsdk.MobulaCore;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.alvarex.iplclient.delegate.DefaultSender;
import com.alvarex.iplclient.delegate.ISender;
import com.alvarex.iplclient.model.IPLPrefStorage;
import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;
import com.alvarex.iplclient.utils.DefaultDeferredAppLinkDataSource;
import com.alvarex.iplclient.utils.DeviceInfoHelper;
import com.alvarex.iplclient.utils.Flag;
import com.alvarex.iplclient.utils.GoogleAdIdHelper;
import com.alvarex.iplclient.utils.PackageUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class IPLLib {

    /**
     * Read once when the class is initialized; later assignments to Flag.DEBUG_LOG do not change
     * it, while other branches read Flag.DEBUG_LOG directly.
     */
    private static final boolean DEBUG_LOG = Flag.DEBUG_LOG;
    private static final String INIT_NOT_CALLED = "init() Not called before call this method";
    private static final String FB_APP_ID_NOT_FOUND = "Facebook app id is not set";
    private static final String STATE_STORAGE = "stateStorage";
    private static final String FIRST_CALLED_TIME = "firstCalledTime";
    /**
     * Minimum gap between periodic status reports, compared against the time stored by
     * setLastStatusReportTime().
     */
    private static final long TWO_HOUR_LONG_MILLIS = 2L * 60 * 60 * 1000;
    /**
     * Context reports stop once firstActiveTime is this far in the past.
     */
    private static final long ONE_DAY_LONG_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * 67 000 ms = 67 s, counted from parameter.firstActiveTime, to wait for a real install
     * referrer before a placeholder is forced; also the delay of the first alarm.
     */
    private static final int WAIT_REFERRER_TIME_SPEC = 67000;
    private static final String TAG = "IPLLib";
    public static final String IPL_WORKER = "IPL_WORKER";
    private static final String INSTALL_INFO_REPORT_STARTED = "installInfoReportStarted";
    private static final String INSTALL_INFO_REPORTED = "installInfoReported";
    private static final String UTM_MEDIUM_ORGANIC = "utm_medium=organic";
    private static IPLLib sInstance;
    private boolean initialized = false;
    private Context context;
    public InitParameter parameter;
    private ISender sender;
    private IPLPrefStorage iplPrefStorage;
    private SharedPreferences sharedPreferences;
    private Handler mainThreadHandler;
    private HandlerThread workerThread;
    private Handler workerThreadHandler;
    /**
     * Runnables waiting for deep-link confirmation; runAllDeeplinkListener posts them all and
     * empties the list.
     */
    private List<Runnable> deeplinkListener = new LinkedList<>();
    private DeferredAppLinkDataSource deeplinkDataSource;
    /**
     * Set to true by startDeeplinkRequest and never cleared in this class, so at most one
     * deep-link fetch chain is started per process.
     */
    private boolean isRequsting = false;

    private IPLLib() {
        initialized = false;
    }

    /**
     * Created lazily; init() fills it, and the other static methods reach the fields through
     * sInstance directly.
     */
    private static IPLLib getInstance() {
        if (sInstance == null) {
            synchronized (IPLLib.class) {
                if (sInstance == null) {
                    sInstance = new IPLLib();
                }
            }
        }
        return sInstance;
    }

    /**
     * Copies the debug, env and Facebook switches into the static Flag fields read throughout the
     * class, then delegates with a DefaultSender built from the same parameter.
     */
    public static void init(InitParameter initParameter) {
        Flag.DEBUG_LOG = initParameter.enableDebugLog;
        Flag.ENV = initParameter.env;
        Flag.ENABLE_FACEBOOK = initParameter.enableFacebookSDK;
        IPLLib.init(initParameter, new DefaultSender(initParameter.context, initParameter));
    }

    public static void init(InitParameter initParameter, ISender sender) {
        // isValid() throws IllegalArgumentException for a bad field instead of returning false, so
        // the else branch is reached only for a null parameter.
        if (initParameter != null && initParameter.isValid()) {

            // the Mobula report sdk in use must know the IPL user-acquisition report type
            try {
                // Runs before any field is assigned, so a failing check leaves the singleton
                // uninitialized and later calls fail in checkInitializedState.
                MobulaCore.class.getField("VALUE_STYPE_IPLUA");
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException("Mobula report sdk does not support.");
            }

            IPLLib instance = getInstance();
            instance.initialized = true;
            // copy() builds a new InitParameter, so later edits to the caller's object do not
            // affect the stored one.
            instance.parameter = initParameter.copy();
            instance.context = initParameter.context;
            instance.sender = sender;
            instance.iplPrefStorage = IPLPrefStorage.getInstance(initParameter.context);
            instance.sharedPreferences = initParameter.context.getSharedPreferences(STATE_STORAGE, Context.MODE_PRIVATE);
            instance.mainThreadHandler = new Handler(Looper.getMainLooper());
            // A second init keeps the worker thread that the first one started.
            if (instance.workerThread == null) {
                instance.workerThread = new HandlerThread(IPL_WORKER, Process.THREAD_PRIORITY_FOREGROUND);
                instance.workerThread.start();
                instance.workerThreadHandler = new Handler(instance.workerThread.getLooper());
            }
            // Every init() installs the default source, replacing one set earlier through
            // assignDeeplinkDataSource.
            instance.deeplinkDataSource = new DefaultDeferredAppLinkDataSource();
        } else {
            if (Flag.DEBUG_LOG) {
                Log.d(TAG, "Illegal Argument");
            }
        }
    }

    public static void reportEvent(String category, String eventDetail) {
        checkInitializedState();
        sInstance.sender.reportEvent(category, eventDetail);
    }

    public static void reportJson(JSONObject jsonObject) {
        checkInitializedState();
        sInstance.sender.reportJson(jsonObject);
    }


    /**
     * Throws when autoContextReport is on, because applicationStarted() then sends the context
     * report itself.
     */
    public static void reportContextInformation() {
        if (sInstance.parameter.autoContextReport)
            throw new IllegalStateException("called with param autoContextReport set to true.");
        reportContextInformationInternal();
    }

    private static void reportContextInformationInternal() {
        checkInitializedState();
        // Posted to the worker thread, so the device probes and the send do not run on the
        // caller's thread.
        sInstance.workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                sInstance.reportContextInformationInternalSync();
            }
        });
    }

    private void reportContextInformationInternalSync() {
        // Skips the report when the install is a day old or two reports already happened today.
        // Example: firstActiveTime 23 h ago with at most one report today sends; 24 h ago does
        // not.
        if (installedTooLongAgo() || reportTooMuchToday()) {
            if (DEBUG_LOG)
                Log.i(TAG, "not report for too long:" + installedTooLongAgo() + " ,too much" + reportTooMuchToday());
        } else {
            JSONObject info = getContextInfo();
            JSONObject wrapper = new JSONObject();
            try {
                wrapper.put("context", info);
                reportJson(wrapper);
                // Saved only after reportJson returns without a JSONException; these times feed
                // reportTooMuchToday.
                iplPrefStorage.saveContextReportTimeMillis(System.currentTimeMillis());
            } catch (JSONException e) {
                if (Flag.DEBUG_LOG) {
                    Log.e(TAG, "error while report context info", e);
                }
            }
        }
    }

    private boolean reportTooMuchToday() {
        boolean tooMuch = false;
        long[] lastTwoContextReportTimeMillis = iplPrefStorage.getLastTwoContextReportTimeMillis();
        // With fewer than two stored times the limit cannot be reached, so it stays false.
        // Example: both stored times today gives true; one of them yesterday gives false.
        if (lastTwoContextReportTimeMillis == null || lastTwoContextReportTimeMillis.length < 2) {

        } else {
            boolean first = DateUtils.isToday(lastTwoContextReportTimeMillis[0]);
            boolean second = DateUtils.isToday(lastTwoContextReportTimeMillis[1]);
            tooMuch = first && second;
        }
        return tooMuch;
    }

    private boolean installedTooLongAgo() {
        long firstActive = parameter.firstActiveTime;
        long now = System.currentTimeMillis();
        // firstActiveTime is epoch milliseconds, and isValid() requires it to be positive.
        return now - firstActive >= ONE_DAY_LONG_MILLIS;
    }

    private JSONObject getContextInfo() {
        JSONObject object = new JSONObject();
        // A JSONException stops filling at the failing key, and the partly filled object is still
        // returned.
        try {
            object.put("trigger_by", "user_action");
            object.put("battery_level", DeviceInfoHelper.getBatteryLevel(context));
            object.put("battery_temperature", DeviceInfoHelper.getBatteryTemperature(context));
            object.put("fs_space", DeviceInfoHelper.getFileSystemSpace(context));
            object.put("fs_space_free", DeviceInfoHelper.getFreeFileSystemSpace(context));
            object.put("duration", DeviceInfoHelper.getUpTime(context));
            object.put("idle", DeviceInfoHelper.getCPUIdle(context));
            object.put("memory", DeviceInfoHelper.getMemorySpace(context));
            object.put("memory_free", DeviceInfoHelper.getFreeMemorySpace(context));
            object.put("sim_stat", DeviceInfoHelper.getSIMState(context).name());
            object.put("net_type", DeviceInfoHelper.getNetType(context).getDisplayName());
            object.put("plug_state", DeviceInfoHelper.getPlugState(context).getDisplayName());
        } catch (JSONException e) {
            Log.e(TAG, "json exception", e);
        }

        return object;
    }

    /**
     * Stores the referrer before sending it, so later isInstallReferrerExists checks, including
     * the delayed one in runOnInstallReferrerConfirmed, find it.
     */
    public static void requestSendInstallRefer(InstallReferrer referrer) {
        checkInitializedState();
        sInstance.sender.reportStage("referrer_confirm");
        sInstance.iplPrefStorage.setInstallReferrer(referrer);
        sInstance.sender.reportInstallReferrer(referrer);
    }

    /**
     * Chains two waits: first the deep link is confirmed, then the referrer. The stored install
     * info is then read and passed to the callback on the main thread.
     */
    public static void fetchInstallInfo(final ValueCallback<InstallInfo> valueCallback) {
        checkInitializedState();
        sInstance.runOnDeeplinkConfirmed(new Runnable() {
            @Override
            public void run() {
                sInstance.runOnInstallReferrerConfirmed(new Runnable() {
                    @Override
                    public void run() {
                        InstallInfo fetchedValue = sInstance.iplPrefStorage.getInstallInfo(sInstance.parameter);
                        valueCallback.onValueFetched(fetchedValue);
                    }
                });
            }
        });
    }

    public static void fetchInstallReferrer(final ValueCallback<InstallReferrer> valueCallback) {
        checkInitializedState();
        sInstance.runOnInstallReferrerConfirmed(new Runnable() {
            @Override
            public void run() {
                InstallReferrer installReferrer = sInstance.iplPrefStorage.getInstallReferrer();
                valueCallback.onValueFetched(installReferrer);
            }
        });
    }

    /**
     * Fast path: a stored referrer that is non-empty and lacks "utm_medium=organic" answers false
     * at once on the main thread, without waiting for the deep link. Example:
     * "utm_source=a&utm_medium=cpc" gives false immediately, while an empty referrer takes the
     * full fetchInstallInfo path.
     */
    public static void confirmIsOrganicUser(final ValueCallback<Boolean> valueCallback) {
        checkInitializedState();
        if (sInstance.iplPrefStorage.isInstallReferrerExists()) {
            String referrerString = getInstallReferrer().getReferrer();
            if (!TextUtils.isEmpty(referrerString) && !referrerString.contains(UTM_MEDIUM_ORGANIC)) {
                sInstance.mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        valueCallback.onValueFetched(false);
                    }
                });
                return;
            }
        }
        fetchInstallInfo(new ValueCallback<InstallInfo>() {
            @Override
            public void onValueFetched(InstallInfo installInfo) {
                valueCallback.onValueFetched(sInstance.isOrganic(installInfo));
            }
        });
    }

    /**
     * Reads whatever is stored now, without waiting for deep-link or referrer confirmation.
     */
    public static boolean isOrganicUser() {
        checkInitializedState();
        InstallInfo installInfo = sInstance.iplPrefStorage.getInstallInfo(sInstance.parameter);
        return sInstance.isOrganic(installInfo);
    }

    /**
     * Swallows any exception from the sender, including an uninitialized state, and logs it only
     * in debug mode.
     */
    private static void reportOrganicStatus() {
        try {
            checkInitializedState();
            sInstance.sender.reportOrganicStatus();
        } catch (Exception e) {
            if (Flag.DEBUG_LOG) {
                Log.e(TAG, "Not default sender", e);
            }
        }
    }

    public static void applicationStarted() {
        checkInitializedState();
        if (Flag.ENABLE_FACEBOOK) {
            FacebookSdk.sdkInitialize(sInstance.context);
        }
        if (Flag.DEBUG_LOG) {
            Log.i(TAG, "is first time " + sInstance.isFirstCalled());
        }
        // First call means the firstCalledTime key is absent; the key is written at once, so every
        // later launch takes the else branch.
        if (sInstance.isFirstCalled()) {
            sInstance.recordFirstCalledTime();
            String stage;
            // The stage reflects needReportInstallInfo before installInfoReportStarted() below
            // writes its flag.
            if (sInstance.needReportInstallInfo()) {
                stage = "first_need_report";
            } else {
                stage = "first_not_need_report";
            }
            sInstance.sender.reportStage(stage);

            if (!PackageUtils.isNewUser(sInstance.context)) {
                sInstance.sender.reportStage("not_new_user");
            } else {
                sInstance.sender.reportStage("new_user");
            }
        } else {
            String stage;
            if (sInstance.needReportInstallInfo()) {
                stage = "nf_need_report";
            } else {
                stage = "nf_no_need_report";
            }
            sInstance.sender.reportStage(stage);
        }
        // startAlarm() schedules only when no alarm is pending; tryReportPeriodStatus sends only
        // if two hours have passed.
        sInstance.startAlarm();
        tryReportPeriodStatus();
        if (sInstance.needReportInstallInfo()) {
            if (Flag.DEBUG_LOG) {
                Log.i(TAG, "start to fetch ");
            }
            // The flag is marked before fetching, so if the report never completes, a later launch
            // of a not-new user still gets true from needReportInstallInfo and retries.
            sInstance.installInfoReportStarted();
            fetchInstallInfo(new ValueCallback<InstallInfo>() {
                @Override
                public void onValueFetched(InstallInfo installInfo) {
                    sInstance.sender.reportStage("install_info_generated");
                    // reportInstallInfo checks the flags again on the worker thread before
                    // sending.
                    sInstance.reportInstallInfo(installInfo);
                }
            });
        } else {
            if (Flag.DEBUG_LOG) {
                Log.i(TAG, "no need to fetch ");
            }
        }
        if (sInstance.parameter.autoContextReport) {
            reportContextInformationInternal();
        }
    }

    public static InstallInfo getInstallInfo() {
        checkInitializedState();
        return sInstance.iplPrefStorage.getInstallInfo(sInstance.parameter);
    }

    public static InstallReferrer getInstallReferrer() {
        checkInitializedState();
        return sInstance.iplPrefStorage.getInstallReferrer();
    }

    public static String getDeepLinkContent() {
        checkInitializedState();
        return sInstance.iplPrefStorage.getDeeplinkContent();
    }

    public static void reportActive(ISender.ActiveLevel activeLevel) {
        checkInitializedState();
        sInstance.sender.reportActive(activeLevel);
    }

    /**
     * Sends the signature, alive, installer and organic status, then stores the time. Example:
     * last report at 10:00 means a call at 11:59 does nothing and a call at 12:01 sends. No
     * initialization check is made here.
     */
    public static void tryReportPeriodStatus() {
        long lastStatusReportTime = IPLPrefStorage.getInstance(sInstance.context).getLastStatusReportTime();
        if (System.currentTimeMillis() - lastStatusReportTime > TWO_HOUR_LONG_MILLIS) {
            sInstance.sender.reportSign(getSignDigest());
            sInstance.sender.reportAlive();
            sInstance.sender.reportInstaller(sInstance.context);
            reportOrganicStatus();
            IPLPrefStorage.getInstance(sInstance.context).setLastStatusReportTime();
        }
    }

    /**
     * Takes effect only if called after init(), since init() installs the default source on every
     * call.
     */
    public static void assignDeeplinkDataSource(DeferredAppLinkDataSource deeplinkDataSource) {
        sInstance.deeplinkDataSource = deeplinkDataSource;
    }

    @SuppressWarnings("WeakerAccess")
    public interface ValueCallback<T> {
        void onValueFetched(T fetchedValue);
    }

    private static void checkInitializedState() {
        if (sInstance == null || !sInstance.initialized) {
            throw new IllegalStateException(INIT_NOT_CALLED);
        }
    }

    /**
     * Registered on the stored context, which is the application context from InitParameter;
     * NetworkStateReceiver unregisters itself once connected.
     */
    private void startNetworkListener(NetworkStateReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * The work runs later on the single worker thread, in post order, and checks again there. The
     * first post marks the info as reported, so a second queued post finds needReportInstallInfo
     * false and sends nothing. The advertising id is looked up on that thread just before sending.
     */
    private synchronized void reportInstallInfo(final InstallInfo fetchedValue) {
        workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (needReportInstallInfo()) {
                    fetchedValue.setGoogleAdvertisingId(GoogleAdIdHelper.getAdId(context));
                    sender.reportInstallInfo(fetchedValue);
                    installInfoReported();
                }
            }
        });
    }

    /**
     * New user: report until reported. Not a new user: report only if a report was started earlier
     * and not finished. Example: an update over existing data with no started flag gives false.
     */
    private boolean needReportInstallInfo() {
        boolean needReport;
        if (PackageUtils.isNewUser(context)) {
            needReport = !isInstallInfoReported();
        } else {
            needReport = isInstallInfoReportStarted() && !isInstallInfoReported();
        }

        return needReport;
    }

    private void installInfoReportStarted() {
        // apply() writes to disk in the background, but a read right after sees the new value in
        // memory.
        sharedPreferences.edit().putBoolean(INSTALL_INFO_REPORT_STARTED, true).apply();
    }

    private boolean isInstallInfoReportStarted() {
        return sharedPreferences.getBoolean(INSTALL_INFO_REPORT_STARTED, false);
    }

    private void installInfoReported() {
        sharedPreferences.edit().putBoolean(INSTALL_INFO_REPORTED, true).apply();
    }

    private boolean isInstallInfoReported() {
        return sharedPreferences.getBoolean(INSTALL_INFO_REPORTED, false);
    }

    private boolean isOrganic(InstallInfo installInfo) {
        boolean organic = false;
        if (installInfo == null)
            organic = true;
        else {
            if (TextUtils.isEmpty(installInfo.getDeepLink())
                    && (TextUtils.isEmpty(installInfo.getReferrer()) || installInfo.getReferrer().contains(UTM_MEDIUM_ORGANIC))) {
                organic = true;
            }
        }

        return organic;
    }

    private void startAlarm() {
        Intent intent = new Intent(context, AlarmEventReceiver.class);
        intent.setAction(AlarmEventReceiver.ACTION_ALARM_RECEIVER);
        // FLAG_NO_CREATE returns null when no matching broadcast is pending. The same request code
        // 0, target and action as AlarmEventReceiver's rescheduling make them match, so the 67 s
        // alarm is set only when no alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // setExact can throw SecurityException when the app lacks exact-alarm permission; no
            // alarm is set then.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WAIT_REFERRER_TIME_SPEC, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WAIT_REFERRER_TIME_SPEC, pendingIntent);
                }
            } catch (SecurityException e) {
                if (DEBUG_LOG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Three cases. If a referrer is stored, it runs now. If more than 67 s have passed since
     * firstActiveTime, a placeholder from generateInstallReferrer(null) is stored first. Otherwise
     * it waits for the remainder. Example: firstActiveTime T and now T+20 000 waits 47 000 ms,
     * then forces the placeholder only if none arrived meanwhile.
     */
    private void runOnInstallReferrerConfirmed(final Runnable runnable) {
        if (iplPrefStorage.isInstallReferrerExists()) {
            mainThreadHandler.post(runnable);
        } else {
            if (System.currentTimeMillis() - parameter.firstActiveTime > WAIT_REFERRER_TIME_SPEC) {
                sInstance.sender.reportStage("force_referrer_confirm");
                iplPrefStorage.setInstallReferrer(iplPrefStorage.generateInstallReferrer(null));
                mainThreadHandler.post(runnable);
            } else {
                sInstance.sender.reportStage("wait_referrer");
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!iplPrefStorage.isInstallReferrerExists()) {
                            sInstance.sender.reportStage("force_referrer_confirm");
                            iplPrefStorage.setInstallReferrer(iplPrefStorage.generateInstallReferrer(null));
                        }
                        runnable.run();
                    }
                }, parameter.firstActiveTime + WAIT_REFERRER_TIME_SPEC - System.currentTimeMillis());
            }
        }
    }

    /**
     * Already confirmed runs it on the main thread; otherwise it joins the queue and a fetch is
     * started if none is running.
     */
    private void runOnDeeplinkConfirmed(Runnable runnable) {
        if (iplPrefStorage.isDeepLinkConfirmed()) {
            mainThreadHandler.post(runnable);
        } else {
            runOnConfirm(runnable);
        }
    }

    /**
     * Listeners are posted on the main thread at the next drain of the queue and then dropped.
     */
    public static void addDeepLinkListener(Runnable listener) {
        checkInitializedState();
        sInstance.deeplinkListener.add(listener);
    }

    private void runOnConfirm(Runnable runnable) {
        deeplinkListener.add(runnable);
        startDeeplinkRequest();
    }

    /**
     * synchronized with isRequsting makes the check-and-set atomic, so concurrent callers start
     * only one fetch.
     */
    private synchronized void startDeeplinkRequest() {
        if (!isRequsting) {
            isRequsting = true;
            tryFetchDeeplinkContent();
        }
    }

    private void tryFetchDeeplinkContent() {
        if (iplPrefStorage.isDeepLinkConfirmed()) {
            sInstance.sender.reportStage("had_deep_link");
            runAllDeeplinkListener();
        } else {
            // One attempt at most: the counter is raised after the first result, so the retry call
            // below finds 1 and falls to the else branch. Example: an empty first result gives
            // counter 1, then an empty deep link is stored and the waiters are released.
            if (iplPrefStorage.getDeeplinkRetried() < 1 && Flag.ENABLE_FACEBOOK) {
                if (Flag.ENABLE_FACEBOOK) {
                    runOnNetworkAvailable(new Runnable() {
                        @Override
                        public void run() {
                            // The stage name carries the attempt number at request time, e.g.
                            // "dp_request_0".
                            sInstance.sender.reportStage("dp_request_" + iplPrefStorage.getDeeplinkRetried());
                            deeplinkDataSource.fetchDeferredAppLinkData(context, getFacebookApplicationId(), new AppLinkData.CompletionHandler() {
                                @Override
                                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                                    sInstance.sender.reportStage("dp_fetched_" + iplPrefStorage.getDeeplinkRetried());
                                    // Raised before the result is checked, so the recursive call
                                    // below takes the force branch rather than requesting again.
                                    iplPrefStorage.increaseDeeplinkRetried();
                                    if (appLinkData == null || appLinkData.getTargetUri() == null || TextUtils.isEmpty(appLinkData.getTargetUri().toString())) {
                                        // try again
                                        tryFetchDeeplinkContent();
                                    } else {
                                        // Only a non-null, non-empty target URI is stored as
                                        // deep-link content.
                                        iplPrefStorage.setDeeplinkContent(appLinkData.getTargetUri().toString());
                                        runAllDeeplinkListener();
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // Stores an empty deep link and releases all waiters without any Facebook request,
                // when the attempt is used up or Facebook is disabled.
                iplPrefStorage.setDeeplinkContent("");
                sInstance.sender.reportStage("force_deep_link");
                runAllDeeplinkListener();
            }
        }
    }

    /**
     * Each listener is posted to the main looper in order and runs there later, not inside the
     * completion handler; the list is then emptied so none runs twice.
     */
    private void runAllDeeplinkListener() {
        for (Runnable runnable : deeplinkListener) {
            mainThreadHandler.post(runnable);
        }
        deeplinkListener.clear();
    }


    /**
     * If online, the runnable is posted now. Otherwise a receiver is registered that posts it once
     * on the first connectivity broadcast showing a connection.
     */
    private void runOnNetworkAvailable(Runnable runnable) {
        if (networkAvailable()) {
            mainThreadHandler.post(runnable);
        } else {
            NetworkStateReceiver receiver = new NetworkStateReceiver(runnable);
            startNetworkListener(receiver);
        }
    }

    private boolean networkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Connected requires an active network that reports isConnected and state CONNECTED; a
            // missing ConnectivityManager gives false.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
        }

        return false;
    }

    private void recordFirstCalledTime() {
        sharedPreferences.edit().putLong(FIRST_CALLED_TIME, System.currentTimeMillis()).apply();
    }

    private boolean isFirstCalled() {
        // True until recordFirstCalledTime() has written the key.
        return !sharedPreferences.contains(FIRST_CALLED_TIME);
    }

    private static String getSignDigest() {
        // The signature from InitParameter, sent as the sign report.
        return sInstance.parameter.signature;
    }

    /**
     * Reads "com.facebook.sdk.ApplicationId" from the app's manifest meta-data. A missing or empty
     * value, or a failed package lookup, throws IllegalStateException.
     */
    private static String getFacebookApplicationId() {
        checkInitializedState();
        try {
            ApplicationInfo ai = sInstance.context.getPackageManager().getApplicationInfo(sInstance.context.getApplicationContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String appId = bundle.getString("com.facebook.sdk.ApplicationId");
            if (appId != null && appId.length() > 0) {
                if (DEBUG_LOG) {
                    Log.d(TAG, "facebook id: " + appId);
                }
                return appId;
            } else {
                throw new IllegalStateException(FB_APP_ID_NOT_FOUND);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException(FB_APP_ID_NOT_FOUND);
        }
    }

    /**
     * init() parameters; isValid() requires context, a positive firstActiveTime and non-empty
     * signature, env and lc.
     */
    public static final class InitParameter {

        public Context context;
        /**
         * -1 fails isValid() until the caller sets a real epoch-millisecond time.
         */
        public long firstActiveTime = -1;
        public String signature;
        public boolean enableFacebookSDK;
        public boolean enableDebugLog;
        public String env;
        public String lc;
        public boolean autoContextReport;

        public InitParameter(Context context) {
            // Keeps the application context, so the long-lived singleton does not hold an
            // Activity.
            this.context = context.getApplicationContext();
        }

        /**
         * Never returns false: it either returns true or throws IllegalArgumentException naming
         * the first bad field.
         */
        public boolean isValid() {
            if (context == null) {
                throw new IllegalArgumentException("Context is null");
            }
            if (firstActiveTime <= 0) {
                throw new IllegalArgumentException("First active time <= 0");
            }
            if (signature == null || signature.length() <= 0) {
                throw new IllegalArgumentException("Illegal sign");
            }
            if (env == null || env.length() <= 0) {
                throw new IllegalArgumentException("Illegal env");
            }
            if (lc == null || lc.length() <= 0) {
                throw new IllegalArgumentException("Illegal lc");
            }

            return true;
        }

        /**
         * Every field is carried over; context goes through the constructor, which takes
         * getApplicationContext() again.
         */
        public InitParameter copy() {
            InitParameter parameter = new InitParameter(this.context);
            parameter.enableFacebookSDK = this.enableFacebookSDK;
            parameter.enableDebugLog = this.enableDebugLog;
            parameter.firstActiveTime = this.firstActiveTime;
            parameter.signature = this.signature;
            parameter.env = this.env;
            parameter.lc = this.lc;
            parameter.autoContextReport = this.autoContextReport;
            return parameter;
        }

    }

    /**
     * Fires first from startAlarm() and then reschedules itself, running the two-hour-limited
     * status report each time.
     */
    public static class AlarmEventReceiver extends BroadcastReceiver {

        public final static String ACTION_ALARM_RECEIVER = "com.alvarex.iplclient.lib.ACTION_ALARM_RECEIVER";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts with any other action.
            if (ACTION_ALARM_RECEIVER.equals(intent.getAction())) {
                // Reads sInstance directly, with no initialization check.
                IPLLib.tryReportPeriodStatus();
                Intent i = new Intent(context, AlarmEventReceiver.class);
                i.setAction(ACTION_ALARM_RECEIVER);
                // FLAG_UPDATE_CURRENT with the same request code and action as startAlarm() reuses
                // the same PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Each firing schedules the next one, 12 hours later.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public interface DeferredAppLinkDataSource {
        void fetchDeferredAppLinkData(Context context, String appId, AppLinkData.CompletionHandler completionHandler);
    }

    /**
     * Non-static so it can call networkAvailable() and use mainThreadHandler of the enclosing
     * instance.
     */
    class NetworkStateReceiver extends BroadcastReceiver {

        private final Runnable runOnNetworkAvailable;

        NetworkStateReceiver(Runnable runOnNetworkAvailable) {
            this.runOnNetworkAvailable = runOnNetworkAvailable;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Connectivity broadcasts can arrive while still offline; the receiver stays
                // registered until one shows a connection, then unregisters so the runnable is
                // posted only once.
                if (networkAvailable()) {
                    context.unregisterReceiver(this);
                    // run on the main thread utility
                    mainThreadHandler.post(runOnNetworkAvailable);
                }
            }
        }
    }


}

/*
 * Runs the library under Robolectric and checks what it reports by parsing the JSON lines that the
 * report SDK logs under its tag. setUp clears the singleton by reflection. Each test drives the
 * library with init, applicationStarted and the report calls, then runs the main looper. Where
 * work runs on other threads, awaitReport polls until a type or stage reaches its count. The tests
 * cover the stage order on first start, parameter checks, the handling of paid and organic
 * referrers, the limits on context reports, the forced empty deep link and the 12-hour alarm.
 */
package com.alvarex.iplclient.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alvarex.iplclient.delegate.ISender;
import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;
import com.baidu.mobula.reportsdk.MobulaCore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class IPLLibTest {

    private static final long SECOND = 1000;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // the library is a process-wide singleton; each test starts from a fresh process state
        Field instance = IPLLib.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a valid parameter set. firstActiveTime decides the user's age: the context test shows
     * that a time a day back makes reportContextInformation send nothing.
     */
    private IPLLib.InitParameter parameter(long firstActiveTime) {
        IPLLib.InitParameter parameter = new IPLLib.InitParameter(app);
        parameter.firstActiveTime = firstActiveTime;
        parameter.signature = "sig-digest";
        parameter.env = "test";
        parameter.lc = "en";
        return parameter;
    }

    /**
     * The reports the Mobula stand-in logged, oldest first.
     */
    private static List<JSONObject> reports() throws Exception {
        List<JSONObject> reports = new ArrayList<>();
        // Each log message is one JSON line. Every line must carry the expected stype, and only
        // its content object is kept.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MobulaCore.TAG)) {
            JSONObject line = new JSONObject(item.msg);
            assertEquals(MobulaCore.VALUE_STYPE_IPLUA, line.getString("stype"));
            reports.add(line.getJSONObject("content"));
        }
        return reports;
    }

    private static List<String> typesAndStages() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject report : reports()) {
            // Names a stage report by its stage and any other report by its type, so one list
            // holds both kinds: a stage report for wait_referrer gives "wait_referrer", and an
            // install_info report gives "install_info".
            names.add(report.getString("type").equals("stage") ? report.getString("stage") : report.getString("type"));
        }
        return names;
    }

    private static int count(String typeOrStage) throws Exception {
        int n = 0;
        for (String name : typesAndStages()) {
            n += name.equals(typeOrStage) ? 1 : 0;
        }
        return n;
    }

    /**
     * Runs the main looper and waits for the worker threads until the report has come.
     */
    private static void awaitReport(String typeOrStage, int times) throws Exception {
        // Polls for up to 20 s. Each pass idles the main looper so posted work runs, then sleeps
        // 20 ms so worker threads can progress. The final assert, labelled with the name, fails on
        // too few reports and also on too many.
        long end = System.currentTimeMillis() + 20 * SECOND;
        while (count(typeOrStage) < times && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(typeOrStage, times, count(typeOrStage));
    }

    @Test
    public void firstStartReportsStagesWaitsThenReportsInstallInfoOnce() throws Exception {
        IPLLib.init(parameter(System.currentTimeMillis()));
        IPLLib.applicationStarted();
        // Idling once runs only the work due now, so with no referrer given the flow stops at
        // wait_referrer.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("wait_referrer", typesAndStages().get(typesAndStages().size() - 1));
        // Advances the looper clock by 68 s, which runs the delayed tasks in that window. The
        // forced steps checked below come from them, and the install info is built with an empty
        // referrer and deep link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(68));
        awaitReport("install_info", 1);

        List<String> names = typesAndStages();
        // The first two reports are the first-start stages. The next four are the same period
        // report that the alarm test sees.
        assertEquals(names.subList(0, 2).toString(), "[first_need_report, new_user]");
        assertEquals(names.subList(2, 6).toString(), "[sign, alive, installer, organic]");
        // Both forced steps must come before the install info is generated.
        assertTrue(names.indexOf("force_deep_link") < names.indexOf("install_info_generated"));
        assertTrue(names.indexOf("force_referrer_confirm") < names.indexOf("install_info_generated"));
        JSONObject info = reports().get(names.indexOf("install_info"));
        assertEquals("", info.getString("referrer"));
        assertEquals("", info.getString("deep_link"));
        assertEquals("test", info.getString("env"));
        assertEquals("en", info.getString("lc"));
        // A single alive report and a single scheduled alarm.
        assertEquals(1, count("alive"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A second start in the same process finds nothing new to report: no further alive report
        // and no extra alarm.
        IPLLib.applicationStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nf_no_need_report", typesAndStages().get(typesAndStages().size() - 1));
        assertEquals(1, count("alive"));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void badParametersAndCallsBeforeInitThrow() {
        // Any call before init throws IllegalStateException.
        try {
            IPLLib.reportEvent("c", "d");
            fail();
        } catch (IllegalStateException expected) {
        }
        // Each bad parameter is tried on its own, so the message names the check that failed.
        IPLLib.InitParameter noEnv = parameter(1000);
        noEnv.env = "";
        try {
            IPLLib.init(noEnv);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Illegal env", expected.getMessage());
        }
        try {
            // A first active time of 0 is rejected, because it must be positive.
            IPLLib.init(parameter(0));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("First active time <= 0", expected.getMessage());
        }
        IPLLib.InitParameter noContext = parameter(1000);
        noContext.context = null;
        try {
            IPLLib.init(noContext);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Context is null", expected.getMessage());
        }
        try {
            // Every init above failed, so the library is still not initialised here.
            IPLLib.getInstallInfo();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void paidReferrerIsStoredAndAnswersNotOrganicAtOnce() throws Exception {
        IPLLib.init(parameter(System.currentTimeMillis()));
        // A paid referrer (utm_medium=cpc) gives a referrer_confirm report, then a referrer
        // report. Both are logged before the looper runs.
        IPLLib.requestSendInstallRefer(new InstallReferrer("utm_source=ads&utm_medium=cpc"));

        assertEquals("[referrer_confirm, referrer]", typesAndStages().toString());
        assertEquals("utm_source=ads&utm_medium=cpc", reports().get(1).getString("referrer"));
        assertEquals("utm_source=ads&utm_medium=cpc", IPLLib.getInstallReferrer().getReferrer());
        final AtomicReference<Boolean> organic = new AtomicReference<>();
        // The stored paid referrer answers false without waiting for anything further.
        IPLLib.confirmIsOrganicUser(new IPLLib.ValueCallback<Boolean>() {
            @Override
            public void onValueFetched(Boolean fetchedValue) {
                organic.set(fetchedValue);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, organic.get());
        assertFalse(IPLLib.isOrganicUser());

        // A later organic referrer replaces the stored one, and isOrganicUser follows it.
        IPLLib.requestSendInstallRefer(new InstallReferrer("utm_source=google-play&utm_medium=organic"));
        assertTrue(IPLLib.isOrganicUser());
    }

    @Test
    public void eventsJsonAndActiveReachTheReportSdk() throws Exception {
        IPLLib.init(parameter(System.currentTimeMillis()));
        // Each call logs one report right away, in call order, so indexes 0 to 2 match the three
        // calls.
        IPLLib.reportEvent("level", "finished 3");
        IPLLib.reportJson(new JSONObject().put("coins", 12));
        IPLLib.reportActive(ISender.ActiveLevel.HIGH);

        List<JSONObject> reports = reports();
        assertEquals("finished 3", reports.get(0).getString("detail"));
        assertEquals("level", reports.get(0).getString("category"));
        assertEquals(12, reports.get(1).getJSONObject("content").getInt("coins"));
        // The active report carries the level as its enum name, plus the env given to init.
        assertEquals("HIGH", reports.get(2).getString("level"));
        assertEquals("test", reports.get(2).getString("env"));
    }

    @Test
    public void contextReportsAreLimitedToTwoADayAndTheFirstDay() throws Exception {
        // DateUtils.isToday reads Robolectric's clock, which starts near 1970: bring it to today
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        IPLLib.init(parameter(System.currentTimeMillis()));
        // Three calls on the first day give two json reports. The sleep after awaitReport gives a
        // third report time to appear before the count is checked again.
        IPLLib.reportContextInformation();
        IPLLib.reportContextInformation();
        IPLLib.reportContextInformation();
        awaitReport("json", 2);
        Thread.sleep(300);
        assertEquals(2, count("json"));
        JSONObject context = reports().get(0).getJSONObject("content").getJSONObject("context");
        // Manual calls are tagged user_action, and the report also carries network, plug and
        // free-memory state.
        assertEquals("user_action", context.getString("trigger_by"));
        assertEquals("mobile", context.getString("net_type"));
        assertEquals("unplugged", context.getString("plug_state"));
        assertTrue(context.has("memory_free"));

        // Resets the singleton and the log, so the earlier json reports no longer count.
        setUp();
        ShadowLog.clear();
        // A first active time a day back is past the first day, so no context report is sent.
        IPLLib.init(parameter(System.currentTimeMillis() - 24 * 3600 * SECOND));
        IPLLib.reportContextInformation();
        Thread.sleep(300);
        assertEquals(0, count("json"));

        IPLLib.InitParameter auto = parameter(System.currentTimeMillis());
        auto.autoContextReport = true;
        // init runs again without a reset. With autoContextReport on, a manual context call
        // throws.
        IPLLib.init(auto);
        try {
            IPLLib.reportContextInformation();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void facebookWithoutNetworkEndsInTheForcedEmptyLink() throws Exception {
        // Puts an SDK application id into the app's manifest meta-data and enables the SDK in the
        // parameters, so the deep-link fetch runs.
        Bundle metaData = new Bundle();
        metaData.putString("com.facebook.sdk.ApplicationId", "1234567890");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Makes the advertising-id service unbindable, so the library cannot get that id here.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        IPLLib.InitParameter parameter = parameter(System.currentTimeMillis() - 100 * SECOND);
        parameter.enableFacebookSDK = true;
        IPLLib.init(parameter);
        final AtomicReference<InstallInfo> fetched = new AtomicReference<>();
        IPLLib.fetchInstallInfo(new IPLLib.ValueCallback<InstallInfo>() {
            @Override
            public void onValueFetched(InstallInfo fetchedValue) {
                fetched.set(fetchedValue);
            }
        });
        IPLLib.applicationStarted();

        awaitReport("install_info", 1);
        List<String> names = typesAndStages();
        // The deep-link request comes before its result, and the forced empty deep link follows
        // both.
        assertTrue(names.toString(), names.indexOf("dp_request_0") < names.indexOf("dp_fetched_0"));
        assertTrue(names.indexOf("dp_fetched_0") < names.indexOf("force_deep_link"));
        assertEquals("", IPLLib.getDeepLinkContent());
        // The callback registered before start gets install info whose deep link is empty, the
        // same as getDeepLinkContent.
        assertNotNull(fetched.get());
        assertEquals("", fetched.get().getDeepLink());
    }

    @Test
    public void alarmBroadcastRunsThePeriodReportAndSetsTheNextIn12Hours() throws Exception {
        IPLLib.init(parameter(System.currentTimeMillis()));
        long before = System.currentTimeMillis();
        // Sends the alarm receiver's explicit intent directly, as the alarm would when it fires.
        app.sendBroadcast(new Intent(app, IPLLib.AlarmEventReceiver.class)
                .setAction(IPLLib.AlarmEventReceiver.ACTION_ALARM_RECEIVER));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the four period reports appear, with no first-start stages, because
        // applicationStarted is never called. The first of them carries the signature given in the
        // parameters.
        assertEquals("[sign, alive, installer, organic]", typesAndStages().toString());
        assertEquals("sig-digest", reports().get(0).getString("sign"));
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The next alarm is measured from just before the broadcast. It must fall at 12 h, with 5
        // s of slack for the test's own run time.
        long delay = next.getTriggerAtMs() - before;
        assertTrue(delay >= 12 * 3600 * SECOND && delay < 12 * 3600 * SECOND + 5 * SECOND);
    }
}

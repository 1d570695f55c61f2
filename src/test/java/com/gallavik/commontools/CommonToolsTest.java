/*
 * Robolectric tests for the reporting library, run against a local HTTPS report server that is
 * started once for the whole class. The server's record of requests grows across tests, so each
 * test takes its size before acting and checks only the entries after that index. Reports that are
 * sent in the background are awaited by polling. Before each test, ServerConfigAlarm's static
 * receiver is cleared, the server's answer is reset to {"ret":200}, and CommonTools is initialised
 * on the fresh application.
 */
package com.gallavik.commontools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.gallavik.commontools.standin.ReportServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommonToolsTest {

    private static final String SERVICE = "https://service.example";

    /**
     * One server is shared by every test. flowReportsAreGetsAndFollowRet stops it and puts a new
     * one here, so later tests use the replacement.
     */
    private static ReportServer server;

    private Application context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = startStandIn();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ReportServer startStandIn() throws Exception {
        // The key store path comes from the "standin.keystore" system property. Port 443 lets
        // https URLs that give no port reach the server.
        return ReportServer.start(System.getProperty("standin.keystore"), "changeit".toCharArray(), 443);
    }

    @Before
    public void start() throws Exception {
        // the alarm's receiver is kept in a static field; each test's application needs its own
        Field receiver = ServerConfigAlarm.class.getDeclaredField("mReceiver");
        // The field is private and static, so it needs setAccessible, and the null target in
        // set(null, null) addresses the static field.
        receiver.setAccessible(true);
        receiver.set(null, null);
        // Some tests change the answer to {"ret":500} or to JSON without "ret", so it is restored
        // before every test.
        server.setAnswer("{\"ret\":200}");
        context = RuntimeEnvironment.getApplication();
        CommonTools.init(context);
    }

    /**
     * Polls every 20 ms for up to 10 s until at least count requests have arrived. On timeout it
     * returns the shorter snapshot, so the caller's size check or get fails instead of hanging.
     */
    private static List<ReportServer.Received> awaitReceived(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (server.received().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return server.received();
    }

    @Test
    public void hostInfoCarriesPackageDeviceAndAStableToken() {
        Map<String, String> info = HostAppInfo.getHostAppInfo();
        assertEquals(context.getPackageName(), info.get("packageName"));
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.get("osVersion"));
        String token = info.get("token");
        assertFalse(token.isEmpty());
        assertEquals(token, SharedPrefs.getUserToken());

        // Initialising a second time must keep the token that the first init stored.
        CommonTools.init(context);
        assertEquals(token, HostAppInfo.getUserToken());
    }

    @Test
    public void clickAllowIsPostedAsJsonWithHostFields() throws Exception {
        int before = server.received().size();
        // The test expects only the third call to reach the server: a null map and an empty map
        // post nothing, so exactly before + 1 requests arrive.
        EventReports.reportClickAllow(null);
        EventReports.reportClickAllow(new HashMap<String, String>());
        EventReports.reportClickAllow(Collections.singletonMap("placement", "p1"));

        List<ReportServer.Received> received = awaitReceived(before + 1);
        assertEquals(before + 1, received.size());
        ReportServer.Received report = received.get(before);
        assertEquals("POST", report.method);
        assertEquals("/Ads/report", report.path);
        // The report goes out as JSON inside the "report" form field; host fields such as
        // packageName sit beside type, verc and content.
        JSONObject json = new JSONObject(report.fields.get("report"));
        assertEquals("ctr", json.getString("type"));
        assertEquals(1, json.getInt("verc"));
        assertEquals("p1", json.getJSONObject("content").getString("placement"));
        assertEquals(context.getPackageName(), json.getString("packageName"));
    }

    @Test
    public void adRequestEventsGoToTheDailyReport() throws Exception {
        int before = server.received().size();
        // A null JSONObject posts nothing, so the request at index before is the one for sid 7.
        EventReports.reportAdRequestEvent(null);
        EventReports.reportAdRequestEvent(new JSONObject().put("sid", 7));

        ReportServer.Received report = awaitReceived(before + 1).get(before);
        assertEquals("/Ads/dailyReport", report.path);
        JSONObject json = new JSONObject(report.fields.get("report"));
        assertEquals("rqt", json.getString("type"));
        assertEquals(7, json.getJSONObject("content").getInt("sid"));
    }

    @Test
    public void throwableIsSentAsItsStackTraceText() throws Exception {
        int before = server.received().size();
        EventReports.reportThrowable(new IllegalStateException("boom"));

        JSONObject json = new JSONObject(awaitReceived(before + 1).get(before).fields.get("report"));
        assertEquals("ecp", json.getString("type"));
        // The content is the stack trace text, whose first line is the exception's toString().
        assertTrue(json.getString("content").startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void aFailingRetGetsThreeTriesInAll() throws Exception {
        // The server still answers HTTP 200, but ret 500 makes every send count as a failure.
        server.setAnswer("{\"ret\":500}");
        int before = server.received().size();
        EventReports.reportAdViewableReason(Collections.singletonMap("reason", "hidden"));

        // Three requests mean one send plus two retries. The 500 ms pause then confirms that no
        // fourth request follows.
        awaitReceived(before + 3);
        Thread.sleep(500);
        assertEquals(before + 3, server.received().size());
    }

    @Test
    public void flowReportsAreGetsAndFollowRet() throws Exception {
        ReportService service = new ReportService();
        int before = server.received().size();

        // These flow calls are synchronous, so the request is already recorded when the call
        // returns and can be read without polling.
        assertTrue(service.reportImpression("com.game", 12, "banner").isSuccess());
        ReportServer.Received imp = server.received().get(before);
        assertEquals("GET", imp.method);
        assertEquals("/Flows/reportImp", imp.path);
        assertEquals("com.game", imp.fields.get("pkg"));
        assertEquals("12", imp.fields.get("vc"));
        assertEquals("banner", imp.fields.get("placement"));

        // A null package gives a result that is not a success.
        assertFalse(service.reportClick(null, 12, "banner").isSuccess());

        server.setAnswer("{\"status\":\"ok\"}");
        // A reply with no "ret" field gives a null result rather than a failed one.
        assertNull(service.reportClick("com.game", 12, "banner"));

        // With the server down the call returns null. The finally block restarts the server so
        // that later tests still have one.
        server.stop();
        try {
            assertNull(service.reportImpression("com.game", 12, "banner"));
        } finally {
            server = startStandIn();
        }
    }

    @Test
    public void configAlarmFetchesEachRegisteredHandlerOnce() throws Exception {
        // Only ok's URL names a served path with all of pkg, vc and placement, so only it gets
        // {"ret":200}. /Config/none has no handler on the server, and gone is unregistered before
        // the alarm fires.
        Handler ok = new Handler(SERVICE + "/Flows/reportImp?pkg=a&vc=1&placement=cfg");
        Handler missing = new Handler(SERVICE + "/Config/none");
        Handler gone = new Handler(SERVICE + "/Flows/reportClick?pkg=a&vc=1&placement=cfg");
        ServerConfigAlarm.registDatasHandler(gone);
        ServerConfigAlarm.unregistDatasHandler(gone);
        ServerConfigAlarm.registDatasHandler(missing);
        ServerConfigAlarm.registDatasHandler(ok);
        // ok is registered twice, yet the test expects a single fetch, so a repeated registration
        // must not add a second entry.
        ServerConfigAlarm.registDatasHandler(ok);
        try {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertNotNull(alarm);
            // The alarm repeats every eight hours.
            assertEquals(AlarmManager.INTERVAL_HOUR * 8, alarm.getIntervalMs());
            // Sending the PendingIntent only queues the broadcast; idling the main looper delivers
            // it to the receiver.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();

            long end = System.currentTimeMillis() + 10000;
            while (ok.bodies.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The extra 300 ms gives a second delivery to ok time to show up before the count is
            // checked.
            Thread.sleep(300);
            assertEquals(1, ok.bodies.size());
            assertEquals(200, new JSONObject(ok.bodies.get(0)).getInt("ret"));
            assertTrue(missing.bodies.isEmpty());
            assertTrue(gone.bodies.isEmpty());
        } finally {
            // The handler registry is static, so the handlers are removed even if an assertion
            // fails, keeping later tests unaffected.
            ServerConfigAlarm.unregistDatasHandler(ok);
            ServerConfigAlarm.unregistDatasHandler(missing);
        }
    }

    @Test
    public void reflectionCallsAndReadsAsDocumented() {
        // With plain arguments, parameter types come from the argument classes, so "12" selects
        // valueOf(String).
        assertEquals(Integer.valueOf(12), Reflection.of(Integer.class).callStaticMethod("valueOf", Integer.class, "12"));
        // a primitive parameter is not found from the boxed argument
        assertNull(Reflection.of(Integer.class).callStaticMethod("toHexString", String.class, 255));
        // An unknown class name gives null instead of throwing, with or without type and argument
        // arrays.
        assertNull(Reflection.of("no.such.Klass").callStaticMethod("x", String.class));
        assertNull(Reflection.of("no.such.Klass").callStaticMethod("x", String.class, null, null));
        // Giving int.class explicitly finds toHexString(int), and 255 comes back as "ff".
        assertEquals("ff", Reflection.of(Integer.class).callStaticMethod("toHexString", String.class,
                new Class[] {int.class}, new Object[] {255}));
        try {
            // One parameter type against zero arguments must be refused with
            // IllegalArgumentException.
            Reflection.of(Integer.class).callStaticMethod("toHexString", String.class, new Class[] {int.class},
                    new Object[0]);
            throw new AssertionError("mismatched arrays were taken");
        } catch (IllegalArgumentException expected) {
        }

        Handler handler = new Handler("u");
        assertEquals("u", Reflection.of(handler).getFieldValue("url"));
        // The field exists but holds a String, so asking for an Integer gives null.
        assertNull(Reflection.of(handler).getFieldValue("url", Integer.class));
        assertNull(Reflection.of(handler).getFieldValue("none"));
        assertNull(Reflection.of("no.such.Klass").getFieldValue("url"));
    }

    /**
     * Records every body delivered to it. The list is synchronized because bodies may be added on
     * another thread while the test thread reads them.
     */
    private static class Handler implements ServerConfigAlarm.DatasHandler {

        private final String url;

        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());

        Handler(String url) {
            this.url = url;
        }

        @Override
        public String geteUrl() {
            return url;
        }

        @Override
        public void onDataArriveAsync(String datasStr) {
            bodies.add(datasStr);
        }
    }
}

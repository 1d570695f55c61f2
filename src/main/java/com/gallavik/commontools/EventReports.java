/*
 * Builds analytics events and sends them on a background thread. Each entry point turns a map or
 * JSON object into content, and performReport wraps it in an envelope of host app and device
 * fields plus "type", "verc" and "content". A ReportRunnable then posts the envelope through the
 * shared ReportService, retrying up to three times. HostAppInfo.initialize must have run first,
 * because performReport calls getHostAppInfo, which throws IllegalStateException otherwise. The
 * four JSON-taking ad events go to the daily endpoint; every other event goes to the plain report
 * endpoint.
 */
package com.gallavik.commontools;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventReports {

    private static final String TAG = EventReports.class.getSimpleName();

    /**
     * A null or empty map returns before any envelope is built, so no request is made; each map
     * value becomes a string field of the content object.
     */
    public static void reportOriginRequestMap(Map<String, String> map) {
        if (map == null || map.size() == 0) {
            return;
        }
        JSONObject object = new JSONObject(map);
        performReport("prm", object);
    }

    /**
     * Passing true routes this event through dailyReport; null content is dropped without a
     * request.
     */
    public static void reportAdResponseSuccessEvent(JSONObject content) {
        if (content != null) {
            performReport("ars", content, true);
        }
    }

    public static void reportAdResponseExceptionEvent(JSONObject content) {
        if (content != null) {
            performReport("are", content, true);
        }
    }

    public static void reportAdResponseEvent(JSONObject content) {
        if (content != null) {
            performReport("rps", content, true);
        }
    }

    public static void reportAdRequestEvent(JSONObject content) {
        if (content != null) {
            performReport("rqt", content, true);
        }
    }

    public static void reportClickAllow(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        JSONObject contentObj = new JSONObject(map);
        performReport("ctr", contentObj);
    }

    public static void reportAdViewableReason(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        JSONObject contentObj = new JSONObject(map);
        performReport("avr", contentObj);
    }

    /**
     * Shorthand for the non-daily endpoint, used by the map-based events and by reportThrowable.
     */
    public static void performReport(String type, Object content) {
        performReport(type, content, false);
    }

    /**
     * Host info is collected on the caller's thread, which also refreshes network and free-memory
     * fields. The three envelope keys are written after the host fields, so they take precedence
     * on any same-named key. Content may be a JSONObject or a plain String.
     */
    public static void performReport(String type, Object content, boolean requiredDailyReport) {
        Map<String, Object> map = new HashMap<>();
        map.putAll(HostAppInfo.getHostAppInfo());
        map.put("type", type);
        map.put("verc", 1);
        map.put("content", content);
        // AsyncTask.execute uses the default serial executor, so reports are sent one at a time in
        // the order they were submitted.
        AsyncTask.execute(new ReportRunnable(map, requiredDailyReport));
    }

    /**
     * A single service instance is shared by every queued report.
     */
    private static ReportService reportService = new ReportService();

    private static class ReportRunnable implements Runnable {

        private Map<String, Object> map;

        private boolean requiredDailyReport;

        ReportRunnable(Map<String, Object> map, boolean requiredDailyReport) {
            this.map = map;
            this.requiredDailyReport = requiredDailyReport;
        }

        @Override
        public void run() {
            if (map == null || map.isEmpty())
                return;
            // A JSONObject content stays nested as an object in the output, while String content
            // such as a stack trace becomes a string value.
            JSONObject contentObj = new JSONObject(map);
            String report = contentObj.toString();
            // Up to three attempts with no delay between them. A null response (request or parse
            // failure) or a ret outside 200..299 triggers the next try; for example ret 500, 500,
            // 201 succeeds on the third. After three failures the report is dropped silently.
            for (int i = 0; i < 3; i++) {
                ResponseBody<ResponseData> response;
                if (requiredDailyReport) {
                    response = reportService.dailyReport(report);
                } else {
                    response = reportService.report(report);
                }
                if (response == null || !response.isSuccess())
                    continue;
                return;
            }
        }
    }

    /**
     * Sends the full stack trace text as the content of a non-daily report.
     */
    public static void reportThrowable(Throwable t) {
        String crashLog = Log.getStackTraceString(t);
        performReport("ecp", crashLog);
    }
}

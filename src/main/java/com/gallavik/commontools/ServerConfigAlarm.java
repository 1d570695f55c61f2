/*
 * Periodically fetches configuration for registered handlers. start registers a receiver once and
 * sets a repeating wake-up alarm that first fires about one second later and then every 8 hours.
 * Each firing starts a thread that GETs every handler's URL in registration order and passes each
 * HTTP 200 body to its handler. The handler list is guarded by its own lock, which is held for the
 * whole fetch round, so register and unregister block while requests run.
 */
package com.gallavik.commontools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.gallavik.commontools.net.GetRequest;
import com.gallavik.commontools.net.RequestClient;
import com.gallavik.commontools.net.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * 实现定时网络交互的开启.<br>
 * 在启动的时候，接着每隔 8 小时向服务器更新一次配置信息
 */
public class ServerConfigAlarm {

    private static BroadcastReceiver mReceiver;

    private static final String ALARM_ACTION = "com.ads.config.sync.AlarmBroadcastReceiver";

    /**
     * Acts only on the first call per process, while mReceiver is still null. Request code 1000
     * with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action, leaving one
     * alarm. The interval is 8 × 3,600,000 = 28,800,000 ms; on newer Android versions setRepeating
     * is inexact.
     */
    static void start(Context context) {
        if(mReceiver == null) {
            mReceiver = new AlarmBroadcastReceiver();
            IntentFilter filter = new IntentFilter(ALARM_ACTION);
            context.registerReceiver(mReceiver, filter);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ALARM_ACTION);
            PendingIntent pi = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,
                    AlarmManager.INTERVAL_HOUR  * 8, pi);
        }
    }

    private static class AlarmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (TextUtils.equals(intent.getAction(), ALARM_ACTION)) {
                new Thread() {
                    @Override
                    public void run() {
                        // The lock covers the network calls, so handlers registered during a round
                        // wait until it ends.
                        synchronized (sDatasHandlerList) {
                            for(DatasHandler handler : sDatasHandlerList) {
                                String url = handler.geteUrl();
                                if(!TextUtils.isEmpty(url)) {
                                    GetRequest request = new GetRequest(url, null);
                                    Response resp = new RequestClient().performRequest(request);
                                    // Null responses and any status other than 200 are skipped
                                    // without retry until the next alarm.
                                    if (resp != null && resp.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        handler.onDataArriveAsync(resp.getContentString());
                                    }
                                }
                            }
                        }
                    }
                }.start();
            }
        }
    }

    private static final ArrayList<DatasHandler> sDatasHandlerList = new ArrayList<>();

    public interface DatasHandler {

        /**
         * A null or empty URL makes the handler be skipped.
         */
        String geteUrl();

        /**
         * Invoked on the worker thread, not the main thread.
         */
        void onDataArriveAsync(String datasStr);
    }

    /**
     * Duplicates, judged by equals, are ignored, so a handler is fetched at most once per round.
     */
    public static void registDatasHandler(DatasHandler datasHandler) {

        if (datasHandler != null) {
            synchronized (sDatasHandlerList) {
                if(!sDatasHandlerList.contains(datasHandler)) {
                    sDatasHandlerList.add(datasHandler);
                }
            }
        }
    }

    public static void unregistDatasHandler(DatasHandler datasHandler) {

        if (datasHandler != null) {
            synchronized (sDatasHandlerList) {
                sDatasHandlerList.remove(datasHandler);
            }
        }
    }

}

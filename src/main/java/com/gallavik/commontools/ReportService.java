/*
 * Sends event logs and flow impressions and clicks to one server. Each method builds request
 * parameters and runs them through a single RequestClient. It then parses the body as JSON and
 * returns a ResponseBody carrying the integer "ret" and no data. A null response, a non-JSON body
 * or a missing or non-numeric "ret" yields null instead. report and dailyReport POST a whole event
 * envelope; reportImpression and reportClick GET with package, version and placement.
 */
package com.gallavik.commontools;

import com.gallavik.commontools.net.GetRequest;
import com.gallavik.commontools.net.PostRequest;
import com.gallavik.commontools.net.RequestClient;
import com.gallavik.commontools.net.RequestParams;
import com.gallavik.commontools.net.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送广告事件日志的服务。
 */
public class ReportService {

    /**
     * Base address prepended to every endpoint path.
     */
    private static final String BASE_URL = "https://service.example";

    /**
     * Shared by all four methods of this instance.
     */
    private RequestClient requestClient;

    public ReportService() {
        requestClient = new RequestClient();
    }

    /**
     * The entire JSON envelope travels as one "report" form field.
     */
    public ResponseBody<ResponseData> report(String content) {
        String url = BASE_URL + "/Ads/report";
        RequestParams params = new RequestParams();
        params.put("report", content);
        Response response = requestClient.performRequest(new PostRequest(url, params));
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response.getContentString());
                // Only "ret" decides the outcome; the HTTP status code is not checked here, and
                // getInt also accepts a numeric string such as "200".
                int ret = json.getInt("ret");
                return new ResponseBody<>(ret, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public ResponseBody<ResponseData> dailyReport(String content) {
        String url = BASE_URL + "/Ads/dailyReport";
        RequestParams params = new RequestParams();
        params.put("report", content);
        Response response = requestClient.performRequest(new PostRequest(url, params));
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response.getContentString());
                int ret = json.getInt("ret");
                return new ResponseBody<>(ret, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The version number is sent as the string parameter "vc".
     */
    public ResponseBody<ResponseData> reportImpression(String pkg, int verc, String placement) {
        String url = BASE_URL + "/Flows/reportImp";
        RequestParams params = new RequestParams();
        params.put("pkg", pkg);
        params.put("vc", String.valueOf(verc));
        params.put("placement", placement);
        Response response = requestClient.performRequest(new GetRequest(url, params));
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response.getContentString());
                int ret = json.getInt("ret");
                return new ResponseBody<>(ret, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public ResponseBody<ResponseData> reportClick(String pkg, int verc, String placement) {
        String url = BASE_URL + "/Flows/reportClick";
        RequestParams params = new RequestParams();
        params.put("pkg", pkg);
        params.put("vc", String.valueOf(verc));
        params.put("placement", placement);
        Response response = requestClient.performRequest(new GetRequest(url, params));
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response.getContentString());
                int ret = json.getInt("ret");
                return new ResponseBody<>(ret, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.rest.Request;

import org.json.JSONObject;

/**
 * Replacement for the NoHttp library (not served by any registry here), written from this
 * project's calls: builds requests whose answers are parsed as a String or a JSONObject, and
 * download queues. Requests really go over HTTP (HttpURLConnection).
 */
public class NoHttp {

    /**
     * Nothing to set up: requests here need no cache or cookie store.
     */
    public static void initialize(Context context) {
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<>(url, method, body -> body);
    }

    public static Request<JSONObject> createJsonObjectRequest(String url, RequestMethod method) {
        return new Request<>(url, method, JSONObject::new);
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }
}

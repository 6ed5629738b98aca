/*
 * get enqueues a request on one shared client, checks the status, and lets the callback parse the
 * body on OkHttp's thread, then posts onResponse or onError to the main looper. getJsonResponse
 * builds on it for OnResponseListener callers, and expects the reply to be a JSON object.
 */
package com.garlavia.mobiapp.classes.common.utils.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.garlavia.mobiapp.classes.common.interfaces.OnResponseListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's HTTP helper: runs requests with OkHttp and hands the results to the main thread.
 */
public class OkHttpUtils {

    /**
     * Shared by all requests, so they reuse one connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static <T> void get(String url, final OkHttpCallBack<T> callBack) {
        // The URL doubles as the tag, so the tag each callback receives is the request URL.
        client.newCall(new Request.Builder().url(url).tag(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                final Object tag = call.request().tag();
                mainHandler.post(() -> callBack.onError(e, tag));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final Object tag = call.request().tag();
                try {
                    if (!response.isSuccessful()) {
                        // The body is closed before failing since it will not be read, and the
                        // message is built from the code and reason, for example 404 Not Found.
                        response.close();
                        throw new IOException(response.code() + " " + response.message());
                    }
                    final T result = callBack.parseNetworkResponse(response, tag);
                    mainHandler.post(() -> callBack.onResponse(result, tag));
                } catch (IOException e) {
                    // Status and parse failures reuse the network-failure path, so all three kinds
                    // of failure reach onError on the main thread.
                    onFailure(call, e);
                }
            }
        });
    }

    /**
     * GETs url and hands the JSON object it returns to the listener. A failed request, an error
     * status or a reply that is not a JSON object goes to onErrorInExecutingTask.
     */
    public static void getJsonResponse(String url, final OnResponseListener listener) {
        get(url, new StringCallback() {
            @Override
            public void onResponse(String response, Object tag) {
                try {
                    listener.onTaskCompleted(new JSONObject(response));
                } catch (JSONException e) {
                    listener.onErrorInExecutingTask(e.getMessage(), true);
                }
            }

            @Override
            public void onError(Exception e, Object tag) {
                listener.onErrorInExecutingTask(e.getMessage(), true);
            }
        });
    }
}

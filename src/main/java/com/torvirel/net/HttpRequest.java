/*
 * Each call runs one GET on a shared cached thread pool, with 5-second connect and read timeouts,
 * and parses the body with fastjson into the requested class. Any exception, or a parse that
 * yields null, becomes onFailure; otherwise the parsed object goes to onResponse. Exactly one of
 * the two is called, always posted to the main looper.
 */
package com.torvirel.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A GET to the TV assistant on a worker thread; its JSON answer, or its failure, goes to the
 * callback on the main thread.
 */
final class HttpRequest {

    private static final String TAG = "HttpRequest";
    /**
     * Applied to connect and read separately, so a slow server can take about 5 s for each before
     * failing.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Threads are made as needed and reused, so parallel requests do not wait for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private HttpRequest() {
    }

    interface Callback<T> {
        void onResponse(T answer);

        void onFailure();
    }

    static <T> void get(final String url, final Class<T> type, final Callback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    // A bad URL, a timeout, an HTTP error status (getInputStream throws for those)
                    // or a JSON error all land in the catch and leave result null.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    try (InputStream in = connection.getInputStream()) {
                        result = JSON.parseObject(in, type);
                    } finally {
                        // Runs whether parsing succeeds or fails, so the connection is always
                        // closed.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Log.d(TAG, url + ": " + e);
                }
                final T answer = result;
                // The answer is copied into a final variable so the posted Runnable can read it on
                // the main thread.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer != null) {
                            callback.onResponse(answer);
                        } else {
                            callback.onFailure();
                        }
                    }
                });
            }
        });
    }
}

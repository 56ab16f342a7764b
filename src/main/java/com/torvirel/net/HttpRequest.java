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
import java.util.function.Consumer;

/**
 * A GET to the TV assistant on a worker thread; its JSON answer goes to ok on the main thread, and
 * any failure to fail.
 */
final class HttpRequest {

    private static final String TAG = "HttpRequest";
    private static final int TIMEOUT_MS = 5000;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private HttpRequest() {
    }

    static <T> void get(String url, Class<T> type, Consumer<T> ok, Runnable fail) {
        EXECUTOR.execute(() -> {
            T result = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                try (InputStream in = connection.getInputStream()) {
                    result = JSON.parseObject(in, type);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.d(TAG, url + ": " + e);
            }
            T answer = result;
            MAIN.post(() -> {
                if (answer != null) {
                    ok.accept(answer);
                } else {
                    fail.run();
                }
            });
        });
    }
}

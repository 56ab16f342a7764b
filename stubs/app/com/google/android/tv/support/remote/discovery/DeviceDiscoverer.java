/*
 * Stand-in for the Android TV remote library (com.google.android.tv.support.remote), which no
 * registry serves. Instead of the library's network discovery, it asks each address of the setting
 * tvremote.address (a Java system property: host:port, comma separated) for its name, and reports
 * those that answer. Listener calls come on the main thread.
 */
package com.google.android.tv.support.remote.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DeviceDiscoverer {

    public static final String ADDRESS_SETTING = "tvremote.address";
    private static final String TAG = "DeviceDiscoverer";
    private static final int TIMEOUT_MS = 3000;
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onDiscoveryStarted();

        void onDeviceFound(DeviceInfo deviceInfo);
    }

    public DeviceDiscoverer(Context context) {
    }

    public void startDiscovery(final Listener listener) {
        listener.onDiscoveryStarted();
        final String setting = System.getProperty(ADDRESS_SETTING, "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String address : setting.split(",")) {
                    ask(address, listener);
                }
            }
        }, "tv-discovery").start();
    }

    /**
     * Asks the TV at host:port for its name; one that answers is reported on the main thread.
     */
    private void ask(String address, final Listener listener) {
        int colon = address.lastIndexOf(':');
        if (colon < 0) {
            return;
        }
        String host = address.substring(0, colon).trim();
        int port = Integer.parseInt(address.substring(colon + 1).trim());
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            new PrintWriter(socket.getOutputStream(), true).println("NAME");
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (answer != null && answer.startsWith("NAME ")) {
                final DeviceInfo deviceInfo = new DeviceInfo(answer.substring(5), host, port);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeviceFound(deviceInfo);
                    }
                });
            }
        } catch (Exception e) {
            Log.d(TAG, address + ": " + e.getMessage());
        }
    }
}

/*
 * Runs one HTTP server on port 8890, started on first use, that answers GET /media by sending the
 * file named in the path query. It also builds URLs that point at that server from the phone's
 * Wi-Fi IPv4 address. getFileUrl starts the server when none is running and stopServer shuts it
 * down. Both are synchronized on the single instance, so a start and a stop cannot interleave, and
 * a getFileUrl after a stop starts a fresh server.
 */
package com.torvirel.server;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.obbetia.skypai.SkyPaiApplication;

import java.io.File;

/**
 * Serves local files to the TV: GET /media?path=<file path> on the phone's Wi-Fi address.
 */
public class WebServer {

    private static final String TAG = "WebServer";
    public static final int PORT = 8890;
    private static WebServer server;
    private AsyncHttpServer httpServer;

    public static synchronized WebServer getServer() {
        if (server == null) {
            server = new WebServer();
        }
        return server;
    }

    /**
     * The file's URL, with the path after "?path=" percent-encoded as UTF-8 (all but letters,
     * digits, "/" and -_.!~*'()), which the query's decoding undoes. Starts the server if it is
     * not running.
     */
    public synchronized String getFileUrl(String path) {
        if (httpServer == null) {
            httpServer = new AsyncHttpServer();
            httpServer.get("/media", new HttpServerRequestCallback() {
                @Override
                public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                    // The query value arrives already decoded; a path that names a directory or
                    // nothing at all gets an empty 404.
                    File file = new File(request.getQuery().getString("path"));
                    Log.d(TAG, "GET " + file);
                    if (file.isFile()) {
                        response.sendFile(file);
                    } else {
                        response.code(404);
                        response.end();
                    }
                }
            });
            httpServer.listen(AsyncServer.getDefault(), PORT);
        }
        WifiManager wifiManager = (WifiManager) SkyPaiApplication.mContext.getSystemService(Context.WIFI_SERVICE);
        // getIpAddress returns the IPv4 address packed in an int, and formatIpAddress turns it
        // into dotted form.
        String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        // For example, /sdcard/a b.jpg becomes path=/sdcard/a%20b.jpg, with the slashes left as
        // they are.
        return "http://" + ip + ":" + PORT + "/media?path=" + Uri.encode(path, "/");
    }

    public synchronized void stopServer() {
        if (httpServer != null) {
            // Cleared so that the next getFileUrl creates a new server and listens again.
            httpServer.stop();
            httpServer = null;
        }
    }
}

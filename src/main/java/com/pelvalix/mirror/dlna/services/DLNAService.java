/*
 * Serves files from external storage over HTTP on port 19999 while this service is alive, so other
 * devices can fetch local media by absolute path. onCreate starts the AsyncHttpServer through
 * initControlPoint, and onDestroy stops it. Each GET is URL-decoded and answered with the file,
 * with 404 when the path falls outside the storage root, or with 500 on an I/O error.
 */
package com.pelvalix.mirror.dlna.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.koushikdutta.async_obbetia.http.server.AsyncHttpServer;
import com.koushikdutta.async_obbetia.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async_obbetia.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async_obbetia.http.server.HttpServerRequestCallback;
import com.pelvalix.mirror.dlna.http.NanoHTTPDServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

public class DLNAService extends Service {
	private final String TAG = "DLNAService";

	private NanoHTTPDServer httpdServer = null;
	private AsyncHttpServer server = null;
	
	/**
	 * Read once, when the service object is constructed. It serves both as the route prefix and as
	 * the prefix for the containment check.
	 */
	final String localMediaRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder();
	}

	@Override
	public void onCreate() {
		Log.i("zhll", "--------------dlna service oncreate");
		initControlPoint();
	}
	
	public void initControlPoint() {
		startHttpServer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (httpdServer != null) {
			httpdServer.stop();
		}
		if (server != null) {
			server.stop();
		}
		super.onDestroy();
	}

	public class ServiceBinder extends Binder {
		public DLNAService getService() {
			return DLNAService.this;
		}
	}

	public static class MediaInfo {
		public int mediaDuration;
	}

	private void startHttpServer() {
		server = new AsyncHttpServer();
		// The route pattern is the storage root plus ".*", so only request paths that begin with
		// the root reach this callback.
		server.get(localMediaRootPath + ".*", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request,
					AsyncHttpServerResponse response) {
				if (request == null)
					return;
				String path = request.getPath();
				String realPath;
				try {
					// Turns escapes back into characters, for example "%20" into a space.
					// URLDecoder also turns "+" into a space.
					realPath = URLDecoder.decode(path, "UTF-8");
					Log.d(TAG, "onRequest path=" + realPath);
					// resolve ".." segments so only files below the media root are served
					File file = new File(realPath);
					String rootPath = new File(localMediaRootPath).getCanonicalPath();
					// Two checks must both pass: the decoded path as written must start with the
					// root, and the canonical path must start with the root's canonical form.
					if (realPath.startsWith(localMediaRootPath) && file.getCanonicalPath().startsWith(rootPath)) {
						response.sendFile(file);
					} else {
						response.code(404);
						response.end();
					}
				} catch (IOException e) {
					Log.d(TAG, "onRequest response.sendFile e="+e.getMessage());
					response.code(500);
					response.end();
				}
			}
		});
		server.listen(19999);
	}
	
}

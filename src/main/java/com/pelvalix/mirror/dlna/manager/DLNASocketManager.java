package com.pelvalix.mirror.dlna.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvalix.mirror.dlna.services.DefaultScreenCaptureService;
import com.torvirel.utils.ConnectionUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * The connection to the TV's mirror receiver: the device info first (writeUTF), then each encoded
 * frame as its length and its bytes. The TV answers a line PLAY once it plays.
 */
public class DLNASocketManager {

	private static final String TAG = "DLNASocketManager";
	private static DLNASocketManager instance;
	private Socket socket;
	private DataOutputStream out;

	public static synchronized DLNASocketManager getInstance() {
		if (instance == null) {
			instance = new DLNASocketManager();
		}
		return instance;
	}

	/**
	 * onPlay runs each time the TV says that it plays; onClosed once the connection ends.
	 */
	public synchronized void connect(String ip, String deviceInfo, final Runnable onPlay, final Runnable onClosed) throws IOException {
		close();
		final Socket connected = new Socket(ip, ConnectionUtils.MIRROR_SERVER_PORT);
		socket = connected;
		out = new DataOutputStream(new BufferedOutputStream(connected.getOutputStream()));
		out.writeUTF(deviceInfo == null ? "" : deviceInfo);
		out.flush();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(connected.getInputStream()))) {
					String line;
					while ((line = in.readLine()) != null) {
						if (line.equals("PLAY")) {
							onPlay.run();
						}
					}
				} catch (IOException e) {
					Log.d(TAG, "mirror connection: " + e.getMessage());
				}
				onClosed.run();
			}
		}, "mirror-reader").start();
	}

	public synchronized void sendFrame(byte[] frame, int length) throws IOException {
		out.writeInt(length);
		out.write(frame, 0, length);
		out.flush();
	}

	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.d(TAG, "close: " + e.getMessage());
			}
			socket = null;
		}
	}

	public void stopScreenCapture(Context context) {
		close();
		context.stopService(new Intent(context, DefaultScreenCaptureService.class));
	}
}

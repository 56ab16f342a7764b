/*
 * Starts as a foreground service, broadcasts STARTED and runs capture on its own thread, because
 * capture blocks until mirroring ends. capture builds the projection, encoder and virtual display
 * in order, then connects the socket and copies each encoded buffer to it while running holds.
 * running is cleared by the projection's onStop, by the socket's end, by onDestroy or by an
 * exception. Then stop() tears everything down exactly once and broadcasts STOP.
 */
package com.pelvalix.mirror.dlna.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.pelvalix.mirror.dlna.manager.DLNASocketManager;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;

import java.nio.ByteBuffer;

/**
 * Mirrors the screen: a VirtualDisplay of the MediaProjection feeds an H.264 encoder, whose frames
 * go to the TV through DLNASocketManager. Its state goes out as the broadcast
 * com.tv.screenmirror.BROADCAST with the extra Action: STARTED, ONPLAY, STOP.
 */
public class DefaultScreenCaptureService extends Service {

	private static final String TAG = "DefaultScreenCapture";
	public static final String BROADCAST = "com.tv.screenmirror.BROADCAST";
	private static final String CHANNEL_ID = "screen_capture";
	private static final int NOTIFICATION_ID = 99;

	private MediaProjection projection;
	private VirtualDisplay display;
	private MediaCodec encoder;
	/**
	 * Volatile because the main thread and the mirror-reader thread clear it while the capture
	 * thread's loop reads it.
	 */
	private volatile boolean running;
	/**
	 * Guarded by the synchronized stop(), so cleanup runs once per start even if stop() is reached
	 * twice.
	 */
	private boolean stopped;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, CHANNEL_ID).build();
		// Runs before getMediaProjection, because newer Android needs a media-projection
		// foreground service first. It also answers the startForegroundService call.
		startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
		running = true;
		// Reset on each start, so a service started again after a stop can clean up again.
		stopped = false;
		broadcast("STARTED");
		new Thread(new Runnable() {
			@Override
			public void run() {
				capture(intent);
			}
		}, "screen-capture").start();
		// Not restarted after being killed, since a restart would lack the projection extras that
		// capture needs.
		return START_NOT_STICKY;
	}

	private void capture(Intent intent) {
		try {
			MediaProjectionManager projectionManager = getSystemService(MediaProjectionManager.class);
			projection = projectionManager.getMediaProjection(
					intent.getIntExtra(DeviceControllerManager.EXTRA_RESULT_CODE, 0),
					intent.getParcelableExtra(DeviceControllerManager.EXTRA_DATA));
			// Any exception from here on skips to the catch, and stop() still runs.
			if (projection == null) {
				throw new IllegalStateException("no media projection");
			}
			projection.registerCallback(new MediaProjection.Callback() {
				@Override
				public void onStop() {
					// When the system or user ends the projection, the loop exits and stop()
					// follows.
					running = false;
				}
			}, new Handler(Looper.getMainLooper()));
			int resolution = intent.getIntExtra(DeviceControllerManager.EXTRA_RESOLUTION, 2);
			// Resolution 2 (also the default) gives 3840, 1 gives 1920 and any other value gives
			// 1280.
			int width = resolution == 2 ? 3840 : resolution == 1 ? 1920 : 1280;
			// Always 16:9: 3840 gives 2160, 1920 gives 1080, 1280 gives 720.
			int height = width * 9 / 16;
			// Quality above 2 counts as 2, and 0 or negative as a quarter. For example, a bitrate
			// of 8000000 at quality 1 gives 4000000.
			int quality = intent.getIntExtra(DeviceControllerManager.EXTRA_DISPLAY_QUALITY, 0);
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			// Picture quality 0, 1 and 2 take a quarter, a half and all of the bitrate.
			format.setInteger(MediaFormat.KEY_BIT_RATE,
					intent.getIntExtra(DeviceControllerManager.EXTRA_BITRATE, 0) / (quality >= 2 ? 1 : quality == 1 ? 2 : 4));
			format.setInteger(MediaFormat.KEY_FRAME_RATE, intent.getIntExtra(DeviceControllerManager.EXTRA_FRAMERATE, 30));
			// One key frame per second of video.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			// MediaCodec requires configure before createInputSurface, and both before start.
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// AUTO_MIRROR copies the default display onto the encoder's input surface, so screen
			// content goes straight into the codec.
			display = projection.createVirtualDisplay(TAG, width, height, getResources().getDisplayMetrics().densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, encoder.createInputSurface(), null, null);
			encoder.start();
			DLNASocketManager socket = DLNASocketManager.getInstance();
			// This connects only after the encoder runs, and it blocks. A failure throws into the
			// catch. When the TV ends the connection, running is cleared and the loop exits.
			socket.connect(intent.getStringExtra(DeviceControllerManager.EXTRA_CLIENT_IP),
					intent.getStringExtra(DeviceControllerManager.EXTRA_DEVICE_INFO),
					new Runnable() {
						@Override
						public void run() {
							broadcast("ONPLAY");
						}
					}, new Runnable() {
						@Override
						public void run() {
							running = false;
						}
					});
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Grows only when a frame is larger than every earlier one, and is reused otherwise.
			byte[] frame = new byte[0];
			while (running) {
				// A 10000 µs (10 ms) timeout lets the loop recheck running. Negative results such
				// as try-again or format-changed are skipped.
				int index = encoder.dequeueOutputBuffer(info, 10000);
				if (index >= 0) {
					ByteBuffer buffer = encoder.getOutputBuffer(index);
					if (frame.length < info.size) {
						frame = new byte[info.size];
					}
					// The bytes are copied out before release, because the codec reuses the buffer
					// once it is released.
					buffer.get(frame, 0, info.size);
					encoder.releaseOutputBuffer(index, false);
					// Codec configuration buffers come out of dequeueOutputBuffer too, so they are
					// sent the same way as frames.
					socket.sendFrame(frame, info.size);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "screen capture failed", e);
		}
		// Reached after a normal end and after an exception alike.
		stop();
	}

	private synchronized void stop() {
		running = false;
		if (stopped) {
			return;
		}
		stopped = true;
		// Closing the socket ends the mirror-reader thread, whose onClosed only clears running
		// again.
		DLNASocketManager.getInstance().close();
		if (display != null) {
			display.release();
		}
		if (encoder != null) {
			encoder.release();
		}
		if (projection != null) {
			// Stopping the projection fires its onStop, which also just clears running.
			projection.stop();
		}
		broadcast("STOP");
		stopSelf();
	}

	private void broadcast(String action) {
		Intent intent = new Intent(BROADCAST);
		// The package limits delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		intent.putExtra("Action", action);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Only ends the loop. The capture thread then runs stop(), which releases the rest.
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

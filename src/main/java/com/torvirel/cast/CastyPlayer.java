/*
 * Gives one play interface over two back ends. When setRemoteMediaClient has given it a Cast
 * client, calls go to that client and its callbacks are forwarded to the listeners. Otherwise
 * calls go to the DeviceControllerManager's connected DLNA renderer. For the renderer, play state
 * and mute are kept locally and changed only when a command succeeds. A self-rescheduling task on
 * the main looper reads the renderer's position about once a second. setProgressListener starts
 * that task and release stops it, clearing both listeners.
 */
package com.torvirel.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.interfaces.IPushResourceCallBack;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;

import org.jupnp.support.model.TransportState;

/**
 * Plays through the Cast session's RemoteMediaClient when there is one, else on the connected
 * DLNA renderer, whose position is read about once a second.
 */
public class CastyPlayer {

    private static final long PROGRESS_INTERVAL_MS = 1000;
    /**
     * The main looper runs the polling task, so polling and listener calls made from it stay on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RemoteMediaClient remoteMediaClient;
    /**
     * Not read from the renderer: starts at STOPPED and changes only through setDlnaPlayStatus,
     * including after successful DLNA commands.
     */
    private TransportState dlnaPlayStatus = TransportState.STOPPED;
    /**
     * Kept here as well as sent to Cast, so getQueueRepeatMode answers even with no client.
     */
    private int queueRepeatMode = MediaStatus.REPEAT_MODE_REPEAT_OFF;
    private ProgressListener progressListener;
    private OnMediaLoadedListener onMediaLoadedListener;

    public interface ProgressListener {
        void onProgressUpdated(long current, long duration);
    }

    public interface OnMediaLoadedListener {
        void onStatusUpdated();

        void onQueueStatusUpdated();

        void onMetadataUpdated(MediaMetadata info);
    }

    /**
     * Reposts itself every PROGRESS_INTERVAL_MS whatever happens, so once started it runs until
     * removeCallbacks; it asks for a position only when there is no Cast client, a progress
     * listener is set and a DLNA device is connected.
     */
    private final Runnable dlnaProgress = new Runnable() {
        @Override
        public void run() {
            if (remoteMediaClient == null && progressListener != null
                    && DeviceControllerManager.getInstance().getConnectDevice() != null) {
                DeviceControllerManager.getInstance().getPositionInfo(new DeviceControllerManager.IPositionCallback() {
                    @Override
                    public void received(long currentMs, long durationMs) {
                        // Checked again because release may have cleared the listener while the
                        // answer was pending.
                        if (progressListener != null) {
                            progressListener.onProgressUpdated(currentMs, durationMs);
                        }
                    }
                });
            }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private final RemoteMediaClient.Callback castCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            notifyStatus();
        }

        @Override
        public void onQueueStatusUpdated() {
            if (onMediaLoadedListener != null) {
                onMediaLoadedListener.onQueueStatusUpdated();
            }
        }

        @Override
        public void onMetadataUpdated() {
            // Metadata reaches the listener only when the client has media info.
            MediaInfo mediaInfo = remoteMediaClient == null ? null : remoteMediaClient.getMediaInfo();
            if (onMediaLoadedListener != null && mediaInfo != null) {
                onMediaLoadedListener.onMetadataUpdated(mediaInfo.getMetadata());
            }
        }
    };

    /**
     * The old client's callback is unregistered first so it no longer drives the listeners; the
     * new client reports progress about every PROGRESS_INTERVAL_MS.
     */
    void setRemoteMediaClient(RemoteMediaClient client) {
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(castCallback);
        }
        remoteMediaClient = client;
        if (client != null) {
            client.registerCallback(castCallback);
            client.addProgressListener(new RemoteMediaClient.ProgressListener() {
                @Override
                public void onProgressUpdated(long current, long duration) {
                    if (progressListener != null) {
                        progressListener.onProgressUpdated(current, duration);
                    }
                }
            }, PROGRESS_INTERVAL_MS);
        }
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    /**
     * Loads only through Cast; with no client this does nothing. The position is the start time in
     * milliseconds, and autoplay decides whether playback starts at once.
     */
    public void loadMediaAndPlay(MediaInfo mediaInfo, boolean autoplay, long position) {
        if (remoteMediaClient != null) {
            remoteMediaClient.load(new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo)
                    .setAutoplay(autoplay).setCurrentTime(position).build());
        }
    }

    /**
     * On DLNA the command is chosen from the local status: while PLAYING it pauses and, on
     * success, the status becomes PAUSED_PLAYBACK, so the next toggle plays. A failed command
     * leaves the status as it was.
     */
    public void togglePlayPause() {
        if (remoteMediaClient != null) {
            remoteMediaClient.togglePlayback();
        } else if (isPlaying()) {
            DeviceControllerManager.getInstance().pause(statusOnSuccess(TransportState.PAUSED_PLAYBACK));
        } else {
            DeviceControllerManager.getInstance().play(statusOnSuccess(TransportState.PLAYING));
        }
    }

    /**
     * On DLNA, stop is sent only when a device is connected; otherwise nothing happens.
     */
    public void stop() {
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
        } else if (DeviceControllerManager.getInstance().getConnectDevice() != null) {
            DeviceControllerManager.getInstance().stop(statusOnSuccess(TransportState.STOPPED));
        }
    }

    /**
     * Failures are ignored, so the local status changes only on success.
     */
    private IPushResourceCallBack.IPlayCallBack statusOnSuccess(TransportState state) {
        return new IPushResourceCallBack.IPlayCallBack() {
            @Override
            public void onPlaySuccess() {
                setDlnaPlayStatus(state);
            }

            @Override
            public void onPlayFailure(Exception e) {
            }
        };
    }

    public boolean isPlaying() {
        if (remoteMediaClient != null) {
            return remoteMediaClient.isPlaying();
        }
        return dlnaPlayStatus == TransportState.PLAYING;
    }

    /**
     * Cast reports mute only while it has a media status; DLNA reads the flag cached on the
     * connected DeviceInfo, and is false with no device.
     */
    public boolean isMute() {
        if (remoteMediaClient != null) {
            return remoteMediaClient.getMediaStatus() != null && remoteMediaClient.getMediaStatus().isMute();
        }
        DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
        return deviceInfo != null && deviceInfo.isMute();
    }

    /**
     * On Cast the call is made and the method returns at once; on DLNA the cached flag is updated
     * and listeners are told only after the renderer accepts the change.
     */
    public void setStreamMute(boolean mute) {
        if (remoteMediaClient != null) {
            remoteMediaClient.setStreamMute(mute);
            return;
        }
        DeviceControllerManager.getInstance().setMute(mute, new IPushResourceCallBack.IPlayCallBack() {
            @Override
            public void onPlaySuccess() {
                DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
                if (deviceInfo != null) {
                    deviceInfo.setMute(mute);
                }
                notifyStatus();
            }

            @Override
            public void onPlayFailure(Exception e) {
            }
        });
    }

    /**
     * The DLNA renderer's state as the app last set it; listeners hear of every change.
     */
    public void setDlnaPlayStatus(TransportState playStatus) {
        dlnaPlayStatus = playStatus;
        notifyStatus();
    }

    private void notifyStatus() {
        if (onMediaLoadedListener != null) {
            onMediaLoadedListener.onStatusUpdated();
        }
    }

    public int getQueueRepeatMode() {
        return queueRepeatMode;
    }

    /**
     * The mode is always stored, and sent to Cast only when a client exists, with no custom data.
     */
    public void setQueueRepeatMode(int repeatMode) {
        queueRepeatMode = repeatMode;
        if (remoteMediaClient != null) {
            remoteMediaClient.queueSetRepeatMode(repeatMode, null);
        }
    }

    /**
     * Removing before posting keeps a single polling chain even when this is called again; a null
     * listener still restarts polling, which then sends no position requests.
     */
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
        handler.removeCallbacks(dlnaProgress);
        handler.post(dlnaProgress);
    }

    public void setOnMediaLoadedListener(OnMediaLoadedListener listener) {
        onMediaLoadedListener = listener;
    }

    /**
     * Stops reading the DLNA position; called when the activity of the Casty is destroyed.
     */
    void release() {
        // Listeners are cleared along with the task, so answers still pending reach no one.
        progressListener = null;
        onMediaLoadedListener = null;
        handler.removeCallbacks(dlnaProgress);
    }
}

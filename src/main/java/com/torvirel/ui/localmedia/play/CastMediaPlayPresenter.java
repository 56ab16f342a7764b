/*
 * Drives the playback screen for a cast session: it keeps a playlist of local documents and a
 * current index, loads items onto the receiver through CastUtils, and sends volume, mute and seek
 * either to the Cast session or, when there is none, to the DLNA device controller. initCast must
 * run first. It fills the playlist, starts the connection and registers for connect events.
 * onConnected then takes the session and player, loads the current item and registers the progress
 * and media-loaded listeners. Progress callbacks detect the end of an item and advance or replay
 * it according to the application-wide castRepeatMode. Receiver volume changes come back through
 * VolListener, which syncs mute state and the seek bar.
 */
package com.torvirel.ui.localmedia.play;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.interfaces.IPushResourceCallBack;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.pelvalix.mirror.dlna.util.Utils;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiApplication;
import com.torvirel.bean.DeviceVolStatusMsg;
import com.torvirel.cast.Casty;
import com.torvirel.cast.CastyPlayer;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.net.ISetVolumeCallback;
import com.torvirel.net.SendVolumeEventManager;
import com.torvirel.remote.RemoteDeviceManager;
import com.torvirel.server.WebServer;
import com.torvirel.utils.CastUtils;
import com.torvirel.utils.ConnectionUtils;
import com.torvirel.utils.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportState;
import org.greenrobot.eventbus.EventBus;

public class CastMediaPlayPresenter implements ICastMediaPlayContract.Presenter, Casty.OnConnectChangeListener, CastyPlayer.ProgressListener, CastyPlayer.OnMediaLoadedListener {

    private final static String TAG = "CastMediaPlayPresenter";
    private Context mContext;
    private ICastMediaPlayContract.View view;
    private Casty casty;
    /**
     * Assigned only in onConnected, so methods that use it without a null check need onConnected
     * to have run first.
     */
    private CastyPlayer castyPlayer;
    /**
     * Playlist owned by this presenter; initCast appends to it and onDestory empties it.
     */
    private ArrayList<DocumentInfo> documentInfos = new ArrayList<>();
    /**
     * Position in documentInfos of the item most recently loaded; queuePrev, queueNext, oneLoop
     * and onConnected all load from it.
     */
    private int castIndex;
    /**
     * Set when the end of an item triggers an advance, so later progress ticks that still report
     * the end do not advance again.
     */
    private volatile boolean isChanging = false;
    /**
     * Position at which the last advance fired; a later, smaller position shows the next item has
     * started.
     */
    private long lastCurrent = 0;

    protected CastSession castSession;
    private final VolListener volListener = new VolListener();
    /**
     * Gates every button in performanceOnClick; set by initCast when a DLNA device is connected,
     * or when the queue status first updates.
     */
    private boolean isMediaQueueLoaded;
    private RemoteDeviceManager remoteDeviceManager;

    public CastMediaPlayPresenter(Context mContext, ICastMediaPlayContract.View view) {
        this.mContext = mContext;
        this.view = view;
        remoteDeviceManager = RemoteDeviceManager.getInstance();
    }

    @Override
    public void initCast(List<DocumentInfo> documentInfos, int index) {
        this.documentInfos.addAll(documentInfos);
        this.castIndex = index;
        view.setMediaLayout(index, documentInfos.size());
        CastUtils.connectCastDevice(mContext, remoteDeviceManager.getHost());
        // The context must be an Activity here or the cast throws.
        SkyPaiApplication.getInstance().initCasty((Activity) mContext);
        casty = SkyPaiApplication.getInstance().getCasty();
        casty.setOnConnectChangeListener(this);
        if (!CastUtils.getCastConnectStatus(mContext))
            Toast.makeText(mContext, R.string.connect_devic_first, Toast.LENGTH_LONG).show();
        // With a DLNA device already connected there is no Cast connect callback to wait for, so
        // onConnected runs directly and the controls are enabled at once.
        if(DeviceControllerManager.getInstance().getConnectDevice()!= null){
            Log.d(TAG, "initCast onConnected start ");
            onConnected();
            isMediaQueueLoaded = true;
        }
        // Resets end-of-item detection so a new screen starts clean.
        isChanging = false;
        lastCurrent = 0;
    }

    @Override
    public void setStreamMute() {
        Log.d(TAG, "setStreamMute ");
        castyPlayer.setStreamMute(!castyPlayer.isMute());
        try {
            if (castSession != null) {
                castSession.setMute(!castyPlayer.isMute());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStreamMute(boolean val) {
        if (castyPlayer != null) {
            castyPlayer.setStreamMute(val);
            try {
                if (castSession != null) {
                    castSession.setMute(val);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setVolume(double val) {
        try {
            if (castSession != null) {
                castSession.setVolume(val);
            } else {
                DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
                if (deviceInfo != null) {
                    int volume = (int)(val * 100);
                    String mManufacturer = deviceInfo.getManufacturer();
                    Log.d(TAG,"setVolume manufacturer="+mManufacturer);
                    // Devices from this manufacturer are reached over HTTP at the base URL with
                    // HTTP_SERVER_PORT swapped for HTTP_SERVER_PORT2; every other device goes
                    // through the DLNA controller.
                    if (mManufacturer != null && TextUtils.equals(mManufacturer,"Obbetia-Coocaa")) {
                        String deviceUrl = CastUtils.getBaseUrl();
                        if(deviceUrl.contains(ConnectionUtils.HTTP_SERVER_PORT+"")){
                            deviceUrl = deviceUrl.replace(ConnectionUtils.HTTP_SERVER_PORT+"",ConnectionUtils.HTTP_SERVER_PORT2+"");
                        }
                        SendVolumeEventManager mSendEventManager = new SendVolumeEventManager(SkyPaiApplication.mContext,deviceUrl);
                        mSendEventManager.setVolume(volume, new ISetVolumeCallback() {
                            @Override
                            public void OnSuccess() {
                                Log.d(TAG,"setVolume OnSuccess volume="+volume);
                                // Only a confirmed change updates the cached device volume and
                                // notifies subscribers through DeviceVolStatusMsg; a failure
                                // changes nothing.
                                deviceInfo.setVolume(volume);
                                EventBus.getDefault().post(new DeviceVolStatusMsg());
                            }

                            @Override
                            public void OnFail() {

                            }
                        });
                    } else {
                        DeviceControllerManager.getInstance().setVolume(volume, null);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPlayProgress(int progress) {
        if (castyPlayer != null) {
            if (castyPlayer.getRemoteMediaClient() != null && castyPlayer.getRemoteMediaClient().isPlaying()) {
                MediaSeekOptions options = new MediaSeekOptions.Builder().setPosition(progress).build();
                castyPlayer.getRemoteMediaClient().seek(options);
            } else {
                DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
                if (deviceInfo != null) {
                    String progressStr = Utils.getStringTime(progress);
                    Log.d(TAG, "setPlayProgress  progressStr="+progressStr);
                    DeviceControllerManager.getInstance().seek(new IPushResourceCallBack.IPlayCallBack(){
                        @Override
                        public void onPlaySuccess() {
                            Log.d(TAG, "setPlayProgress seek onPlaySuccess");
                        }

                        @Override
                        public void onPlayFailure(Exception e) {
                            Log.d(TAG, "setPlayProgress seek onPlayFailure");

                        }
                    },SeekMode.REL_TIME,progressStr);
                }
            }
        }
    }

    @Override
    public int getQueueRepeatMode() {
        return castyPlayer.getQueueRepeatMode();
    }

    @Override
    public void setQueueRepeatMode(int repeatMode) {
        castyPlayer.setQueueRepeatMode(repeatMode);
    }

    @Override
    public void queuePrev() {
        if (castIndex > 0) {
            castIndex--;
            MediaInfo mediaInfo = CastUtils.buildMediaInfo(documentInfos.get(castIndex), Environment.getExternalStorageState());
            CastUtils.Load(casty, mediaInfo, true, 0);
        }
    }

    @Override
    public void togglePlayPause() {
        castyPlayer.togglePlayPause();
    }

    public void setDlnaPlayStatus(TransportState playStatus){
        castyPlayer.setDlnaPlayStatus(playStatus);
    }

    @Override
    public void queueNext() {
        Log.d(TAG, "queueNext");
        if(documentInfos!= null && documentInfos.size()>0){
            Log.d(TAG, "queueNext castIndex="+castIndex);
            Log.d(TAG, "queueNext documentInfos.size()="+documentInfos.size());
            if(castIndex < documentInfos.size()-1){
                castIndex ++;
                MediaInfo mediaInfo = CastUtils.buildMediaInfo(documentInfos.get(castIndex), Environment.getExternalStorageState());
                CastUtils.Load(casty, mediaInfo, true, 0);
            }else if(castIndex == documentInfos.size()-1){
                castIndex = 0;
                MediaInfo mediaInfo = CastUtils.buildMediaInfo(documentInfos.get(castIndex), Environment.getExternalStorageState());
                CastUtils.Load(casty, mediaInfo, true, 0);
            }
        }
    }
    /**
     * Reloads the current item, which is how repeat-one mode restarts it.
     */
    public void oneLoop() {
        if(documentInfos!= null && documentInfos.size()>0){
            MediaInfo mediaInfo = CastUtils.buildMediaInfo(documentInfos.get(castIndex), Environment.getExternalStorageState());
            CastUtils.Load(casty, mediaInfo, true, 0);
        }
    }

    @Override
    public void onDestory() {
        if (documentInfos != null) {
            documentInfos.clear();
        }
    }

    @Override
    public void performanceOnClick(int id) {
        if (isMediaQueueLoaded) {
            if (id == R.id.media_volume_iv) {
                setStreamMute();
            } else if (id == R.id.media_loop_iv) {
                // Mode 0 advances to the next item at the end and mode 1 repeats the current one.
                // The value lives on the application, so it outlives this presenter and is read by
                // onProgressUpdated and onMetadataUpdated.
                if (SkyPaiApplication.castRepeatMode == 0) {
                    view.setMediaRepeatImageRes(R.drawable.one_loop);
                    SkyPaiApplication.castRepeatMode = 1;
                } else {
                    SkyPaiApplication.castRepeatMode = 0;
                    view.setMediaRepeatImageRes(R.drawable.all_loop);
                }
            } else if (id == R.id.media_previous) {
                queuePrev();
                view.setMediaLayout(castIndex, documentInfos.size());
            } else if (id == R.id.media_toggle_play_pause) {
                togglePlayPause();
            } else if (id == R.id.media_next) {
                queueNext();
                view.setMediaLayout(castIndex, documentInfos.size());
            }else if (id == R.id.floatingBtn) {
                com.torvirel.utils.Utils.startToRemote(mContext);
            }
        }
    }

    @Override
    public void onConnected() {
        castSession = casty.getCastSession();
        castyPlayer = casty.getPlayer();
        if (castSession != null) {
            // One listener, added once however often the session connects.
            castSession.removeCastListener(volListener);
            castSession.addCastListener(volListener);
        }
        // Stops whatever is playing before loading the selected item.
        castyPlayer.stop();
        MediaInfo mediaInfo = null;
        // The list is never null, so this always loads, and castIndex must be a valid index into a
        // non-empty list or get throws.
        if (documentInfos != null) {
            mediaInfo = CastUtils.buildMediaInfo(documentInfos.get(castIndex), Environment.getExternalStorageState());
            CastUtils.Load(casty, mediaInfo, true, 0);
        }

        DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
        if (deviceInfo == null) {
            // No DLNA device is connected, so the Cast session is the only route. Its volume, 0.0
            // to 1.0, is shown rounded as a percentage, so 0.456 shows 46.
            if (castSession == null || !castSession.isConnected()) {
                Toast.makeText(mContext, R.string.connect_devic_first, Toast.LENGTH_LONG).show();
            }
            if (casty.getCastSession().isConnected()) {
                view.setVolumeSeekBarProgress((int) Math.round(casty.getCastSession().getVolume() * 100));
            }
        } else {
            // Whenever the flag and the level disagree, the level wins: muted at volume 20 shows
            // unmuted, and unmuted at volume 0 shows muted. The icon therefore reflects volume ==
            // 0.
            boolean needMute = deviceInfo.isMute();
            if (!needMute) {
                if (deviceInfo.getVolume() == 0) {
                    needMute = true;
                }
            } else {
                if (deviceInfo.getVolume() > 0) {
                    needMute = false;
                }
            }
            view.setMediaVolumeImageRes(needMute ? R.drawable.volume_off : R.drawable.volume);
            view.setVolumeSeekBarProgress(deviceInfo.getVolume());
            if (mediaInfo != null) {
                MediaMetadata mediaMetadata = mediaInfo.getMetadata();
                if (mediaMetadata != null) {
                    if (mediaMetadata.getMediaType() == MediaMetadata.MEDIA_TYPE_MUSIC_TRACK) {
                        view.setMediaCoverImageRes(R.drawable.music);
                    } else {
                        view.setMediaCoverImageRes(R.drawable.video);
                    }
                }
            }
        }
        // Listeners are registered only after the load has been requested.
        castyPlayer.setProgressListener(this);
        castyPlayer.setOnMediaLoadedListener(this);
    }

    @Override
    public void onDisconnected() {
        // Losing the connection stops the local web server instance.
        WebServer.getServer().stopServer();
    }

    @Override
    public void onStatusUpdated() {
        // Keeps the play and mute icons in step with the player on each status change.
        view.setMediaTogglePlayPauseImageRes(castyPlayer.isPlaying() ? R.drawable.media_pause : R.drawable.media_play);
        view.setMediaVolumeImageRes(castyPlayer.isMute() ? R.drawable.volume_off : R.drawable.volume);
    }

    @Override
    public void onQueueStatusUpdated() {
        // The first queue status enables the buttons in performanceOnClick.
        isMediaQueueLoaded = true;
    }

    @Override
    public void onMetadataUpdated(MediaMetadata info) {
        if (info != null) {
            int playStatus = info.getMediaType();
            String mediaTitle = info.getString("title");
            if (playStatus == MediaMetadata.MEDIA_TYPE_MUSIC_TRACK) {
                view.setMediaCoverImageRes(R.drawable.music);
            } else {
                view.setMediaCoverImageRes(R.drawable.video);
            }
            view.setMediaTitle(mediaTitle);
            if (SkyPaiApplication.castRepeatMode == 1) {
                view.setMediaRepeatImageRes(R.drawable.one_loop);
            } else {
                view.setMediaRepeatImageRes(R.drawable.all_loop);
            }
            updateLayout();
        }
    }

    private void updateLayout() {
        // Takes everything after the first '=' as the file path, and keeps the whole string when
        // there is no '='. A match redraws with that item's position and does not move castIndex.
        String currentUrl = FileUtils.urlReduction(casty.getRemoteMediaClient().getMediaStatus().getMediaInfo().getContentId());
        currentUrl = currentUrl.substring(currentUrl.indexOf("=") + 1);
        for (DocumentInfo documentInfo : documentInfos) {
            if (TextUtils.equals(currentUrl, documentInfo.path)) {
                view.setMediaLayout(documentInfos.indexOf(documentInfo), documentInfos.size());
                break;
            }
        }
    }

    @Override
    public void onProgressUpdated(long current, long duration) {
        if (current != 0 && duration > 0) {
            if (com.torvirel.utils.Utils.formatDuration(Math.max(0, current)).equals(
                    com.torvirel.utils.Utils.formatDuration(Math.max(0, duration)))) {
                // In mode 0 only the first matching tick advances; isChanging blocks the rest.
                if (SkyPaiApplication.castRepeatMode == 0 && !isChanging ) {
                    isChanging = true;
                    lastCurrent = current;
                    queueNext();
                    view.setMediaLayout(castIndex, documentInfos.size());
                } else if (SkyPaiApplication.castRepeatMode == 1) {
                    oneLoop();
                }
            }
            // Example: advance fires at 180000 and the next item reports 1200; since 1200 is below
            // 180000, the flag clears for the next ending.
            if (isChanging && lastCurrent > current) {
                isChanging = false;
            }
        }
        // Progress reaches the view on every tick, including zero values that skip the end check.
        view.setMediaProgress(current, duration);
    }

    /**
     * Receives receiver-side volume changes. Volume 0 forces mute. A level that differs from the
     * activity's mVolProgress while muted unmutes. Any other nonzero level mirrors the session's
     * mute flag. The seek bar then shows the rounded percentage.
     */
    class VolListener extends Cast.Listener {

        @Override
        public void onVolumeChanged() {
            super.onVolumeChanged();
            if (casty.getCastSession().isConnected()) {
                if ((int) Math.round((casty.getCastSession().getVolume() * 100)) == 0) {
                    setStreamMute(true);
                } else {
                    if (CastMediaPlayActivity.mVolProgress != (int) Math.round((casty.getCastSession().getVolume() * 100))
                            && castSession.isMute()) {
                        setStreamMute(false);
                    } else if ((int) Math.round((casty.getCastSession().getVolume() * 100)) != 0) {
                        setStreamMute(castSession.isMute());
                    } else {
                        setStreamMute(true);
                    }
                }
            }
            view.setVolumeSeekBarProgress((int) Math.round((casty.getCastSession().getVolume() * 100)));
        }
    }
}

/*
 * Static helpers for the two cast paths: a DLNA renderer from DeviceControllerManager and a Google
 * Cast session. The connection status checks DLNA first and then the Cast session, while the TV
 * address comes only from the DLNA side. buildMediaInfo wraps a local file as a MediaInfo whose
 * content id is the WebServer URL. Load sends that URL to the renderer when one is connected and
 * to the Casty player otherwise. Mirror settings are ints in private preferences, each read with a
 * default when nothing is stored.
 */
package com.torvirel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.interfaces.IPushResourceCallBack;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.skypai.SkyPaiApplication;
import com.torvirel.cast.Casty;
import com.torvirel.entry.AudioDocumentInfo;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.server.WebServer;

import org.jupnp.support.model.TransportState;

/**
 * The cast connection (the renderer connected in DeviceControllerManager, or a Google Cast
 * session), media loading and the stored mirror settings.
 */
public class CastUtils {

    /**
     * The name of the private SharedPreferences file that holds every mirror setting below.
     */
    private static final String PREFERENCES = "cast_setting";

    /**
     * A connected DLNA renderer, or a connected Google Cast session.
     */
    public static boolean getCastConnectStatus(Context context) {
        // The check short-circuits: when a renderer is connected, the Cast context is never
        // touched.
        return DeviceControllerManager.getInstance().getConnectDevice() != null || isCastSessionConnected(context);
    }

    /**
     * Without Google Play services there is no CastContext, and so no session.
     */
    private static boolean isCastSessionConnected(Context context) {
        // Any RuntimeException from obtaining the context or session is reported as "not
        // connected" instead of propagating.
        try {
            CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
            return session != null && session.isConnected();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void connectCastDevice(Context context, String ip) {
        DeviceControllerManager.getInstance().connect(ip);
    }

    /**
     * The TV assistant's URL on the connected TV, or an empty string with no TV.
     */
    public static String getBaseUrl() {
        String ip = getCastClientIp();
        return ip.isEmpty() ? "" : "http://" + ip + ":" + ConnectionUtils.HTTP_SERVER_PORT;
    }

    public static String getCastClientIp() {
        DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
        return deviceInfo == null ? "" : deviceInfo.getHost();
    }

    /**
     * The content id is the file's WebServer URL, which ends in "?path=" and the escaped path.
     */
    public static MediaInfo buildMediaInfo(DocumentInfo documentInfo, String storageState) {
        // AudioDocumentInfo becomes a music track; every other document is described as a movie.
        MediaMetadata metadata = new MediaMetadata(documentInfo instanceof AudioDocumentInfo
                ? MediaMetadata.MEDIA_TYPE_MUSIC_TRACK : MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString("title", documentInfo.displayName);
        return new MediaInfo.Builder(WebServer.getServer().getFileUrl(documentInfo.path))
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(documentInfo.mimeType)
                .setMetadata(metadata)
                .build();
    }

    /**
     * To the connected DLNA renderer (SetAVTransportURI, then Play), else through the Cast player.
     */
    public static void Load(Casty casty, MediaInfo mediaInfo, boolean autoplay, long position) {
        DeviceControllerManager manager = DeviceControllerManager.getInstance();
        // The Cast path is the only one that uses autoplay and position together. The DLNA path
        // below never sends position.
        if (manager.getConnectDevice() == null) {
            casty.getPlayer().loadMediaAndPlay(mediaInfo, autoplay, position);
            return;
        }
        // The renderer receives only the URL. Play is requested after a successful push, and only
        // when autoplay is true, so autoplay false leaves the media loaded but stopped.
        manager.pushUrl(mediaInfo.getContentId(), new IPushResourceCallBack() {
            @Override
            public void onPushSuccess() {
                if (!autoplay) {
                    return;
                }
                manager.play(new IPushResourceCallBack.IPlayCallBack() {
                    @Override
                    public void onPlaySuccess() {
                        // Records PLAYING on the Casty player so that its state follows the
                        // renderer after a DLNA start.
                        casty.getPlayer().setDlnaPlayStatus(TransportState.PLAYING);
                    }

                    @Override
                    public void onPlayFailure(Exception e) {
                        // Failures of either step surface only as a short toast of the exception
                        // message; nothing is retried.
                        ToastUtils.showGlobalShort(e.getMessage());
                    }
                });
            }

            @Override
            public void onPushFailure(Exception e) {
                ToastUtils.showGlobalShort(e.getMessage());
            }
        });
    }

    /**
     * Stops what the TV plays.
     */
    public static void stopPlaying() {
        // A Casty instance takes priority, and the DLNA stop with a null callback runs only when
        // the application has no Casty.
        Casty casty = SkyPaiApplication.getInstance().getCasty();
        if (casty != null) {
            casty.getPlayer().stop();
        } else {
            DeviceControllerManager.getInstance().stop(null);
        }
    }

    public static void stopCast(Context context) {
        stopPlaying();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * 0 custom, 1 film, 2 game.
     */
    public static int getCastMode(Context context) {
        // Defaults to 1 (film). UserFragment indexes its three mode names with this value, so
        // stored values must stay within 0 to 2.
        return preferences(context).getInt("cast_mode", 1);
    }

    public static void setCastMode(Context context, int castMode) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next get already sees the new value.
        preferences(context).edit().putInt("cast_mode", castMode).apply();
    }

    /**
     * 0 low, 1 middle, 2 high.
     */
    public static int getDisplayQuality(Context context) {
        // Defaults to 0, low quality.
        return preferences(context).getInt("display_quality", 0);
    }

    public static void setDisplayQuality(Context context, int displayQuality) {
        preferences(context).edit().putInt("display_quality", displayQuality).apply();
    }

    /**
     * 1 FHD, 2 UHD.
     */
    public static int getResolution(Context context) {
        // Defaults to 2, UHD.
        return preferences(context).getInt("resolution", 2);
    }

    public static void setResolution(Context context, int resolution) {
        preferences(context).edit().putInt("resolution", resolution).apply();
    }

    public static int getFramerate(Context context) {
        // Defaults to 30 when nothing is stored.
        return preferences(context).getInt("framerate", 30);
    }

    public static void setFramerate(Context context, int framerate) {
        preferences(context).edit().putInt("framerate", framerate).apply();
    }
}

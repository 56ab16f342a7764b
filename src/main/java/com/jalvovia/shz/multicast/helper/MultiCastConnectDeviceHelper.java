/*
 * Finds a remote device's stream ports and then starts screen casting to it. A websocket is opened
 * to the device's IP on a fixed port and "GetPorts" is sent. The video, audio and control port
 * replies are parsed, the socket is closed, and screen-capture permission is requested through the
 * hosting FragmentActivity. When the host forwards the activity result, the IP, ports, capture
 * grant and quality settings are packed into a START intent for PriClientService, and
 * stopMultiCast later sends STOP. All of this state lives in one lazily created instance, so init
 * must run before the ports or the activity result are used.
 */
package com.jalvovia.shz.multicast.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.jalvovia.shz.multicast.callback.MultiCastConnectDeviceCallback;
import com.jalvovia.shz.multicast.model.MultiDeviceInfo;
import com.jalvovia.shz.multicast.services.PriClientService;
import com.koushikdutta.async_obbetia.callback.CompletedCallback;
import com.koushikdutta.async_obbetia.http.AsyncHttpClient;
import com.koushikdutta.async_obbetia.http.WebSocket;

public class MultiCastConnectDeviceHelper {

    /**
     * Shared by every caller, so the IP and ports from the latest connection stay here between
     * calls.
     */
    private static MultiCastConnectDeviceHelper instance;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static MultiCastConnectDeviceHelper getInstance() {
        if (instance == null) {
            instance = new MultiCastConnectDeviceHelper();
        }

        return instance;
    }

    /**
     * Request text sent as soon as the websocket opens; the peer answers with one line per port
     * group.
     */
    private static final String GetPorts = "GetPorts";
    /**
     * Extra keys under which onActivityResult stores the connection values in the PriClientService
     * start intent.
     */
    public static final String DEVICE_IP = "device_ip";
    public static final String VideoPort_Base = "vport_base";
    public static final String VideoPort_NUMBER = "vport_number";
    public static final String AudioPort_Base = "aport_base";
    public static final String AudioPort_NUMBER = "aport_number";
    public static final String ControlPort_Base = "cport_base";
    public static final String INTENT = "intent";
    public static final String REQUEST_CODE = "resultCode";

    /**
     * Passed to startActivityForResult and compared in onActivityResult to recognise the
     * screen-capture reply.
     */
    private static final int REQUESTCODE = 2222;

    public static final String RESOLUTION_STATUS = "resoultion";

    private MultiCastConnectDeviceHelper() {

    }

    private MultiCastConnectDeviceCallback mMultiCastConnectDeviceCallback;

    private MediaProjectionManager mMediaProjectionManager;

    private Context mContext;


    /**
     * The context is kept for the permission prompt and for starting and stopping the service, and
     * the connection attempt begins at once.
     */
    public void init(Context context, MultiDeviceInfo multiDeviceInfo) {
        mContext = context;
        mMediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        connectRemoteDevice(multiDeviceInfo.getIp());
    }

    private static final String TAG = "MultiCast";
    private String IP;

    public void connectRemoteDevice(String ip) {
        this.IP = ip;
        AsyncHttpClient.getDefaultInstance().websocket("ws://" + ip + ":" + mSnipperPort, null, websocketClientSnipperCallback);

    }

    public void setMultiCastConnectDeviceCallback(MultiCastConnectDeviceCallback multiCastConnectDeviceCallback) {
        this.mMultiCastConnectDeviceCallback = multiCastConnectDeviceCallback;
    }

    private int mSnipperPort = 22200;

    /**
     * On error it reports the message through the registered callback, if any, and stops; on
     * success it requests ports and parses each text reply.
     */
    private AsyncHttpClient.WebSocketConnectCallback websocketClientSnipperCallback = new AsyncHttpClient.WebSocketConnectCallback() {
        @Override
        public void onCompleted(Exception ex, WebSocket webSocket, Uri uri) {
            if (ex != null) {
                ex.printStackTrace();
                /**
                 * connect failed
                 */
                if (mMultiCastConnectDeviceCallback != null) {
                    mMultiCastConnectDeviceCallback.onConnectFailed(ex.getMessage());
                }
                return;
            } else {
                Log.d(TAG, "Snipper Socket Connected Success");
            }

            webSocket.send(GetPorts);

            webSocket.setClosedCallback(new CompletedCallback() {//socket断开回调
                @Override
                public void onCompleted(Exception e) {
                    Log.d(TAG, "=====================Snipper connect Closed");
                }
            });

            webSocket.setStringCallback(new WebSocket.StringCallback() {
                @Override
                public void onStringAvailable(String s) {
                    Log.d(TAG, "====onStringAvailable:" + s);

                    // Replies have the form Name:base:count; for example, "VideoPortBase:5000:4"
                    // sets base 5000 and count 4, and a missing field or non-number throws from
                    // split indexing or parseInt.
                    if (s.startsWith("VideoPortBase:")) {
                        String port = s.split(":")[1];
                        mVideoPortBase = Integer.parseInt(port);

                        port = s.split(":")[2];
                        mVideoPortNumber = Integer.parseInt(port);

                    } else if (s.startsWith("AudioPortBase:")) {
                        String port = s.split(":")[1];
                        mAudioPortBase = Integer.parseInt(port);

                        port = s.split(":")[2];
                        mAudioPortNumber = Integer.parseInt(port);

                    } else if (s.startsWith("ControlPortBase:")) {
                        String port = s.split(":")[1];
                        mControlPortBase = Integer.parseInt(port);
                        webSocket.close();

                        startPir();
                    }
                }
            });
        }
    };

    /**
     * When the context is not a FragmentActivity nothing happens, so no permission prompt and no
     * service start follow.
     */
    public void startPir() {
        if (mContext instanceof FragmentActivity) {
            ((FragmentActivity) mContext).startActivityForResult(
                    mMediaProjectionManager.createScreenCaptureIntent(), REQUESTCODE);
        }
    }

    /**
     * The host activity must forward its own onActivityResult here; other request codes are
     * ignored, and resultCode plus data are the capture grant handed on to the service.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, int DISPLAY_QUALITY, int RESOLUTION, int BITRATE, int FRAMERATE, String DEVICEINFO) {
        if (requestCode == REQUESTCODE) {
            Intent i = new Intent(mContext, PriClientService.class);
            i.setAction("START");
            i.putExtra(DEVICE_IP, IP);
            i.putExtra(VideoPort_Base, mVideoPortBase);
            i.putExtra(VideoPort_NUMBER, mVideoPortNumber);
            i.putExtra(AudioPort_Base, mAudioPortBase);
            i.putExtra(AudioPort_NUMBER, mAudioPortNumber);
            i.putExtra(ControlPort_Base, mControlPortBase);
            i.putExtra(REQUEST_CODE, resultCode);
            i.putExtra(INTENT, data);
            i.putExtra("displayQuality", DISPLAY_QUALITY);
            i.putExtra("resolution", RESOLUTION);
            i.putExtra("bitrate", BITRATE);
            i.putExtra("framerate", FRAMERATE);
            i.putExtra("DEVICEINFO", DEVICEINFO);
            Log.i("totem", "priClientService->DISPLAY_QUALITY->" + DISPLAY_QUALITY);
            Log.i("totem", "priClientService->RESOLUTION->" + RESOLUTION);
            Log.i("totem", "priClientService->BITRATE->" + BITRATE);
            Log.i("totem", "priClientService->FRAMERATE->" + FRAMERATE);
            Log.i("totem", "priClientService->DEVICEINFO->" + DEVICEINFO);

            // Uses the fields captured earlier; values no reply has set keep their defaults (port
            // bases 0, video count 4, audio count 2).
            mContext.startService(i);
        }
    }

    /**
     * Ignores null intents and other actions; for matching intents it only logs STARTED or STOP
     * from the "Action" extra.
     */
    private BroadcastReceiver screenCastListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !intent.getAction().equals("com.tv.screenmirror.BROADCAST")) {
                return;
            }
            String action = intent.getExtras().getString("Action");
            if (action.equals("STARTED")) {
                Log.d(TAG, "============start==========");
            }
            if (action.equals("STOP")) {
                Log.d(TAG, "============stop==========");
            }
        }
    };

    /**
     * Filled from the port replies; the counts start at 4 and 2 until a reply replaces them.
     */
    private int mVideoPortBase;
    private int mVideoPortNumber = 4;
    private int mAudioPortBase;
    private int mAudioPortNumber = 2;
    private int mControlPortBase;

    public void registerReceiver() {
    }

    public void unRegisterReceiver() {
    }

    public void onDestroy() {
    }

    /**
     * Stops PriClientService through an explicit intent, which needs the context that init stored.
     */
    public void stopMultiCast() {
        Intent intent = new Intent(mContext, PriClientService.class);
        intent.setAction("STOP");
        mContext.stopService(intent);
    }

}

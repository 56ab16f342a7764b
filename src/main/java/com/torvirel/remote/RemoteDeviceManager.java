/*
 * Keeps one process-wide link to an Android TV through the remote Client library. A
 * DeviceDiscoverer fills mHubList and forwards its events to one DeviceDiscoveryListener. connect
 * replaces any current Client, and the other methods forward keys, intents, text edits and voice
 * to that Client. Connection changes come back through a Client.Listener and go out as
 * MessageEvents posted on the main thread. The clientListener field marks the live connection, so
 * the failure and disconnect callbacks of a Client that was dropped or replaced are ignored. Voice
 * runs on its own thread, which reads microphone PCM and streams it for as long as voiceThread
 * still points at that thread.
 */
package com.torvirel.remote;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.google.android.tv.support.remote.core.Client;
import com.google.android.tv.support.remote.discovery.DeviceDiscoverer;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.obbetia.skypai.SkyPaiApplication;
import com.torvirel.entry.MessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Finds Android TVs and remote-controls the one connected. Its progress goes out as MessageEvents
 * on the main thread: 100001 connecting, 100002 connected, 100003 failed, 100005 pairing needed,
 * 100007 TV keyboard closed, 100008 connection lost, 1002 voice ended.
 */
public class RemoteDeviceManager {

    /**
     * The recording is 16 kHz mono 16-bit PCM, which is 32000 bytes per second of voice.
     */
    private static final int SAMPLE_RATE = 16000;
    private static RemoteDeviceManager instance;

    /**
     * The TVs found so far.
     */
    public final List<DeviceInfo> mHubList = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first startDiscovery and reused by every later call.
     */
    private DeviceDiscoverer discoverer;
    private DeviceDiscoveryListener discoveryListener;
    /**
     * The Client of the current connection; null before the first connect and after disConnect.
     */
    private Client client;
    /**
     * onConnectFailed and onDisconnected act only while this still equals their own listener, so a
     * Client that disConnect or a newer connect replaced stays silent.
     */
    private volatile Client.Listener clientListener;
    /**
     * The device last passed to connect; getConnectedDevice exposes it only while connected is
     * true.
     */
    private DeviceInfo device;
    /**
     * Set by onConnected, and cleared by disConnect and by the live listener's onDisconnected.
     */
    private volatile boolean connected;
    /**
     * The thread of the recording under way, or null.
     */
    private volatile Thread voiceThread;

    /**
     * startDiscovery forwards only the started and found events to this listener.
     */
    public interface DeviceDiscoveryListener {
        void onDiscoveryStarted();

        void onDeviceFound(DeviceInfo deviceInfo);

        void onDeviceLost(DeviceInfo deviceInfo);
    }

    /**
     * Synchronized so that concurrent first calls build a single manager and start discovery only
     * once.
     */
    public static synchronized RemoteDeviceManager getInstance() {
        if (instance == null) {
            instance = new RemoteDeviceManager();
            // The search starts with the manager, so the TVs are listed when the search screen opens.
            instance.startDiscovery();
        }
        return instance;
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops the forwarding.
     */
    public void setDiscoveryListener(DeviceDiscoveryListener listener) {
        discoveryListener = listener;
    }

    /**
     * Reuses the same discoverer across calls; each call hands it a new anonymous listener.
     */
    public void startDiscovery() {
        if (discoverer == null) {
            discoverer = new DeviceDiscoverer(SkyPaiApplication.mContext);
        }
        discoverer.startDiscovery(new DeviceDiscoverer.Listener() {
            @Override
            public void onDiscoveryStarted() {
                if (discoveryListener != null) {
                    discoveryListener.onDiscoveryStarted();
                }
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                // contains relies on DeviceInfo equality, so a TV reported twice is listed once
                // but is still forwarded to the listener each time.
                if (!mHubList.contains(deviceInfo)) {
                    mHubList.add(deviceInfo);
                }
                if (discoveryListener != null) {
                    discoveryListener.onDeviceFound(deviceInfo);
                }
            }
        });
    }

    /**
     * The event is built and posted inside the Runnable, so subscribers always get it on the main
     * thread, whatever thread reported the change.
     */
    private void post(final int what) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageEvent messageEvent = new MessageEvent();
                messageEvent.what = what;
                EventBus.getDefault().post(messageEvent);
            }
        });
    }

    /**
     * disConnect runs first so that the old Client, its voice stream and its listener are gone
     * before the new one starts; 100001 goes out before any link exists.
     */
    public void connect(DeviceInfo deviceInfo) {
        disConnect();
        device = deviceInfo;
        post(100001);
        clientListener = new Client.Listener() {
            @Override
            public void onPairingRequired() {
                post(100005);
            }

            @Override
            public void onConnected() {
                connected = true;
                post(100002);
            }

            @Override
            public void onConnectFailed() {
                // A failure from a Client that disConnect or a newer connect has replaced is
                // swallowed here.
                if (clientListener == this) {
                    post(100003);
                }
            }

            @Override
            public void onDisconnected() {
                if (clientListener == this) {
                    connected = false;
                    post(100008);
                }
            }

            @Override
            public void onHideIme() {
                post(100007);
            }

            @Override
            public void onVoiceEnded() {
                // When the TV ends voice input, the local recording stops the same way, and 1002
                // is posted.
                stopVoice();
            }
        };
        client = new Client(deviceInfo, clientListener);
        client.connect();
    }

    /**
     * Forwards the code shown on the TV after 100005; it does nothing when no connection was
     * started.
     */
    public void setPairingSecret(String secret) {
        if (client != null) {
            client.setPairingSecret(secret);
        }
    }

    public void cancelPairing() {
        if (client != null) {
            client.cancelPairing();
        }
    }

    public boolean isDeviceConnected() {
        return connected;
    }

    public DeviceInfo getConnectedDevice() {
        // Null while not connected even if a device was chosen, for example between 100001 and
        // 100002.
        return connected ? device : null;
    }

    /**
     * Voice stops first, while client is still set, so that the TV also gets stopVoice before the
     * link goes.
     */
    public void disConnect() {
        stopVoice();
        connected = false;
        // A dropped connection's failure or loss is not reported.
        clientListener = null;
        if (client != null) {
            // The field is cleared before the old Client disconnects, so calls made meanwhile find
            // no Client and do nothing.
            Client old = client;
            client = null;
            old.disconnect();
        }
    }

    /**
     * The connected TV's address, or null.
     */
    public String getHost() {
        DeviceInfo connectedDevice = getConnectedDevice();
        return connectedDevice == null ? null : connectedDevice.getHost();
    }

    public void sendKeyEvent(int keyCode, int action) {
        if (client != null) {
            client.sendKeyEvent(keyCode, action);
        }
    }

    public void sendIntent(Intent intent) {
        if (client != null) {
            client.sendIntent(intent);
        }
    }

    /**
     * Records from the microphone and streams it to the TV until stopVoice.
     */
    public void startVoice() {
        // A local copy, so the recording thread keeps streaming to the Client it started with even
        // if connect or disConnect replaces the field.
        Client voiceClient = client;
        // Nothing happens when there is no connection or a recording is already running.
        if (voiceClient == null || voiceThread != null) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The buffer is the smallest size AudioRecord accepts, and each read fills at most
                // that many bytes.
                int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                byte[] buffer = new byte[size];
                record.startRecording();
                // A later recording has a thread of its own, so this one ends at stopVoice even
                // when voice starts again at once.
                while (voiceThread == Thread.currentThread()) {
                    int read = record.read(buffer, 0, buffer.length);
                    // Zero or negative results, which are error codes, are skipped instead of
                    // being sent.
                    if (read > 0) {
                        voiceClient.sendVoicePacket(buffer, read);
                    }
                }
                // The thread releases its own recorder once stopVoice or a new recording has taken
                // voiceThread from it.
                record.stop();
                record.release();
            }
        }, "voice");
        // Set before the thread starts, so its loop condition already holds on the first check.
        voiceThread = thread;
        // The TV is told voice input is starting before the first packet can reach it.
        voiceClient.startVoice();
        thread.start();
    }

    /**
     * Ends the voice input and posts 1002; does nothing when none is running.
     */
    public void stopVoice() {
        if (voiceThread == null) {
            return;
        }
        // Clearing the field is what ends the recording loop; the thread finishes its current read
        // and then stops.
        voiceThread = null;
        if (client != null) {
            client.stopVoice();
        }
        post(1002);
    }

    public boolean isVoiceRecording() {
        return voiceThread != null;
    }

    /**
     * Blocks until the TV answers; call it off the main thread.
     */
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        // A local copy, so a concurrent disConnect cannot null client between the check and the
        // call.
        Client current = client;
        return current == null ? null : current.getExtractedText(request, flags);
    }

    public void setSelection(int start, int end) {
        if (client != null) {
            client.setSelection(start, end);
        }
    }

    public void finishComposingText() {
        if (client != null) {
            client.finishComposingText();
        }
    }
}

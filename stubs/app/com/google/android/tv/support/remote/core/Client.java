/*
 * Stand-in for the Android TV remote library (com.google.android.tv.support.remote), which no
 * registry serves: a remote-control connection to one TV over a line protocol of this stand-in.
 * The app sends CONNECT, SECRET <code>, CANCEL, KEY <code> <action>, INTENT <uri>, VOICE_START,
 * VOICE <base64 PCM>, VOICE_END, TEXT?, SELECT <start> <end> and FINISH; the TV answers PAIRING,
 * CONNECTED, PAIR_FAILED, TEXT <base64 UTF-8>, IME_HIDE and VOICE_END. Listener calls come on the
 * connection's own thread.
 */
package com.google.android.tv.support.remote.core;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Client {

    private static final String TAG = "Client";
    private static final int TEXT_TIMEOUT_MS = 3000;
    private final DeviceInfo deviceInfo;
    private final Listener listener;
    private final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
    private Socket socket;
    private PrintWriter out;
    private volatile boolean closed;

    public interface Listener {
        void onPairingRequired();

        void onConnected();

        void onConnectFailed();

        void onDisconnected();

        void onHideIme();

        void onVoiceEnded();
    }

    public Client(DeviceInfo deviceInfo, Listener listener) {
        this.deviceInfo = deviceInfo;
        this.listener = listener;
    }

    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                talk();
            }
        }, "tv-remote").start();
    }

    private void talk() {
        boolean connected = false;
        try {
            // Plain TCP with one text line per message. The library's real client reaches the TV
            // over TLS with certificate pairing, which this stub does without.
            Socket s = new Socket(deviceInfo.getHost(), deviceInfo.getPort());
            synchronized (this) {
                socket = s;
                out = new PrintWriter(s.getOutputStream(), true);
            }
            send("CONNECT");
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("PAIRING")) {
                    listener.onPairingRequired();
                } else if (line.equals("CONNECTED")) {
                    connected = true;
                    listener.onConnected();
                } else if (line.startsWith("TEXT ")) {
                    texts.offer(new String(Base64.decode(line.substring(5), Base64.NO_WRAP), StandardCharsets.UTF_8));
                } else if (line.equals("IME_HIDE")) {
                    listener.onHideIme();
                } else if (line.equals("VOICE_END")) {
                    listener.onVoiceEnded();
                } else if (line.equals("PAIR_FAILED")) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "connection: " + e.getMessage());
        }
        disconnect();
        if (connected) {
            listener.onDisconnected();
        } else {
            listener.onConnectFailed();
        }
    }

    private synchronized void send(String line) {
        if (out != null && !closed) {
            out.println(line);
        }
    }

    public void setPairingSecret(String secret) {
        send("SECRET " + secret);
    }

    public void cancelPairing() {
        send("CANCEL");
    }

    public void sendKeyEvent(int keyCode, int action) {
        send("KEY " + keyCode + " " + action);
    }

    public void sendIntent(Intent intent) {
        send("INTENT " + intent.toUri(0));
    }

    public void startVoice() {
        send("VOICE_START");
    }

    public void sendVoicePacket(byte[] data, int length) {
        send("VOICE " + Base64.encodeToString(data, 0, length, Base64.NO_WRAP));
    }

    public void stopVoice() {
        send("VOICE_END");
    }

    /**
     * Blocks until the TV answers with the text of its focused field, or for 3 s.
     */
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        texts.clear();
        send("TEXT?");
        try {
            String text = texts.poll(TEXT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (text == null) {
                return null;
            }
            ExtractedText extractedText = new ExtractedText();
            extractedText.text = text;
            return extractedText;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void setSelection(int start, int end) {
        send("SELECT " + start + " " + end);
    }

    public void finishComposingText() {
        send("FINISH");
    }

    public synchronized void disconnect() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e.getMessage());
            }
        }
    }
}

/*
 * Discovers peer devices over UDP multicast. Each start command takes a Wi-Fi multicast lock,
 * joins a fixed group, announces "client:" plus the device's own Wi-Fi IP, and then reads up to 26
 * replies on a background thread. For every reply beginning with "START", the text after the first
 * colon is posted to a main-thread Handler, which passes it to each registered CallBack. When the
 * loop ends or fails, the socket is closed and the lock released. Bound clients get a DeviceL
 * binder that returns the service and sets workflag.
 */
package com.jalvovia.shz.multicast.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MultiPriScreenClientService extends Service {
    private static final String BROADCAST_IP = "229.0.0.12";
    private static final int BROADCAST_PORT = 12400;
    private static final String TAG = "MultiPriScreenClient";
    private String IP;
    List<String> deviceList = new ArrayList<String>();
    private InetAddress address;
    private MulticastSocket socket;
    private DeviceL deviceService;

    /**
     * Lets the binder hand out the service without holding a strong reference to it.
     */
    private WeakReference<MultiPriScreenClientService> myService;

    WifiManager.MulticastLock multicastLock;

    private boolean workflag = true;

    public MultiPriScreenClientService() {
        myService = new WeakReference<>(this);
    }

    /**
     * Listeners that receive discovered IPs; unRegisterCallBack returns false when the listener
     * was not registered.
     */
    private List<CallBack> callBacks = new LinkedList<>();

    public void registerCallBack(CallBack iCallBack) {
        if (callBacks != null) {
            callBacks.add(iCallBack);
        }
    }

    public boolean unRegisterCallBack(CallBack iCallBack) {
        if (callBacks != null && callBacks.contains(iCallBack)) {
            return callBacks.remove(iCallBack);
        } else {
            return false;
        }
    }

    public interface CallBack {
        void postMessage(String msg);
    }

    /**
     * Bound to the main looper, so postMessage runs on the UI thread; message what 1 carries an IP
     * string in obj.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String obj = (String) msg.obj;
                    if (callBacks != null && callBacks.size() > 0) {
                        for (CallBack iCallBack : callBacks) {
                            iCallBack.postMessage(obj);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Reads the int low byte first, the order WifiInfo.getIpAddress uses; for example, 0x0501A8C0
     * gives 192.168.1.5.
     */
    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Drops earlier results, since each start command runs a fresh discovery.
        deviceList.clear();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without this lock the Wi-Fi stack may filter out incoming multicast packets.
        multicastLock = wifiManager.createMulticastLock("MulticastClient.PriScreen");
        multicastLock.acquire();

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        IP = int2ip(wifiInfo.getIpAddress());
        Log.d(TAG, "wifi_ip address------" + IP);

        try {
            socket = new MulticastSocket(BROADCAST_PORT);
            address = InetAddress.getByName(BROADCAST_IP);
            // Each receive waits at most 10 seconds; a timeout throws and ends the loop through
            // the catch block.
            socket.setSoTimeout(10000);
            socket.setTimeToLive(2);
            // Asks the platform to disable loopback, so the client's own announcement is normally
            // not read back.
            socket.setLoopbackMode(true);
            socket.joinGroup(address);

            new Thread() {
                @Override
                public void run() {
                    try {
                        sendMultiBroadcast("client:" + IP);
                        // Counts from 25 down to 0, so at most 26 replies are read, with a 50 ms
                        // pause after each one.
                        for (int i = 25; i >= 0; i--) {
                            String reply = receiveMultiBroadcast();
                            Log.d(TAG, "wifi_ip address-----receiveMultiBroadcast-" + reply);
                            if (reply.startsWith("START")) {
                                String ip = reply.split(":")[1];
                                Message msg = handler.obtainMessage();
                                Log.e("1MainActivity---->", ip);
                                msg.obj = ip;
                                msg.what = 1;
                                handler.sendMessage(msg);
                            }
                            Thread.sleep(50);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (socket != null) {
                            socket.close();
                            socket = null;
                        }
                    }
                    // Runs after a normal finish and after a failure; in the failure case the
                    // socket is already null and only the lock is released.
                    try {
                        stopListening();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e1) {
            e1.printStackTrace();
            // When setup fails, the lock is released at once and the reader thread never starts.
            stopListening();
        }
        // The system will not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Closes the socket, if one is open, and releases the multicast lock.
     */
    private void stopListening() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        multicastLock.release();
    }

    /**
     * Blocks until a packet arrives or the timeout fires; all 512 buffer bytes are decoded with
     * the default charset, and trim strips the trailing zero bytes left by shorter packets.
     */
    private String receiveMultiBroadcast() throws IOException {
        byte[] buffer = new byte[512];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        String data = new String(packet.getData()).trim();
        Log.d(TAG, "get data :" + data);
        return data;
    }

    /**
     * Send errors are printed and swallowed, so the receive loop still runs after a failed
     * announcement.
     */
    private void sendMultiBroadcast(String message) {
        byte[] bytes = message.getBytes();
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, BROADCAST_PORT);
        try {
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the binder on first bind and reuses it for later binds.
     */
    private DeviceL getDeviceL() {
        if (deviceService == null) {
            deviceService = new DeviceL();
        }
        return deviceService;
    }

    private List<String> getIPList() {
        return deviceList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getDeviceL();
    }

    /**
     * Binder returned to bound clients, giving them the service instance and a way to set
     * workflag.
     */
    public class DeviceL extends Binder {

        public void startWork() {
            workflag = true;
        }

        public void stopWork() {
            workflag = false;
        }

        public MultiPriScreenClientService getMyService() {
            return myService.get();
        }
    }
}

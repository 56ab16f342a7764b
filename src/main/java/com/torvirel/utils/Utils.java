package com.torvirel.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;

import com.torvirel.remote.RemoteDeviceManager;
import com.torvirel.ui.device.DeviceDiscoveryActivity;
import com.torvirel.ui.device.RemoteControlActivity;

import java.util.Locale;

public class Utils {

    /**
     * True when the app was started by an NFC tag (the NDEF_DISCOVERED filter of MainActivity).
     */
    public static boolean isNFCStart(Intent intent) {
        return intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction());
    }

    /**
     * True when the active network is a connected Wi-Fi.
     */
    public static boolean checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The SSID without its quotes, or an empty string when it is not known.
     */
    public static String getWifiName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        return ssid.replace("\"", "");
    }

    /**
     * Opens the remote control when a TV is connected for it, else the TV search.
     */
    public static void startToRemote(Context context) {
        Class<?> target = RemoteDeviceManager.getInstance().isDeviceConnected()
                ? RemoteControlActivity.class : DeviceDiscoveryActivity.class;
        context.startActivity(new Intent(context, target));
    }

    /**
     * 65000 gives "01:05", 3725000 gives "1:02:05".
     */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

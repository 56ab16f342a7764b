package com.obbetia.skypai;

import android.content.Context;

import com.torvirel.utils.Utils;

/**
 * The phone's side of the network: the Wi-Fi it is on.
 */
public class Protocol {

    public String currNetWork;

    public String getWifiName(Context context) {
        return Utils.getWifiName(context);
    }

    public boolean isWifiConnected() {
        return Utils.checkConnection(SkyPaiApplication.mContext);
    }
}

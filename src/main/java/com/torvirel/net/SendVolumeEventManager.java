package com.torvirel.net;

import android.content.Context;

import com.torvirel.entry.GetVolumeInformationResponse;
import com.torvirel.entry.ReturnData;

/**
 * Volume of a Coocaa TV over its assistant's HTTP endpoint; url is the assistant's second port.
 */
public class SendVolumeEventManager {

    private final String url;

    public SendVolumeEventManager(Context context, String url) {
        this.url = url;
    }

    public void getVolumeInformation(IGetVolumeInformationCallback callback) {
        HttpRequest.get(url + "/volume", GetVolumeInformationResponse.class, callback::OnSuccess, callback::OnFail);
    }

    public void setVolume(int volume, ISetVolumeCallback callback) {
        HttpRequest.get(url + "/volume/set?volume=" + volume, ReturnData.class, returnData -> {
            if (returnData.isSuccess()) {
                callback.OnSuccess();
            } else {
                callback.OnFail();
            }
        }, callback::OnFail);
    }
}

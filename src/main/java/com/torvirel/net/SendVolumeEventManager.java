/*
 * Sends two HTTP GET calls to the TV assistant's base url and turns each result into a callback.
 * Reading the volume hands the parsed GetVolumeInformationResponse straight to OnSuccess. Setting
 * the volume puts the level in the query and reports success only when the returned ReturnData
 * says so. Every request that fails is reported as OnFail, with no detail.
 */
package com.torvirel.net;

import android.content.Context;

import com.torvirel.entry.GetVolumeInformationResponse;
import com.torvirel.entry.ReturnData;

/**
 * Volume of a Coocaa TV over its assistant's HTTP endpoint; url is the assistant's second port.
 */
public class SendVolumeEventManager {

    /**
     * Base address that the paths are joined to by plain concatenation, so a trailing slash here
     * would double the slash.
     */
    private final String url;

    public SendVolumeEventManager(Context context, String url) {
        this.url = url;
    }

    public void getVolumeInformation(final IGetVolumeInformationCallback callback) {
        HttpRequest.get(url + "/volume", GetVolumeInformationResponse.class, new HttpRequest.Callback<GetVolumeInformationResponse>() {
            @Override
            public void onResponse(GetVolumeInformationResponse answer) {
                callback.OnSuccess(answer);
            }

            @Override
            public void onFailure() {
                callback.OnFail();
            }
        });
    }

    public void setVolume(int volume, final ISetVolumeCallback callback) {
        // The int goes into the query without encoding, which digits do not need; for example, 35
        // gives /volume/set?volume=35.
        HttpRequest.get(url + "/volume/set?volume=" + volume, ReturnData.class, new HttpRequest.Callback<ReturnData>() {
            @Override
            public void onResponse(ReturnData answer) {
                // A reply that arrives but reports no success is handled the same way as a failed
                // request.
                if (answer.isSuccess()) {
                    callback.OnSuccess();
                } else {
                    callback.OnFail();
                }
            }

            @Override
            public void onFailure() {
                callback.OnFail();
            }
        });
    }
}

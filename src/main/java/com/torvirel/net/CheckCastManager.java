package com.torvirel.net;

import android.content.Context;

import com.torvirel.entry.ReturnData;

/**
 * Asks the TV assistant whether the TV is a private-cast TV.
 */
public class CheckCastManager {

    public CheckCastManager(Context context) {
    }

    public interface IAppsRequestCallBack extends HttpRequest.Callback<ReturnData> {
        void onResponse(ReturnData infos);

        void onFailure();
    }

    /**
     * The answer comes on the main thread.
     */
    public void checkcast(String baseUrl, IAppsRequestCallBack callBack) {
        HttpRequest.get(baseUrl + "/checkcast", ReturnData.class, callBack);
    }
}

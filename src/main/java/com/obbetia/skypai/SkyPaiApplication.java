package com.obbetia.skypai;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.torvirel.cast.Casty;

public class SkyPaiApplication extends Application {

    private static SkyPaiApplication instance;
    public static Context mContext;
    /**
     * 0 plays the list through, 1 repeats the current item.
     */
    public static int castRepeatMode = 0;
    public static Protocol protocol = new Protocol();
    private Casty casty;

    public static SkyPaiApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mContext = getApplicationContext();
    }

    /**
     * Each play screen gets its own Casty, bound to that activity.
     */
    public void initCasty(Activity activity) {
        casty = Casty.create(activity);
    }

    public Casty getCasty() {
        return casty;
    }
}

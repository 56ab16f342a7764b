/*
 * Shows custom-layout toasts from anywhere in the app. Three toasts built on the application
 * context are created lazily once and cached in static fields, together with the text and icon
 * views inside them. Every show call therefore first calls the matching getter, then sets the text
 * and duration and shows that same instance. getToast and showLong instead build a new toast per
 * call from the given context, and showLocalLong builds a one-off top-aligned toast. All state is
 * static with no locking, and creating or updating these views is a main-thread job on Android.
 */
package com.torvirel.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiApplication;

import java.lang.reflect.Field;

public class ToastUtils {
    /**
     * Text view of the toast most recently built by getToast; it is replaced on every call, so it
     * must be styled right after that call.
     */
    static TextView mToastTV;
    static TextView m2LineTxtTitle;//2行的标题
    static TextView m2LineTxtSubTitle;//2行的副标题
    static TextView mGlobalPushToastTV;
    static TextView mGlobalToastTV;
    static ImageView mGlobalPushToastIcon;
    static Toast mGlobalToast = null;
    static Toast m2LineGlobalToast = null;
    static Toast mPushGlobalToast = null;

    public static Toast getGlobalToast() {
        // Built once, then reused by every showGlobal call.
        if (mGlobalToast == null) {
            SkyPaiApplication bApp = SkyPaiApplication.getInstance();
            // The application context lets the cached toast outlive any single activity.
            View layout = LayoutInflater.from(bApp).inflate(R.layout.custom_toast, null);
            mGlobalToastTV = layout.findViewById(R.id.toast_tv);
            mGlobalToast = new Toast(bApp);
            mGlobalToast.setView(layout);
            mGlobalToast.setGravity(Gravity.CENTER, 0, 0);
            mGlobalToast.setDuration(Toast.LENGTH_SHORT);
        }
        return mGlobalToast;
    }

    public static void showGlobalLong(String msg) {
        showGlobalLong(msg, true);
    }

    /**
     * The String and int overloads share one cached toast and text view, so a newer call replaces
     * the text of the previous one.
     */
    public static void showGlobalLong(String msg, boolean isSuccess) {
        getGlobalToast();
        mGlobalToastTV.setText(msg);
        mGlobalToast.setDuration(Toast.LENGTH_LONG);
        mGlobalToast.show();
    }

    public static void showGlobalLong(int msg) {
        showGlobalLong(msg, true);
    }

    public static void showGlobalLong(int msg, boolean isSuccess) {
        getGlobalToast();
        // setText(int) resolves a string resource id, so a number that is not a resource id throws
        // Resources.NotFoundException.
        mGlobalToastTV.setText(msg);
        mGlobalToast.setDuration(Toast.LENGTH_LONG);
        mGlobalToast.show();
    }

    public static void showLocalLong(String msg) {
        SkyPaiApplication activity = SkyPaiApplication.getInstance();
        View layout = LayoutInflater.from(activity).inflate(R.layout.custom_toast, null);
        // mGlobalToastTV now points at this one-off view; because mGlobalToast ends up null,
        // getGlobalToast replaces it on the next showGlobal call.
        mGlobalToastTV = layout.findViewById(R.id.toast_tv);
        // This builds a TOP-gravity toast in the global fields. Once shown, the cache is dropped,
        // so the next showGlobal call builds a centred one again.
        mGlobalToast = new Toast(activity);
        mGlobalToast.setView(layout);
        mGlobalToast.setGravity(Gravity.TOP, 0, 0);
        mGlobalToast.setDuration(Toast.LENGTH_SHORT);
        mGlobalToastTV.setText(msg);
        mGlobalToast.setDuration(Toast.LENGTH_LONG);
        mGlobalToast.show();
        mGlobalToast = null;
    }

    public static void showGlobalShort(String msg) {
        getGlobalToast();
        mGlobalToastTV.setText(msg);
        mGlobalToast.setDuration(Toast.LENGTH_SHORT);
        mGlobalToast.show();
    }

    public static void showGlobalShort(String msg, boolean isSuccess ) {
        getGlobalToast();
        mGlobalToastTV.setText(msg);
        mGlobalToast.setDuration(Toast.LENGTH_SHORT);
        mGlobalToast.show();
    }

    public static void showGlobalShort(int stringRes) {
        showGlobalShort(stringRes, true);
    }

    public static void showGlobalShort(int stringRes, boolean isSuccess) {
        getGlobalToast();
        mGlobalToastTV.setText(stringRes);
        mGlobalToast.setDuration(Toast.LENGTH_SHORT);
        mGlobalToast.show();
    }

    /**
     * Not cached: each call inflates a new layout and toast for the given context, centred and
     * short by default.
     */
    private static Toast getToast(Context activity) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.custom_toast, null);
        mToastTV = layout.findViewById(R.id.toast_tv);
        Toast toast = new Toast(activity);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        return toast;
    }

    public static void showLong(Context activity, String msg, boolean isSuccess) {
        Toast toast = getToast(activity);
        if (isSuccess) {
            mToastTV.setBackgroundResource(R.drawable.bg_b_8_round_8);
            mToastTV.setTextColor(Color.parseColor("#ffffff"));
        } else {
            mToastTV.setBackgroundResource(R.drawable.bg_b_8_round_8);
            mToastTV.setTextColor(Color.parseColor("#ffffff"));
        }
        mToastTV.setText(msg);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showLong(Context activity, int stringRes, boolean isSuccess) {
        Toast toast = getToast(activity);
        if (isSuccess) {
            mToastTV.setBackgroundResource(R.drawable.bg_b_8_round_8);
            mToastTV.setTextColor(Color.parseColor("#ffffff"));
        } else {
            mToastTV.setBackgroundResource(R.drawable.bg_b_8_round_8);
            mToastTV.setTextColor(Color.parseColor("#ffffff"));
        }
        mToastTV.setText(stringRes);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The message goes to the shared cached global toast, so it uses the application context
     * rather than the one passed in.
     */
    public static void showShort(Context activity, String msg, boolean isSuccess) {
        showGlobalShort(msg, isSuccess);
    }

    public static void showShort(Context activity, int stringRes, boolean isSuccess) {
        showGlobalShort(stringRes, isSuccess);
    }

    /**
     * Reads a field declared on obj's own runtime class, not one inherited from a superclass;
     * setAccessible allows private fields, and an unknown name throws NoSuchFieldException to the
     * caller.
     */
    private static Object getField(Object obj, String name) throws NoSuchFieldException, IllegalAccessException {
        Field f = obj.getClass().getDeclaredField(name);
        if (f != null) {
            f.setAccessible(true);
            return f.get(obj);
        }
        return null;
    }

    public static Toast getPushToast() {
        if (mPushGlobalToast == null) {
            SkyPaiApplication bApp = SkyPaiApplication.getInstance();
            // A separate layout with an icon next to the text, held by its own static views.
            View layout = LayoutInflater.from(bApp).inflate(R.layout.custom_toast_with_icon, null);
            mGlobalPushToastTV = layout.findViewById(R.id.toast_txt);
            mGlobalPushToastIcon = layout.findViewById(R.id.toast_icon);
            mPushGlobalToast = new Toast(bApp);
            mPushGlobalToast.setView(layout);
            mPushGlobalToast.setGravity(Gravity.CENTER, 0, 0);
            mPushGlobalToast.setDuration(Toast.LENGTH_SHORT);
        }
        return mPushGlobalToast;
    }

    public static void showPushGlobalShort(String msg, int iconRes) {
        getPushToast();
        mGlobalPushToastTV.setText(msg);
        // iconRes is a drawable resource id, replaced on each call since the toast is shared.
        mGlobalPushToastIcon.setImageResource(iconRes);
        mPushGlobalToast.setDuration(Toast.LENGTH_SHORT);
        mPushGlobalToast.show();
    }

    /**
     * Both lines are set on every call, so a previous subtitle never lingers.
     */
    public static void show2LineShort(String titleToastStr, String subTitleToastStr) {
        get2LineToast();
        m2LineTxtTitle.setText(titleToastStr);
        m2LineTxtSubTitle.setText(subTitleToastStr);
        // An empty subtitle hides its line so only the title shows; a null subtitle throws
        // NullPointerException here because equals is called on it.
        if(subTitleToastStr.equals("")){
            m2LineTxtSubTitle.setVisibility(View.GONE);
        }else {
            m2LineTxtSubTitle.setVisibility(View.VISIBLE);
        }
        m2LineGlobalToast.setDuration(Toast.LENGTH_LONG);
        m2LineGlobalToast.show();
    }

    public static Toast get2LineToast() {
        if (m2LineGlobalToast == null) {
            SkyPaiApplication bApp = SkyPaiApplication.getInstance();
            View layout = LayoutInflater.from(bApp).inflate(R.layout.custom_toast_2_line, null);
            m2LineTxtTitle = layout.findViewById(R.id.txt_title_toast_2_line);
            m2LineTxtSubTitle = layout.findViewById(R.id.txt_subtitle_toast_2_line);

            m2LineGlobalToast = new Toast(bApp);
            m2LineGlobalToast.setView(layout);
            m2LineGlobalToast.setGravity(Gravity.CENTER, 0, 0);
            // show2LineShort overrides this default duration on every call.
            m2LineGlobalToast.setDuration(Toast.LENGTH_SHORT);
        }
        return m2LineGlobalToast;
    }
}

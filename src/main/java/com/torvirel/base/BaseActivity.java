package com.torvirel.base;

import android.os.Bundle;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Sets the layout, then runs initView, initData and requestPermission in that order.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(lightStatusBar());
        setContentView(getLayoutResID());
        initView();
        initData();
        requestPermission();
    }

    /**
     * True gives dark status bar icons for a light background.
     */
    protected boolean lightStatusBar() {
        return false;
    }

    public abstract int getLayoutResID();

    public abstract void initView();

    public abstract void initData();

    public abstract void requestPermission();
}

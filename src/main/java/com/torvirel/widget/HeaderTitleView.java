/*
 * Inflates title_head_layout into this LinearLayout and wires back to finish the activity that
 * holds the view. Three setHeader forms set the title and the right-hand menu: hidden, as text
 * with a View.OnClickListener, or as an icon that calls an OnMenuClickListener.
 */
package com.torvirel.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetia.icast.mobile.R;

/**
 * A screen's title bar: back (finishes the activity), the title (attr title), and an optional menu
 * on the right, shown as text or as an icon.
 */
public class HeaderTitleView extends LinearLayout {

    private final TextView titleView;
    private final TextView menuView;

    public interface OnMenuClickListener {
        void onMenuClick();
    }

    public HeaderTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true, the layout's children become this view's own children, so the
        // findViewById calls below search inside them.
        LayoutInflater.from(context).inflate(R.layout.title_head_layout, this, true);
        titleView = findViewById(R.id.head_title);
        menuView = findViewById(R.id.header_menu);
        // The click casts getContext() to Activity, so the view must be inflated with an Activity
        // context.
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
    }

    public void setHeader(String title) {
        titleView.setText(title);
        // GONE rather than INVISIBLE, so the hidden menu takes no space in the bar.
        menuView.setVisibility(View.GONE);
    }

    public void setHeader(String title, String menu, View.OnClickListener listener) {
        titleView.setText(title);
        menuView.setText(menu);
        menuView.setVisibility(View.VISIBLE);
        menuView.setOnClickListener(listener);
    }

    /**
     * menuIcon is a drawable resource id placed to the left of the text; an id of 0 sets no
     * drawable.
     */
    public void setHeader(String title, int menuIcon, final OnMenuClickListener listener) {
        titleView.setText(title);
        // The text is cleared so that only the icon shows in the menu view.
        menuView.setText(null);
        menuView.setCompoundDrawablesWithIntrinsicBounds(menuIcon, 0, 0, 0);
        menuView.setVisibility(View.VISIBLE);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClick();
            }
        });
    }
}

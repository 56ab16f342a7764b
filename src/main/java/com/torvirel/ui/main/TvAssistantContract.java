/*
 * Declares the TV assistant screen's view and presenter. The presenter is started with start and
 * stopped with stopDiscovery. It gives the view the connected TV's label and an app list, reacts
 * to message events and clicks, and asks the view to open the device picker or to click the media
 * route button.
 */
package com.torvirel.ui.main;

import android.text.SpannableString;

import com.torvirel.entry.AppInfo;
import com.torvirel.entry.MessageEvent;

import java.util.ArrayList;

public interface TvAssistantContract {

    interface View {
        void setTvName(SpannableString modelInfoSpan);

        void setTvAppItems(ArrayList<AppInfo> items);

        void updateTvAppItems();

        void showWifiConnectDialog();

        void setGuideView(boolean isFirstRun);

        void mediaRoutePerformClick();

        void showFailed(boolean isShow);

        /**
         * Opens the TV picker.
         */
        void deviceButtonClick();
    }

    interface Presenter {
        void start();

        void stopDiscovery();

        void onMessageEvent(MessageEvent messageEvent);

        void getTvAppItems();

        void onViewClick(android.view.View view);
    }
}

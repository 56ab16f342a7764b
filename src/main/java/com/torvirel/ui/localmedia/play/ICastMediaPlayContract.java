/*
 * Declares the two sides of the screen that plays a list of local media on a TV. The presenter
 * receives the list and a start index through initCast, turns each user action (play and pause,
 * seek, volume and mute, repeat mode, previous and next) into a call, and is released through
 * onDestory. The view's setters take the results: the title, the progress, the volume bar and an
 * image resource for each control.
 */
package com.torvirel.ui.localmedia.play;

import com.torvirel.entry.DocumentInfo;

import java.util.List;

public interface ICastMediaPlayContract {

    interface View {
        /**
         * Shows the item at index of a list of size items.
         */
        void setMediaLayout(int index, int size);

        void setMediaRepeatImageRes(int resId);

        void setMediaVolumeImageRes(int resId);

        void setVolumeSeekBarProgress(int progress);

        void setMediaCoverImageRes(int resId);

        void setMediaTogglePlayPauseImageRes(int resId);

        void setMediaTitle(String title);

        /**
         * Both values are longs, so positions past Integer.MAX_VALUE milliseconds fit here, while
         * setPlayProgress takes an int.
         */
        void setMediaProgress(long current, long duration);
    }

    interface Presenter {
        void initCast(List<DocumentInfo> documentInfos, int index);

        void setStreamMute();

        void setStreamMute(boolean val);

        /**
         * val is a fraction from 0.0 to 1.0.
         */
        void setVolume(double val);

        /**
         * progress is a position in milliseconds.
         */
        void setPlayProgress(int progress);

        int getQueueRepeatMode();

        void setQueueRepeatMode(int repeatMode);

        void queuePrev();

        void togglePlayPause();

        void queueNext();

        void onDestory();

        void performanceOnClick(int id);
    }
}

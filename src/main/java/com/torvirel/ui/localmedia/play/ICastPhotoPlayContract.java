package com.torvirel.ui.localmedia.play;

import com.torvirel.entry.DocumentInfo;

import java.util.List;

public interface ICastPhotoPlayContract {

    interface View {
        void setView(int index, List<DocumentInfo> documentInfos);

        void setCurrentPhotoPosition(int position);

        /**
         * isAutoPlay is the current state, which the view flips.
         */
        void setAutoPlayImageResource(boolean isAutoPlay);
    }
}

/*
 * Binds local video files into rows of the shared media list: title, duration, human-readable size
 * and a cover image. Taps and the list itself are handled by TvCastBaseAdapter, which opens the
 * cast screen.
 */
package com.torvirel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obbetia.icast.mobile.R;
import com.torvirel.base.TvCastBaseAdapter;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.entry.VideoDocumentInfo;
import com.torvirel.utils.FileUtils;
import com.torvirel.utils.Utils;

public class VideoAdapter extends TvCastBaseAdapter {

    public VideoAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.documents_video_item_layout;
    }

    @Override
    protected void bind(View itemView, DocumentInfo documentInfo) {
        // Every item given to this adapter must be a VideoDocumentInfo, or this cast throws
        // ClassCastException.
        VideoDocumentInfo video = (VideoDocumentInfo) documentInfo;
        ((TextView) itemView.findViewById(R.id.video_title_tv)).setText(video.displayName);
        ((TextView) itemView.findViewById(R.id.video_duration_tv)).setText(Utils.formatDuration(Long.parseLong(video.duration)));
        ((TextView) itemView.findViewById(R.id.video_size_tv)).setText(FileUtils.convertToHumanReadableSize(mContext, video.size));
        // Glide loads the cover from the file path, showing the video placeholder until it
        // arrives.
        Glide.with(mContext).load(video.path).placeholder(R.drawable.video)
                .into((ImageView) itemView.findViewById(R.id.video_cover_iv));
    }
}

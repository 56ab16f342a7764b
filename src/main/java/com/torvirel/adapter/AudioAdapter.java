/*
 * Fills each audio row from its entry: the title, the artist, the duration formatted from its text
 * form, and the cover image. The base adapter inflates the row layout returned here and calls bind
 * for each item.
 */
package com.torvirel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obbetia.icast.mobile.R;
import com.torvirel.base.TvCastBaseAdapter;
import com.torvirel.entry.AudioDocumentInfo;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.utils.Utils;

public class AudioAdapter extends TvCastBaseAdapter {

    public AudioAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.documents_audio_item_layout;
    }

    @Override
    protected void bind(View itemView, DocumentInfo documentInfo) {
        // The adapter's data must hold only AudioDocumentInfo, or this cast throws.
        AudioDocumentInfo audio = (AudioDocumentInfo) documentInfo;
        ((TextView) itemView.findViewById(R.id.audio_title)).setText(audio.displayName);
        ((TextView) itemView.findViewById(R.id.audio_singer)).setText(audio.artist);
        ((TextView) itemView.findViewById(R.id.audio_duration)).setText(Utils.formatDuration(Long.parseLong(audio.duration)));
        // The default music image shows while the cover loads.
        Glide.with(mContext).load(audio.cover).placeholder(R.drawable.music_default)
                .into((ImageView) itemView.findViewById(R.id.audio_cover_image));
    }
}

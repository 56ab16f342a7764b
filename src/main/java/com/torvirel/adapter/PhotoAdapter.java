/*
 * Binds each photo entry to a thumbnail loaded from its path. A tap hands the whole list and the
 * tapped position to CastPhotoPlayActivity through its static list and an intent extra.
 */
package com.torvirel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obbetia.icast.mobile.R;
import com.torvirel.base.TvCastBaseAdapter;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.ui.localmedia.play.CastPhotoPlayActivity;

/**
 * Photo thumbnails; a tap opens the photo player at that photo.
 */
public class PhotoAdapter extends TvCastBaseAdapter {

    public PhotoAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.activity_photo_cast_item;
    }

    @Override
    protected void bind(View itemView, DocumentInfo documentInfo) {
        // The image icon shows while the thumbnail loads.
        Glide.with(mContext).load(documentInfo.path).placeholder(R.drawable.image_icon)
                .into((ImageView) itemView.findViewById(R.id.thumb));
    }

    @Override
    protected void onItemClick(int position) {
        // The shared static list is replaced with this adapter's items, so the player can page
        // through all of them.
        CastPhotoPlayActivity.photoDocumentInfos.clear();
        CastPhotoPlayActivity.photoDocumentInfos.addAll(mData);
        Intent intent = new Intent(mContext, CastPhotoPlayActivity.class);
        // The tapped position becomes the starting photo; for example, the third item passes 2.
        intent.putExtra(CastPhotoPlayActivity.CAST_INDEX, position);
        mContext.startActivity(intent);
    }
}

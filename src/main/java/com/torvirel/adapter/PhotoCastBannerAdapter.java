/*
 * Builds one full-size ImageView per page when the banner asks for a holder, and loads each page's
 * photo from its path with Glide when the banner binds that position. No layout file is inflated,
 * so the holder's own view is the image and onBindView casts it back. The banner receives its
 * photos through the constructor.
 */
package com.torvirel.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obbetia.icast.mobile.R;
import com.torvirel.entry.DocumentInfo;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

/**
 * One page per photo, the photo fitted into the page.
 */
public class PhotoCastBannerAdapter extends BannerAdapter<DocumentInfo, PhotoCastBannerAdapter.PhotoHolder> {

    /**
     * Glide requests are tied to this context rather than to each page's view.
     */
    private final Context mContext;

    public PhotoCastBannerAdapter(List<DocumentInfo> datas, Context context) {
        super(datas);
        mContext = context;
    }

    @Override
    public PhotoHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        // Each page fills its parent in both directions.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new PhotoHolder(imageView);
    }

    @Override
    public void onBindView(PhotoHolder holder, DocumentInfo data, int position, int size) {
        // The image icon shows while the photo loads.
        Glide.with(mContext).load(data.path).placeholder(R.drawable.image_icon).into((ImageView) holder.itemView);
    }

    /**
     * Adds nothing to ViewHolder; it only gives the ImageView a holder type.
     */
    static class PhotoHolder extends RecyclerView.ViewHolder {
        PhotoHolder(ImageView itemView) {
            super(itemView);
        }
    }
}

/*
 * A BaseAdapter over a list of DocumentInfo. Each row shows a thumbnail that Glide loads from the
 * document's path, with image_icon shown until the load finishes. Item ids are simply the row
 * positions.
 */
package com.wgallery.sample.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obbetia.icast.mobile.R;
import com.torvirel.entry.DocumentInfo;

import java.util.List;

/**
 * The thumbnails of the photo player's gallery.
 */
public class SimpleAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * The caller's list is kept, not copied, so changes to it show only after the adapter is told
     * the data set changed.
     */
    private final List<DocumentInfo> mData;

    public SimpleAdapter(Context context, List<DocumentInfo> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list supplies one. Glide's load into the same ImageView
        // replaces any earlier request for it, so a recycled row shows its own image.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.adapter_sample, parent, false);
        Glide.with(mContext).load(mData.get(position).path).placeholder(R.drawable.image_icon)
                .into((ImageView) view.findViewById(R.id.thumb));
        return view;
    }
}

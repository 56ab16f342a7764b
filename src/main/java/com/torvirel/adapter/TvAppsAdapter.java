/*
 * Shows the TV's apps as a list of names, one row per AppInfo held in an in-memory list.
 */
package com.torvirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.icast.mobile.R;
import com.torvirel.entry.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV's apps, by name.
 */
public class TvAppsAdapter extends RecyclerView.Adapter<TvAppsAdapter.ViewHolder> {

    private final Context mContext;
    private final List<AppInfo> mData = new ArrayList<>();

    public TvAppsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Neither clear nor addAll notifies the RecyclerView, so the caller must call a notify method
     * after changing the data.
     */
    public void clear() {
        mData.clear();
    }

    public void addAll(List<AppInfo> items) {
        mData.addAll(items);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.tv_apps_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only the app's name is shown; a tap does nothing here.
        holder.title.setText(mData.get(position).name);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.apps_item_title);
        }
    }
}

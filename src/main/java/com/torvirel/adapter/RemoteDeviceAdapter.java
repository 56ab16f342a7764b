/*
 * Keeps the discovered TVs in an in-memory list and shows one row per TV. add, addAll, remove and
 * clear each change the list and send the matching RecyclerView notification. Binding asks
 * RemoteDeviceManager for its connected device to set each row's marker, and a tap passes that
 * row's DeviceInfo to the same manager's connect.
 */
package com.torvirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.obbetia.icast.mobile.R;
import com.torvirel.remote.RemoteDeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The TVs found for the remote; the connected one is marked, and a tap connects a TV.
 */
public class RemoteDeviceAdapter extends RecyclerView.Adapter<RemoteDeviceAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Row order is the order items were added.
     */
    private final List<DeviceInfo> mData = new ArrayList<>();

    public RemoteDeviceAdapter(Context context) {
        mContext = context;
    }

    /**
     * Returns the live list, not a copy; changes made through it send no notification to the
     * RecyclerView.
     */
    public List<DeviceInfo> getmData() {
        return mData;
    }

    public void addAll(List<DeviceInfo> items) {
        mData.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends at the end, so the new row's index is the old size; with 3 TVs listed, the new one
     * is inserted at position 3.
     */
    public void add(DeviceInfo item) {
        mData.add(item);
        notifyItemInserted(mData.size() - 1);
    }

    /**
     * indexOf matches by equals and finds only the first equal entry; an item not in the list
     * gives -1 and nothing changes.
     */
    public void remove(DeviceInfo item) {
        int position = mData.indexOf(item);
        if (position >= 0) {
            mData.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.remote_device_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final DeviceInfo deviceInfo = mData.get(position);
        holder.name.setText(deviceInfo.getName());
        // The marker is decided at bind time, so a row shows a new connection only once it is
        // bound again.
        boolean connected = deviceInfo.equals(RemoteDeviceManager.getInstance().getConnectedDevice());
        holder.status.setVisibility(connected ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this row's DeviceInfo, so a recycled holder connects the
                // device it was last bound to.
                RemoteDeviceManager.getInstance().connect(deviceInfo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View status;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.remote_device_title);
            status = itemView.findViewById(R.id.status);
        }
    }
}

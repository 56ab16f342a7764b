/*
 * Holds a growing list of local media files and inflates one row layout for all of them.
 * Subclasses supply the layout and fill each row in bind. A tap sends the whole list, with the
 * tapped index, to CastMediaPlayActivity.
 */
package com.torvirel.base;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torvirel.entry.DocumentInfo;
import com.torvirel.ui.localmedia.play.CastMediaPlayActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of local media files; a tap opens the cast screen with the whole list at that item.
 */
public abstract class TvCastBaseAdapter extends RecyclerView.Adapter<TvCastBaseAdapter.ViewHolder> {

    protected final Context mContext;
    protected final List<DocumentInfo> mData = new ArrayList<>();

    public TvCastBaseAdapter(Context context) {
        mContext = context;
    }

    /**
     * Only appends; the range notification starts at the old size, so 5 items plus 3 new ones
     * gives notifyItemRangeInserted(5, 3).
     */
    public void addAll(List<DocumentInfo> items) {
        int start = mData.size();
        mData.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    protected abstract int getItemLayout();

    protected abstract void bind(View itemView, DocumentInfo documentInfo);

    /**
     * The list is copied into an ArrayList because the Serializable overload of putExtra needs a
     * Serializable type, and the screen receives a snapshot of the data as of the tap.
     */
    protected void onItemClick(int position) {
        Intent intent = new Intent(mContext, CastMediaPlayActivity.class);
        intent.putExtra(CastMediaPlayActivity.CAST_DOC_INFO_LIST, new ArrayList<>(mData));
        intent.putExtra(CastMediaPlayActivity.CAST_INDEX, position);
        mContext.startActivity(intent);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(getItemLayout(), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        bind(holder.itemView, mData.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it matches the item currently shown by this
                // holder.
                onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

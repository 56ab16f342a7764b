/*
 * Shows a fixed set of four home tiles, built from parallel arrays indexed by adapter position,
 * and routes each tap. A tap with no TV connected goes to the listener's onCastClick whichever
 * tile it is. When connected, tile 0 starts mirroring unless the listener reports mirroring
 * already on, and the media tiles first pass MainActivity.checkPermission, then open
 * DocumentsActivity for their document type. Without a listener set, taps do nothing.
 */
package com.torvirel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.icast.mobile.R;
import com.torvirel.ui.localmedia.doc.DocumentsActivity;
import com.torvirel.ui.main.MainActivity;
import com.torvirel.utils.CastUtils;

/**
 * The home tiles: screen mirror, photos, videos, music.
 */
public class TvCastAdapter extends RecyclerView.Adapter<TvCastAdapter.ViewHolder> {

    /**
     * TITLES, ICONS, PERMISSION_TYPES and DOC_TYPES must stay the same length and order;
     * TITLES.length sets the tile count.
     */
    private static final int[] TITLES = {R.string.screen_mirror, R.string.photo_for_screen,
            R.string.movie_for_screen, R.string.music_for_screen};
    private static final int[] ICONS = {R.drawable.mirror_icon, R.drawable.photo_image,
            R.drawable.video_icon, R.drawable.audio_icon};
    /**
     * For each media tile: the type MainActivity.checkPermission takes, and the doc_type shown.
     */
    private static final int[] PERMISSION_TYPES = {0, 0, 1, 2};
    /**
     * Entry 0 is never read, since tile 0 is handled as the mirror tile before the document arrays
     * are used.
     */
    private static final int[] DOC_TYPES = {0, DocumentsActivity.DOC_PHOTO_TYPE,
            DocumentsActivity.DOC_VIDEO_TYPE, DocumentsActivity.DOC_AUDIO_TYPE};

    private final Context mContext;
    private onCastClickListener onCastClickListener;

    public interface onCastClickListener {
        /**
         * A tile tapped with no TV connected.
         */
        void onCastClick(View view);

        /**
         * Called only for the mirror tile, with a TV connected and checkMirrorStatus having
         * returned false.
         */
        void onMirrirBtnOnClick();

        /**
         * True when mirroring is on and the exit dialog has been shown instead.
         */
        boolean checkMirrorStatus();
    }

    public TvCastAdapter(Context context) {
        mContext = context;
    }

    public void setOnCastClickListener(onCastClickListener listener) {
        onCastClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.tv_cast_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.image.setImageResource(ICONS[position]);
        holder.title.setText(TITLES[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound, so it
                // follows the holder if the rows move.
                onTileClick(v, holder.getAdapterPosition());
            }
        });
    }

    private void onTileClick(View view, int position) {
        if (onCastClickListener == null) {
            return;
        }
        // Connection is checked before the tile, so every tile reports to onCastClick while no TV
        // is connected.
        if (!CastUtils.getCastConnectStatus(mContext)) {
            onCastClickListener.onCastClick(view);
        } else if (position == 0) {
            // checkMirrorStatus is asked first; when it returns true it has shown the exit dialog
            // and mirroring is not started again.
            if (!onCastClickListener.checkMirrorStatus()) {
                onCastClickListener.onMirrirBtnOnClick();
            }
        } else if (MainActivity.checkPermission(PERMISSION_TYPES[position])) {
            Intent intent = new Intent(mContext, DocumentsActivity.class);
            intent.putExtra(DocumentsActivity.DOC_TYPE, DOC_TYPES[position]);
            mContext.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        return TITLES.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.tv_cast_item_image);
            title = itemView.findViewById(R.id.tv_cast_item_title);
        }
    }
}

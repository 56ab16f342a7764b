/*
 * Lists the image folders from FileUtils.getFloder in a RecyclerView. Each row shows the folder's
 * last path segment, its photo count and its first photo as a cover. Tapping a row copies that
 * folder's photos into the static mImgs and opens DocumentsActivity in its second-level photo
 * mode. The photos reach that screen through mImgs, not through the Intent.
 */
package com.torvirel.ui.localmedia.doc;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obbetia.icast.mobile.R;
import com.torvirel.base.BaseActivity;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.entry.ImageFolderInfo;
import com.torvirel.utils.FileUtils;
import com.torvirel.widget.HeaderTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo folders of the photo list; a folder opens the photo list of that folder alone.
 */
public class PhotoFoldersActivity extends BaseActivity {

    /**
     * The photos of the folder picked last, read by DocumentsActivity's folder view.
     */
    public static List<DocumentInfo> mImgs = new ArrayList<>();
    /**
     * initData attaches the adapter to this, so it needs initView to have run first.
     */
    private RecyclerView folderList;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_image_folders;
    }

    @Override
    public void initView() {
        HeaderTitleView headerTitleView = findViewById(R.id.head_title_view);
        headerTitleView.setHeader(getResources().getString(R.string.folder));
        folderList = findViewById(R.id.folder_recyclerview);
        folderList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void initData() {
        // The folders are read on each call and handed to a new adapter.
        folderList.setAdapter(new FolderAdapter(FileUtils.getFloder()));
    }

    @Override
    public void requestPermission() {
    }

    private void openFolder(ImageFolderInfo folder) {
        // Clearing first replaces the previous folder's photos instead of appending to them; the
        // list object stays the same, so every holder of it sees the change.
        mImgs.clear();
        mImgs.addAll(folder.imgs);
        Intent intent = new Intent(this, DocumentsActivity.class);
        // This extra puts DocumentsActivity in its folder mode, which shows mImgs.
        intent.putExtra(DocumentsActivity.DOC_TYPE, DocumentsActivity.DOC_PHOTO_Level2_TYPE);
        startActivity(intent);
    }

    private class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<ImageFolderInfo> folders;

        FolderAdapter(List<ImageFolderInfo> folders) {
            this.folders = folders;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(PhotoFoldersActivity.this).inflate(R.layout.activity_image_floder_item, parent, false);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the row's
            // views are looked up again on every bind instead of being cached.
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final ImageFolderInfo folder = folders.get(position);
            // For example, /storage/emulated/0/DCIM/Camera shows Camera, and a title without a
            // slash is shown whole, since lastIndexOf returns -1.
            String title = folder.getTitle();
            ((TextView) holder.itemView.findViewById(R.id.filename)).setText(title.substring(title.lastIndexOf('/') + 1));
            ((TextView) holder.itemView.findViewById(R.id.num)).setText(String.valueOf(folder.getCount()));
            // get(0) needs every folder to hold at least one photo.
            Glide.with(PhotoFoldersActivity.this).load(folder.imgs.get(0).path).placeholder(R.drawable.image_icon)
                    .into((ImageView) holder.itemView.findViewById(R.id.iv));
            // The listener is set again on every bind, so a recycled row opens the folder it now
            // shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolder(folder);
                }
            });
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }
    }
}

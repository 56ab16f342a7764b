/*
 * Lists local audio, video or photos in a RecyclerView, with the kind chosen by the DOC_TYPE
 * extra. For the first three kinds it queries FileUtils on an RxJava io thread. The result comes
 * back on the main thread and goes both into the adapter and into the static documentInfoList,
 * which CastPhotoPlayActivity-related code also shares. The folder kind skips the query and shows
 * PhotoFoldersActivity.mImgs instead. On destroy, the load is disposed and the shared static lists
 * are cleared, except for the folder kind. Glide loading pauses while the list scrolls, and a
 * DeviceDisconnectMsg closes the screen.
 */
package com.torvirel.ui.localmedia.doc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obbetia.icast.mobile.R;
import com.torvirel.adapter.AudioAdapter;
import com.torvirel.adapter.PhotoAdapter;
import com.torvirel.adapter.VideoAdapter;
import com.torvirel.base.BaseActivity;
import com.torvirel.base.TvCastBaseAdapter;
import com.torvirel.bean.DeviceDisconnectMsg;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.ui.localmedia.play.CastPhotoPlayActivity;
import com.torvirel.utils.FileUtils;
import com.torvirel.widget.HeaderTitleView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DocumentsActivity extends BaseActivity {
    public static final String TAG = "DocumentsActivity";

    public static final String DOC_TYPE = "doc_type";
    public static final int DOC_AUDIO_TYPE = 0;//audio
    public static final int DOC_VIDEO_TYPE = 1;//video
    public static final int DOC_PHOTO_TYPE = 2;//photo all
    public static final int DOC_PHOTO_Level2_TYPE = 3;//photo folder specific
    /**
     * Static and shared across instances. getMediaDoc appends to it rather than replacing it, so
     * it depends on onDestroy clearing it to avoid holding items twice.
     */
    public static List<DocumentInfo> documentInfoList = new ArrayList<>();
    private RecyclerView documentList;
    private HeaderTitleView headerTitleView;
    /**
     * Stays audio when the intent carries no DOC_TYPE extra.
     */
    private int docType = DOC_AUDIO_TYPE;
    private TvCastBaseAdapter adapter;
    /**
     * Set in onSubscribe so onDestroy can cancel a query still running.
     */
    private Disposable loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so docType holds the requested kind before any code that
        // super.onCreate triggers.
        docType = getIntent().getIntExtra(DOC_TYPE, DOC_AUDIO_TYPE);
        super.onCreate(savedInstanceState);
        // The guard keeps EventBus from being asked to register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running delivers nothing once the screen is gone.
        if (loading != null) {
            loading.dispose();
        }
        // The folder kind did not fill these lists, so it leaves them as they are.
        if (docType != DOC_PHOTO_Level2_TYPE) {
            if (CastPhotoPlayActivity.photoDocumentInfos != null) {
                CastPhotoPlayActivity.photoDocumentInfos.clear();
            }
            if (documentInfoList != null) {
                documentInfoList.clear();
            }
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_documents_layout;
    }

    @Override
    public void initView() {
        headerTitleView = findViewById(R.id.head_title_view);
        if (docType == DOC_AUDIO_TYPE) {
            headerTitleView.setHeader(getResources().getString(R.string.music));
        } else if (docType == DOC_VIDEO_TYPE) {
            headerTitleView.setHeader(getResources().getString(R.string.video));
        } else if (docType == DOC_PHOTO_TYPE) {
            // Only the all-photos kind gets a second header action, which opens the folder picker.
            headerTitleView.setHeader(getResources().getString(R.string.albums), getResources().getString(R.string.folder), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(DocumentsActivity.this, PhotoFoldersActivity.class);
                    startActivity(intent);
                }
            });
        } else if (docType == DOC_PHOTO_Level2_TYPE) {
            headerTitleView.setHeader(getResources().getString(R.string.albums));
        }
        documentList = findViewById(R.id.documents_list);
    }

    @Override
    public void initData() {
        // Safe to start before the adapter exists. observeOn posts onNext to the main thread, and
        // initData is already running there, so delivery waits until initData returns and the
        // adapter is set.
        if (docType != DOC_PHOTO_Level2_TYPE) {
            getMediaDoc(docType);
        }

        if (docType == DOC_AUDIO_TYPE) {
            // Audio shows as a single column, video as a 2-column grid, and both photo kinds as
            // 4-column grids.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            documentList.setLayoutManager(layoutManager);
            adapter = new AudioAdapter(this);
        } else if (docType == DOC_VIDEO_TYPE) {
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);
            documentList.setLayoutManager(layoutManager);
            adapter = new VideoAdapter(this);
        } else if (docType == DOC_PHOTO_TYPE) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
            documentList.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this);
        } else if (docType == DOC_PHOTO_Level2_TYPE) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
            documentList.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this);
            // The folder kind fills the adapter at once from PhotoFoldersActivity's static list,
            // with no background query.
            adapter.addAll(PhotoFoldersActivity.mImgs);
        }
        documentList.setAdapter(adapter);
        documentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide.with rejects a destroyed activity, so late scroll callbacks return early.
                if (isDestroyed()) {
                    return;
                }
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Image loads resume only once scrolling stops. Dragging and settling
                        // pause them, so bitmaps are not fetched for rows flying past.
                        Glide.with(DocumentsActivity.this).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(DocumentsActivity.this).pauseRequests();
                        break;
                }
            }
        });
    }

    @Override
    public void requestPermission() {

    }

    /**
     * Requires adapter to be set, which initData does before any result can arrive.
     */
    public void setMediaDatas(List<DocumentInfo> mediaDatas) {
        adapter.addAll(mediaDatas);
    }

    private void getMediaDoc(final int type) {
        Observable.create(new ObservableOnSubscribe<List<DocumentInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<DocumentInfo>> emitter) throws Exception {
                // Any type other than audio, video or all-photos emits no list and only completes.
                if (type == DOC_AUDIO_TYPE) {
                    emitter.onNext(FileUtils.getAudios(DocumentsActivity.this));
                } else if (type == DOC_VIDEO_TYPE) {
                    emitter.onNext(FileUtils.getVideos(DocumentsActivity.this));
                } else if (type == DOC_PHOTO_TYPE) {
                    emitter.onNext(FileUtils.getPhotos(DocumentsActivity.this));
                }
                emitter.onComplete();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())//指定观察者线程
                .subscribeOn(Schedulers.io())//指定被观察者线程
                .subscribe(new Observer<List<DocumentInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeping the Disposable lets onDestroy stop delivery to a closed screen.
                        loading = d;
                    }

                    @Override
                    public void onNext(List<DocumentInfo> documentInfos) {
                        setMediaDatas(documentInfos);
                        // The same list goes to both the adapter and the shared static list, so
                        // both hold the loaded items.
                        documentInfoList.addAll(documentInfos);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed query is only logged. The list stays empty and no message is
                        // shown to the user.
                        Log.e(TAG, "loading the media failed", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated leaves the options menu empty.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceDisconnect(DeviceDisconnectMsg event) {
        Log.d(TAG, "handleDeviceDisconnect");
        // Runs on the main thread because of ThreadMode.MAIN, so finish is called from the UI
        // thread.
        finish();
    }
}

/*
 * Casts a set of photos, showing the large image in a banner and small images in a thumbnail
 * gallery, both over the static photoDocumentInfos list, which must be filled before launch. The
 * starting index comes from the intent. CastPhotoPlayPresenter drives casting and auto-play, and
 * EventBus messages report load failures and auto-play ticks. Selecting a thumbnail moves the
 * banner after a one-second delay. Selecting a banner page selects the matching thumbnail and,
 * unless auto-play is on, casts that picture.
 */
package com.torvirel.ui.localmedia.play;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obbetia.icast.mobile.R;
import com.torvirel.adapter.PhotoCastBannerAdapter;
import com.torvirel.adapter.PhotoCastThumbAdapter;
import com.torvirel.base.BaseActivity;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.entry.MessageEvent;
import com.torvirel.utils.CastUtils;
import com.torvirel.widget.HeaderTitleView;
import com.wgallery.android.WGallery;
import com.wgallery.sample.adapter.SimpleAdapter;
import com.wgallery.us.feras.ecogallery.EcoGalleryAdapterView;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnPageChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CastPhotoPlayActivity extends BaseActivity implements View.OnClickListener, ICastPhotoPlayContract.View, EcoGalleryAdapterView.OnItemClickListener {

    public final static String CAST_DOC_INFO_LIST = "doc_info_list";
    public final static String CAST_DOC_INFO = "doc_info";
    public final static String CAST_INDEX = "doc_index";
    private final String TAG = "CastPhotoPlayActivity";

    /**
     * Filled by the launching code before start; the gallery and banner adapters both read this
     * list.
     */
    public static List<DocumentInfo> photoDocumentInfos = new ArrayList<>();
    private CastPhotoPlayPresenter presenter;
    private PhotoCastThumbAdapter adapter;

    private WGallery photoGalleryThumb;
    private Banner photoBannerView;
    private ImageView photoAutoPlay;

    /**
     * Static, so it outlives the activity; onDestroy resets it so a new launch starts with
     * auto-play off.
     */
    public static boolean isAutoPlay = false;
    private HeaderTitleView headerTitleView;

    /**
     * Last page shown; onResume restores the banner to it.
     */
    private int playIndex = 0;

    private static final int MESSAGE_SET_CURRENT_ITEM = 99990000;

    /**
     * Handles only the delayed thumbnail-to-banner move, recording the target as playIndex before
     * moving the banner.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SET_CURRENT_ITEM:
                    playIndex = (Integer) msg.obj;
                    photoBannerView.setCurrentItem((Integer) msg.obj);

                    break;
            }
        }
    };

    @Override
    public int getLayoutResID() {
        return R.layout.activity_cast_photo_layout;
    }

    @Override
    public void initView() {
        photoGalleryThumb = findViewById(R.id.photo_gallery_thumb);
        adapter = new PhotoCastThumbAdapter(this);
        // The gallery shows this SimpleAdapter; the PhotoCastThumbAdapter field is the one setView
        // fills.
        SimpleAdapter adapter = new SimpleAdapter(this, photoDocumentInfos);

        photoGalleryThumb.setAdapter(adapter);
        photoGalleryThumb.setOnItemSelectedListener(new OnThumbOnScrollListener());
        photoGalleryThumb.setOnItemClickListener(this);
        photoBannerView = findViewById(R.id.photo_banner_view);
        photoBannerView.addBannerLifecycleObserver(this)//添加生命周期观察者
                .setAdapter(new PhotoCastBannerAdapter(photoDocumentInfos, this), false);
        photoBannerView.addOnPageChangeListener(new onPageChangeListener());
        // Automatic looping is off and the banner is stopped, so pages change only by swipe or by
        // code.
        photoBannerView.setScrollTime(900);
        photoBannerView.isAutoLoop(false);
        photoBannerView.stop();
        photoAutoPlay = findViewById(R.id.photo_auto_play);
        photoAutoPlay.setImageResource(R.drawable.image_play);
        photoAutoPlay.setOnClickListener(this);
        headerTitleView = findViewById(R.id.head_title_view);
        headerTitleView.setHeader(getResources().getString(R.string.albums), R.drawable.dlna_stop, new HeaderTitleView.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
                // Stops casting on the receiver before closing the screen.
                CastUtils.stopCast(CastPhotoPlayActivity.this);
                finish();
            }
        });
    }

    @Override
    public void requestPermission() {

    }

    @Override
    public void initData() {
        // Registered before the presenter starts casting, so events posted during setup are
        // received; onDestroy unregisters.
        EventBus.getDefault().register(this);
        playIndex = getIntent().getIntExtra(CAST_INDEX, 0);
        presenter = new CastPhotoPlayPresenter(this, this);
        presenter.initCast(photoDocumentInfos, playIndex);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // The failure event shows a toast. The auto-play event schedules the next step. The finish
        // event schedules once more and then stops auto-play through
        // setAutoPlayImageResource(true), which removes pending messages.
        switch (event.what) {
            case 10000002:
                Log.i(TAG, "EVENT_CAST_FAIL");
                Toast.makeText(this, R.string.load_failed, Toast.LENGTH_LONG).show();
                break;
            case 10000004:
                Log.i(TAG, "EVENT_CAST_AUTO_PLAY");
                presenter.sendAutoPlayHandlerMessage();
                break;
            case 10000005:
                Log.i(TAG, "EVENT_CAST_AUTO_PLAY_FINISH");
                presenter.sendAutoPlayHandlerMessage();
                setAutoPlayImageResource(true);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.photo_auto_play) {
            // Passes the current state, so each click toggles auto-play.
            setAutoPlayImageResource(isAutoPlay);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the saved page without animation.
        photoBannerView.setCurrentItem(playIndex, false);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static flag and removes pending presenter and handler messages, so nothing
        // fires after destruction.
        isAutoPlay = false;
        if (presenter != null) {
            presenter.removeAutoPlayHandlerMessage();
        }
        handler.removeMessages(MESSAGE_SET_CURRENT_ITEM);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setView(int index, List<DocumentInfo> documentInfos) {
        // The index argument is ignored; selection uses playIndex.
        adapter.addAll(documentInfos);
        photoGalleryThumb.setSelection(playIndex);
    }

    @Override
    public void setCurrentPhotoPosition(int position) {
        photoBannerView.setCurrentItem(position);
    }

    @Override
    public void setAutoPlayImageResource(boolean isAutoPlay) {
        if (!isAutoPlay) {
            photoAutoPlay.setImageResource(R.drawable.image_pause);
            presenter.sendAutoPlayHandlerMessage();
            this.isAutoPlay = true;
        } else {
            presenter.removeAutoPlayHandlerMessage();
            photoAutoPlay.setImageResource(R.drawable.image_play);
            this.isAutoPlay = false;
        }
    }

    @Override
    public void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
        // Tapping a thumbnail during auto-play stops it.
        if (isAutoPlay) {
            setAutoPlayImageResource(true);
        }
    }

    class onPageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the thumbnail and playIndex in step with the banner. The picture is cast here
            // only while auto-play is off.
            photoGalleryThumb.setSelection(position);
            playIndex = position;
            if (presenter != null && !isAutoPlay) {
                presenter.playPicture(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    //缩略图选中后延时切换大图
    class OnThumbOnScrollListener implements EcoGalleryAdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, final int position, long id) {

            // Cancelling the pending move means quick scrolling applies only the last selection;
            // choosing 2 then 5 within a second moves the banner to 5 only, one second after the
            // second choice.
            handler.removeMessages(MESSAGE_SET_CURRENT_ITEM);
            Message msg = new Message();
            msg.what = MESSAGE_SET_CURRENT_ITEM;
            msg.obj = position;
            handler.sendMessageDelayed(msg, 1000);
        }

        @Override
        public void onNothingSelected(EcoGalleryAdapterView<?> parent) {

        }
    }
}

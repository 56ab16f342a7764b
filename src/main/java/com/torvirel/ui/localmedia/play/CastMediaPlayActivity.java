/*
 * A screen that plays local music or video on the connected TV. It wires the buttons and two
 * sliders to CastMediaPlayPresenter, and implements the view methods the presenter calls to update
 * the title, icons, volume and progress. initData reads the document list and start index from the
 * Intent and hands them to the presenter. It also registers with EventBus, so volume changes made
 * elsewhere and disconnects reach this screen on the main thread. Click ids go to the presenter
 * unchanged, so the presenter decides what each button does.
 */
package com.torvirel.ui.localmedia.play;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;
import com.torvirel.base.BaseActivity;
import com.torvirel.bean.DeviceDisconnectMsg;
import com.torvirel.bean.DeviceVolStatusMsg;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.utils.Utils;
import com.torvirel.widget.HeaderTitleView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Plays a list of local music or videos on the TV, started at CAST_INDEX of CAST_DOC_INFO_LIST.
 */
public class CastMediaPlayActivity extends BaseActivity implements ICastMediaPlayContract.View, View.OnClickListener {

    /**
     * The Intent must carry a Serializable List of DocumentInfo under this key; setMediaLayout
     * indexes into it.
     */
    public final static String CAST_DOC_INFO_LIST = "doc_info_list";
    /**
     * Optional; a missing index starts playback at item 0.
     */
    public final static String CAST_INDEX = "doc_index";

    /**
     * The volume slider's last position, from 0 to 100.
     */
    public static int mVolProgress;

    /**
     * Created in initData and used by the slider and click listeners set in initView, which fire
     * only on user input.
     */
    private CastMediaPlayPresenter presenter;
    private List<DocumentInfo> documentInfos;
    private HeaderTitleView headerTitleView;
    private ImageView coverImageView;
    private TextView titleTextView;
    private ImageView volumeImageView;
    private SeekBar volumeSeekBar;
    private ImageView loopImageView;
    private ImageView previousImageView;
    private ImageView playPauseImageView;
    private ImageView nextImageView;
    private SeekBar progressSeekBar;
    private TextView currentTimeTextView;
    private TextView durationTimeTextView;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_cast_play_layout;
    }

    @Override
    public void initView() {
        headerTitleView = findViewById(R.id.head_title_view);
        coverImageView = findViewById(R.id.media_cover_image_view);
        titleTextView = findViewById(R.id.media_title_text_view);
        volumeImageView = findViewById(R.id.media_volume_iv);
        volumeSeekBar = findViewById(R.id.media_vol_seek_bar);
        loopImageView = findViewById(R.id.media_loop_iv);
        previousImageView = findViewById(R.id.media_previous);
        playPauseImageView = findViewById(R.id.media_toggle_play_pause);
        nextImageView = findViewById(R.id.media_next);
        progressSeekBar = findViewById(R.id.media_progress_bar);
        currentTimeTextView = findViewById(R.id.current_time_textView);
        durationTimeTextView = findViewById(R.id.duration_time_textView);
        // floatingBtn has no field of its own; all six views share this activity's onClick.
        for (int id : new int[]{R.id.media_volume_iv, R.id.media_loop_iv, R.id.media_previous,
                R.id.media_toggle_play_pause, R.id.media_next, R.id.floatingBtn}) {
            findViewById(id).setOnClickListener(this);
        }
        // Volume is sent only when the thumb is released, so a drag sends one request; a position
        // of 40 reaches the presenter as 0.4.
        volumeSeekBar.setOnSeekBarChangeListener(new SliderListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored before the call, so the static value matches what was sent.
                mVolProgress = seekBar.getProgress();
                presenter.setVolume(mVolProgress / 100.0);
            }
        });
        progressSeekBar.setOnSeekBarChangeListener(new SliderListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent in the same units as the duration that setMediaProgress set as the slider's
                // maximum.
                presenter.setPlayProgress(seekBar.getProgress());
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initData() {
        // Registered here and unregistered in onDestroy; EventBus rejects a second registration of
        // the same subscriber.
        EventBus.getDefault().register(this);
        // The cast is unchecked, and the result is null when the extra is missing.
        documentInfos = (List<DocumentInfo>) getIntent().getSerializableExtra(CAST_DOC_INFO_LIST);
        presenter = new CastMediaPlayPresenter(this, this);
        presenter.initCast(documentInfos, getIntent().getIntExtra(CAST_INDEX, 0));
    }

    @Override
    public void requestPermission() {
    }

    @Override
    public void onClick(View view) {
        presenter.performanceOnClick(view.getId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered before the presenter is torn down, so no later event reaches a destroyed
        // presenter.
        EventBus.getDefault().unregister(this);
        presenter.onDestory();
    }

    /**
     * The volume or mute of the TV changed elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceVolStatus(DeviceVolStatusMsg msg) {
        // The level is read from the connected device, not from the message; with no device
        // connected, nothing changes.
        DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
        if (deviceInfo != null) {
            setVolumeSeekBarProgress(deviceInfo.getVolume());
            // Mute only swaps the icon and leaves the slider where it is.
            setMediaVolumeImageRes(deviceInfo.isMute() ? R.drawable.volume_off : R.drawable.volume);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceDisconnect(DeviceDisconnectMsg msg) {
        // The presenter is told first, then the screen closes.
        presenter.onDisconnected();
        finish();
    }

    @Override
    public void setMediaLayout(int index, int size) {
        DocumentInfo documentInfo = documentInfos.get(index);
        headerTitleView.setHeader(documentInfo.displayName);
        titleTextView.setText(documentInfo.displayName);
        // Previous is enabled after the first item, and next whenever the list holds more than one
        // item; for example, index 0 of 3 greys previous and enables next, and index 2 of 3
        // enables both.
        previousImageView.setImageResource(index > 0 ? R.drawable.media_prev : R.drawable.media_prev_grey);
        nextImageView.setImageResource(size > 1 ? R.drawable.media_next : R.drawable.media_next_grey);
    }

    @Override
    public void setMediaRepeatImageRes(int resId) {
        loopImageView.setImageResource(resId);
    }

    @Override
    public void setMediaVolumeImageRes(int resId) {
        volumeImageView.setImageResource(resId);
    }

    @Override
    public void setVolumeSeekBarProgress(int progress) {
        // Keeps the static value in step with updates that come from the presenter or the TV, not
        // from the slider.
        mVolProgress = progress;
        volumeSeekBar.setProgress(progress);
    }

    @Override
    public void setMediaCoverImageRes(int resId) {
        coverImageView.setImageResource(resId);
    }

    @Override
    public void setMediaTogglePlayPauseImageRes(int resId) {
        playPauseImageView.setImageResource(resId);
    }

    @Override
    public void setMediaTitle(String title) {
        titleTextView.setText(title);
    }

    @Override
    public void setMediaProgress(long current, long duration) {
        // The maximum is set before the progress because SeekBar clamps progress to its current
        // maximum; both values must fit in an int.
        progressSeekBar.setMax((int) duration);
        progressSeekBar.setProgress((int) current);
        currentTimeTextView.setText(Utils.formatDuration(current));
        durationTimeTextView.setText(Utils.formatDuration(duration));
    }

    /**
     * Empty bodies for the two callbacks this screen does not use, so each slider overrides only
     * onStopTrackingTouch.
     */
    private abstract static class SliderListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
    }
}

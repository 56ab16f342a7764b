/*
 * Drives the TV-assistant screen and its screen-mirroring flow. The screen is a two-column cast
 * grid plus a device-picker button, with discovery and app-list work delegated to a
 * TvAssistantPresenter that is rebuilt on every resume. Mirroring starts when a START_PRIMIR
 * message on mirrorHandler opens the system screen-capture prompt. onActivityResult then picks
 * capture parameters, starts capture through DeviceControllerManager and arms a 20-second failure
 * timer on mHandler. A broadcast receiver turns STARTED, STOP and ONPLAY actions into calls on
 * mMirrorCastCallback, which cancels that timer and moves mScreenCastStatus. Stopping goes through
 * STOP_PRIMIR, which closes capture and posts a MessageEvent over EventBus.
 */
package com.torvirel.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.pelvalix.mirror.dlna.manager.DLNASocketManager;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.pelvalix.mirror.dlna.services.DefaultScreenCaptureService;
import com.pelvalix.mirror.dlna.util.SpUtil;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiApplication;
import com.torvirel.adapter.Decoration.RvSpaceItemDecoration;
import com.torvirel.adapter.TvAppsAdapter;
import com.torvirel.adapter.TvCastAdapter;
import com.torvirel.entry.AppInfo;
import com.torvirel.entry.MessageEvent;
import com.torvirel.ui.dialog.CommomDialog;
import com.torvirel.ui.dialog.LocalResourcePushLoading;
import com.torvirel.ui.dialog.MirrorExitDialog;
import com.torvirel.utils.CastUtils;
import com.torvirel.utils.GuideUtils;
import com.torvirel.utils.ToastUtils;
import com.torvirel.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TvAssistantContract view that the presenter calls back into (setTvName,
 * setTvAppItems, showWifiConnectDialog and others). It also handles its own click, swipe-refresh,
 * cast-tile and guide callbacks.
 */
public class TvAssistantFragment extends Fragment implements TvAssistantContract.View,
        View.OnClickListener , SwipeRefreshLayout.OnRefreshListener, TvCastAdapter.onCastClickListener
        , GuideUtils.OnGuideClickListener {

    private static final String TAG = "TvAssistantFragment";
    /**
     * Receives the TV app list through setTvAppItems and is refreshed through updateTvAppItems.
     */
    private TvAppsAdapter tvAppsAdapter;
    private TextView connectedNameTv;
    private RecyclerView tvCastRecyclerView;
    private MediaRouter mRouter;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Takes over the route selector of mMediaRouteButton in deviceButtonClick. It is hidden while
     * the guide overlay is shown and made visible again in onPause and onGuideClick.
     */
    private DeviceButton mDeviceButton;
    private TvCastAdapter tvCastAdapter;
    /**
     * Built lazily on the first showWifiConnectDialog call and then reused, so repeated calls
     * reshow one dialog instead of stacking new ones.
     */
    private CommomDialog infoDialog = null;
    /**
     * Null until the first onResume, which is why every use is null-checked. initData replaces it
     * on each resume.
     */
    private TvAssistantContract.Presenter presenter;
    private GuideUtils guideUtils;

    /**
     * Stays null when there is no Bluetooth adapter or BLUETOOTH_CONNECT is not granted. Otherwise
     * it holds the JSON built in initDeviceInfoJson and is handed to startScreenCapture.
     */
    private String mDeviceInfoJson;
    private Intent mIntent;
    private DeviceControllerManager mDeviceControllerManager;
    /**
     * These are the values of mScreenCastStatus. START_PRIMIR and STOP_PRIMIR are the message
     * codes for mirrorHandler.
     */
    private final int MIRROR_STATUS_UNCONNECTED = 0;
    private final int MIRROR_STATUS_CONNECTING = 1;
    private final int MIRROR_STATUS_CONNECTED = 2;
    /**
     * These codes may share values with the MSG_ constants because each set is only sent to its
     * own Handler.
     */
    private final int START_PRIMIR = 3;
    private final int STOP_PRIMIR = 4;


    private final int MSG_START = 1;
    /**
     * The only code mHandler acts on. It signals that no ONPLAY or STOP broadcast arrived in time.
     */
    private final int MSG_FAILED = 2;
    private final int MSG_UI_ENABLE = 3;
    /**
     * Delay in milliseconds, so the failure path runs 20 s after a capture start unless one of the
     * mirror callbacks removes the message first.
     */
    private final int FAIL_TIME = 20000;
    private final int UI_ENABLE_TIME = 5000;
    private final int CHECK_DEVICE_TIME = 500;
    /**
     * Set to CONNECTING in onActivityResult, CONNECTED on ONPLAY, and UNCONNECTED on STOP,
     * STOP_PRIMIR or timeout. While it is CONNECTING, START_PRIMIR does nothing.
     */
    private int mScreenCastStatus = MIRROR_STATUS_UNCONNECTED;

    /**
     * Request code for the capture prompt, matched again in onActivityResult.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    /**
     * Resolved once in onCreate so the timeout handler can toast it without looking up resources.
     */
    private String fail_and_try;
    private int retryTimes = 0;
    private final int RETRY_TIMES = 6;
    /**
     * Created each time the capture prompt is accepted. It is dismissed 2.5 s after ONPLAY, or at
     * once on stop or timeout.
     */
    private Dialog mirrorLoadingDialog;

    private MediaProjectionManager mMediaProjectionManager;

    /**
     * Built lazily, and set back to null when its button is pressed, so the next
     * showmirrorExitDialog call builds a fresh instance.
     */
    private MirrorExitDialog mirrorExitDialog = null;

    public static TvAssistantFragment newInstance() {
        return new TvAssistantFragment();
    }

    public void setIntent(Intent mIntent) {
        this.mIntent = mIntent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller is a shared singleton initialised with the application context. The null
        // check limits init to one call per fragment instance.
        if(mDeviceControllerManager == null) {
            mDeviceControllerManager = DeviceControllerManager.getInstance();
            mDeviceControllerManager.init(SkyPaiApplication.getInstance());
        }
        if (mMediaProjectionManager == null) {
            // getActivity() is non-null here because onCreate runs after the fragment is attached.
            mMediaProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        mRouter = MediaRouter.getInstance(getContext().getApplicationContext());
        // The callback is created here, before onCreateView registers the receiver. Otherwise
        // early broadcasts would be dropped by the receiver's null checks.
        initMirrorCastCallback();
        initDeviceInfoJson();
        fail_and_try = getString(R.string.fail_and_try);
    }

    /**
     * Needs both a default Bluetooth adapter and the BLUETOOTH_CONNECT permission. If either is
     * missing, the field is left unchanged.
     */
    public void initDeviceInfoJson(){
        BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null && getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
            // The plain adapter name is stored first and remains as the value if building the JSON
            // throws.
            mDeviceInfoJson = bluetoothAdapter.getName();
            try {
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("deviceName", bluetoothAdapter.getName());
                deviceInfo.put("appVersion", getAppVersionName());
                // Produces an object such as {"deviceName": adapter name, "appVersion": version
                // name}.
                mDeviceInfoJson = deviceInfo.toString();
                Log.i("totem" , "mDeviceInfoJson->" + mDeviceInfoJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up this package's own PackageInfo. If the lookup throws NameNotFoundException, it
     * returns the initial empty string instead.
     */
    public String getAppVersionName() {
        String versionName = "";
        try {
            PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("",e.getMessage());
        }
        return versionName;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_tv_assistant_layout, container, false);
        initView(root);
        // The receiver and the EventBus subscription are registered once per view lifetime.
        // onDestroyView undoes both.
        registerReceiver();
        EventBus.getDefault().register(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the two registrations in onCreateView. Leaving either in place after the view is
        // gone would keep delivering events to a torn-down view.
        unRegisterReceiver();
        EventBus.getDefault().unregister(this);
    }

    private void initView(ViewGroup root) {
        connectedNameTv = root.findViewById(R.id.connected_name_text_view);
        connectedNameTv.setOnClickListener(this);
        tvCastRecyclerView = root.findViewById(R.id.tv_cast_recycler_view);
        // Two columns, so cast tiles fill left to right in pairs.
        GridLayoutManager gridLayoutManager= new GridLayoutManager(getActivity(),2);
        tvCastRecyclerView.setLayoutManager(gridLayoutManager);
        tvCastAdapter = new TvCastAdapter(getActivity());
        tvCastRecyclerView.setAdapter(tvCastAdapter);
        tvCastAdapter.setOnCastClickListener(this);
        tvCastRecyclerView.addItemDecoration(new RvSpaceItemDecoration(-30));


        tvAppsAdapter = new TvAppsAdapter(getContext());
        mMediaRouteButton = root.findViewById(R.id.media_route_button);

        mDeviceButton = root.findViewById(R.id.deviceButton);

        mDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick");
                deviceButtonClick();
            }
        });
        // Applies only when the hosting activity's intent counts as an NFC start per
        // Utils.isNFCStart. With neither WiFi nor the hotspot flag on, it asks for WiFi; otherwise
        // it tries to open the device picker.
        if (Utils.isNFCStart(getActivity().getIntent())){
            if (!SkyPaiApplication.protocol.isWifiConnected() && !MainActivity.WIFI_AP_STATE){
              showWifiConnectDialog();
            }else {
                // Does nothing unless mDeviceButton is visible and MainActivity.isNFCFirstConnect
                // is set.
                mediaRoutePerformClick();
            }
        }

        // Wires mMediaRouteButton to the Cast framework. Its route selector is what
        // deviceButtonClick later copies onto mDeviceButton.
        CastButtonFactory.setUpMediaRouteButton(getContext().getApplicationContext(), mMediaRouteButton);

        // Created after mDeviceButton is found, because setGuideView anchors the guide on that
        // button.
        guideUtils = new GuideUtils(getActivity());
        guideUtils.setOnGuideClickListener(this);
    }

    /**
     * Shows the guide only when the cast assistant is not connected and WiFi is up. In every other
     * case the tap has no effect.
     */
    @Override
    public void onCastClick(View view) {
        if (!CastUtils.getCastConnectStatus(getActivity())) {//未连接投屏助手
            if (SkyPaiApplication.protocol.isWifiConnected()) {
                setGuideView(true);
            }
        }
    }

    @Override
    public void onMirrirBtnOnClick() {
        mirrirBtnOnClick();
    }

    @Override
    public boolean checkMirrorStatus() {
        if (mDeviceControllerManager.isScreenCastMode()){
            showmirrorExitDialog();
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void onGuideClick(View view) {
        mDeviceButton.setVisibility(View.VISIBLE);
        deviceButtonClick();
    }

    /**
     * Copies the selector on each call, so the picker always filters the same routes as the
     * Cast-configured mMediaRouteButton.
     */
    public void deviceButtonClick() {
        MediaRouteSelector currentSelector = mMediaRouteButton.getRouteSelector();
        if (mDeviceButton != null) {
            mDeviceButton.setRouteSelector(currentSelector);
            mDeviceButton.showDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
        // Checked on every resume. Because infoDialog is reused and only shown when not already
        // showing, returning from settings without WiFi reshows the same dialog.
        if (!SkyPaiApplication.protocol.isWifiConnected() &&  !MainActivity.WIFI_AP_STATE){
            showWifiConnectDialog();
        }
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void onStop() {
        // Discovery stops whenever the fragment leaves the screen. The presenter object is kept
        // until the next initData replaces it.
        super.onStop();
        if (presenter != null){
            presenter.stopDiscovery();
        }
    }

    /**
     * Stops the old presenter's discovery before discarding it, so two presenters never discover
     * at once.
     */
    private void initData() {
        if (presenter != null) {
            presenter.stopDiscovery();
        }
        presenter = new TvAssistantPresenter(this, getActivity());
        presenter.start();
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the presenter may touch views. Events
     * arriving before the first resume are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent){
        if (presenter != null) {
            presenter.onMessageEvent(messageEvent);
        }
    }

    @Override
    public void setTvName(SpannableString modelInfoSpan) {
        connectedNameTv.setText(modelInfoSpan);
    }

    @Override
    public void setTvAppItems(ArrayList<AppInfo> items) {
        // Replaces the whole list instead of merging, so duplicates from earlier loads do not
        // build up.
        tvAppsAdapter.clear();
        tvAppsAdapter.addAll(items);
    }

    @Override
    public void updateTvAppItems() {
        tvAppsAdapter.notifyDataSetChanged();

    }

    @Override
    public void showWifiConnectDialog() {
        if (infoDialog == null) {
            infoDialog = new CommomDialog.Builder(getContext()).setLayout(R.layout.dialog_no_wifi)
                    .setOnClickListener(new CommomDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必须加否则报错
                            // Started from the application context, which is why the NEW_TASK flag
                            // above is needed. The dialog is dismissed but kept in infoDialog for
                            // reuse.
                            SkyPaiApplication.getInstance().startActivity(intent);
                            infoDialog.dismiss();
                        }
                    })
                    .create();
        }

        // Guards against calling show on a dialog that is already on screen.
        if (!infoDialog.isShowing()) {
            infoDialog.show();
        }
    }


    @Override
    public void setGuideView(boolean isFirstRun) {
        // Passing false does nothing. View.post queues the work on the main thread, running after
        // the current pass or once the button is attached, before the button is hidden and handed
        // to the guide.
        if (isFirstRun) {
            mDeviceButton.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceButton.setVisibility(View.GONE);
                    guideUtils.setGuide(mDeviceButton);
                }
            });
        }
    }

    @Override
    public void mediaRoutePerformClick() {
        // The 500 ms delay runs only for a visible device button during an NFC first connect.
        // Example: after an NFC start with WiFi on, the picker opens half a second after initView.
        if ((mDeviceButton.getVisibility() == View.VISIBLE) && MainActivity.isNFCFirstConnect) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceButtonClick();
                }
            }, 500);
        }
    }

    @Override
    public void showFailed(boolean isShow){

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any guide overlay and restores the button, so a later resume or guide run starts
        // from a visible button.
        guideUtils.removeGuide();
        mDeviceButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        if (presenter != null){
            presenter.getTvAppItems();
        }
    }

    @Override
    public void onClick(View view) {
        if (presenter != null){
            presenter.onViewClick(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // Any result other than RESULT_OK, including a cancelled prompt, means the user
            // declined screen capture, so only a toast is shown and the status stays as it was.
            if (resultCode != Activity.RESULT_OK) {
                ToastUtils.showGlobalShort(getString(R.string.permission_deny));
                return;
            }
            mirrorLoadingDialog = new LocalResourcePushLoading().showMirrorLoadingDialog(getActivity());
            // From here START_PRIMIR is ignored until ONPLAY, STOP or the timeout changes the
            // status.
            mScreenCastStatus = MIRROR_STATUS_CONNECTING;
            CastUtils.stopPlaying();

            // These defaults are used only when the cast mode is none of 0, 1 or 2.
            int resolution = 2;
            int displayQuality = 0;
            int video_frame_rate = 30;
            int nCastMode = getCastMode();

            // Mode 1 gives 30 fps, resolution 1 and quality 2. Mode 2 gives 60 fps, resolution 2
            // and quality 0. Mode 0 reads all three from saved settings through the getters below.
            if (nCastMode == 1){
                video_frame_rate = 30;
                resolution = 1;
                displayQuality = 2;
            }else if (nCastMode == 2){
                video_frame_rate = 60;
                resolution = 2;
                displayQuality = 0;
            }else if(nCastMode == 0){
                video_frame_rate = getFramerate();
                resolution = getResolution();
                displayQuality = getDisplayQuality();
            }

            // Forwards the prompt's resultCode and data with the chosen quality, resolution, the 8
            // * 1000 * 1000 value, frame rate, device JSON and the cast client IP.
            mDeviceControllerManager.startScreenCapture(SkyPaiApplication.getInstance(), resultCode, data,displayQuality, resolution, 8 * 1000 * 1000, video_frame_rate,mDeviceInfoJson, CastUtils.getCastClientIp());
            // Removing any pending failure before re-arming keeps one timer outstanding. A
            // repeated start therefore restarts the 20 s window rather than adding a second one.
            if (mHandler.hasMessages(MSG_FAILED)) {
                mHandler.removeMessages(MSG_FAILED);
            }
            mHandler.sendEmptyMessageDelayed(MSG_FAILED, FAIL_TIME);
        }
    }

    /**
     * These getters read saved capture settings through CastUtils with the application context.
     * They are used only when the cast mode is 0.
     */
    private int getDisplayQuality(){
        return CastUtils.getDisplayQuality(SkyPaiApplication.getInstance());
    }

    private int getResolution(){
        return CastUtils.getResolution(SkyPaiApplication.getInstance());
    }

    private int getFramerate(){
        int video_frame_rate = CastUtils.getFramerate(SkyPaiApplication.getInstance());
        Log.i("totem" , "-----------framerate----------->" + video_frame_rate);
        return video_frame_rate;
    }

    private int getCastMode(){
        return CastUtils.getCastMode(SkyPaiApplication.getInstance());
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Timeout path: toast, reset the status, stop capture and close the loading dialog, so
            // the UI does not stay in the connecting state.
            if (msg.what == MSG_FAILED) {
                ToastUtils.showGlobalShort(fail_and_try);
                mScreenCastStatus = MIRROR_STATUS_UNCONNECTED;
                closeMirror();
                if (mirrorLoadingDialog != null){
                    mirrorLoadingDialog.dismiss();
                }
            }
        }
    };

    /**
     * 屏幕广播监听
     */
    BroadcastReceiver screenCastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and any action other than the screen-mirror broadcast.
            if (intent == null || !(intent.getAction().equals("com.tv.screenmirror.BROADCAST"))) {
                return;
            }
            // The three action checks are independent ifs, and at most one matches a given value.
            String nAction= intent.getExtras().getString("Action");
            if(nAction.equals("STARTED")) {
                if(mMirrorCastCallback != null){
                    mMirrorCastCallback.onMirrorCastStart();
                }
            }
            if(nAction.equals("STOP")) {
                // STOP clears the saved device IP and turns cast mode off before notifying the
                // callback, so isMirror already reports false inside onMirrorCastStop.
                SpUtil.putString(SkyPaiApplication.getInstance(), "CONNECT_DEVICE_IP", "");
                DeviceControllerManager.getInstance().setScreenCastMode(false);
                if(mMirrorCastCallback != null){
                    mMirrorCastCallback.onMirrorCastStop();
                }
            }
            if(nAction.equals("ONPLAY")) {
                // ONPLAY turns cast mode on and saves the current client IP before notifying the
                // callback.
                DeviceControllerManager.getInstance().setScreenCastMode(true);
                String deviceIpPort = CastUtils.getCastClientIp();
                Log.d(TAG, "ONPLAY ip=" + deviceIpPort);
                SpUtil.putString(SkyPaiApplication.getInstance(), "CONNECT_DEVICE_IP", deviceIpPort);
                if(mMirrorCastCallback != null){
                    mMirrorCastCallback.onMirrorCastOnPlay();
                }
            }

        }
    };

    /**
     * Registered on the activity with the not-exported flag where the platform branch allows it.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tv.screenmirror.BROADCAST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // 8.0
            getActivity().registerReceiver(screenCastListener, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(screenCastListener, filter);
        }
    }

    /**
     * Called from onDestroyView. Unregistering a receiver that was never registered throws
     * IllegalArgumentException, so this must stay paired with registerReceiver.
     */
    public void unRegisterReceiver() {
        if(screenCastListener == null) {
            return;
        }
        getActivity().unregisterReceiver(screenCastListener);
    }
    /**
     * One method per broadcast action handled by screenCastListener.
     */
    public interface MirrorCastCallback {

        void onMirrorCastOnPlay();

        void onMirrorCastStop();

        void onMirrorCastStart();
    }

    public MirrorCastCallback mMirrorCastCallback;

    public void initMirrorCastCallback(){
        mMirrorCastCallback = new MirrorCastCallback() {
            @Override
            public void onMirrorCastOnPlay() {
                // Playback began, so the failure timer is cancelled and the status becomes
                // CONNECTED. The loading dialog lingers 2500 ms before it is dismissed.
                if (mHandler.hasMessages(MSG_FAILED)) {
                    mHandler.removeMessages(MSG_FAILED);
                }
                mScreenCastStatus = MIRROR_STATUS_CONNECTED;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mirrorLoadingDialog != null){
                            mirrorLoadingDialog.dismiss();
                        }
                    }
                },2500);
                Log.d(TAG, "============onMirrorCastOnPlay==========");
            }

            @Override
            public void onMirrorCastStop() {
                Log.d(TAG, "============onMirrorCastStop==========");
                // The same cancel happens on stop, then capture is closed and the loading dialog
                // is dismissed only if still showing.
                if (mHandler.hasMessages(MSG_FAILED)) {
                    mHandler.removeMessages(MSG_FAILED);
                }
                mScreenCastStatus = MIRROR_STATUS_UNCONNECTED;
                closeMirror();
                if (mirrorLoadingDialog != null && mirrorLoadingDialog.isShowing()){
                    mirrorLoadingDialog.dismiss();
                }
            }

            @Override
            public void onMirrorCastStart() {
                Log.d(TAG, "============onMirrorCastStart==========");
            }
        };
    }

    /**
     * Stops capture through DLNASocketManager. The START_PRIMIR branch stops through
     * DeviceControllerManager instead.
     */
    private void closeMirror() {
        Log.e(TAG, " closeMirror mScreenCastStatus" + mScreenCastStatus);
        DLNASocketManager.getInstance().stopScreenCapture(SkyPaiApplication.getInstance());
    }

    private void mirrirBtnOnClick() {
        Log.i(TAG, "mirrirBtnOnClick isScreenCastMode->" + mDeviceControllerManager.isScreenCastMode() );
        // Queues START_PRIMIR only while screen cast mode is off.
        if (!mDeviceControllerManager.isScreenCastMode()){
            Message msg = new Message();
            msg.what = START_PRIMIR;
            mirrorHandler.sendMessage(msg);
        }
    }

    private void sendMirrorExitMessage(){
        Message msg = new Message();
        msg.what = STOP_PRIMIR;
        mirrorHandler.sendMessage(msg);
    }

    /**
     * Shown by checkMirrorStatus when mirroring is active. Confirming queues STOP_PRIMIR.
     */
    public void showmirrorExitDialog() {
        Log.d(TAG, "showmirrorExitDialog");
        if (mirrorExitDialog == null ) {
            mirrorExitDialog = new MirrorExitDialog.Builder(getActivity())
                    .setLayout(R.layout.dialog_mirror_exit)
                    .setOnClickListener(new MirrorExitDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            // The field is cleared so the next call builds a fresh dialog, then
                            // the stop is queued on mirrorHandler.
                            mirrorExitDialog.dismiss();
                            mirrorExitDialog = null;
                            sendMirrorExitMessage();
                        }
                    })
                    .create();
        }

        if (!mirrorExitDialog.isShowing()) {
            mirrorExitDialog.show();
        }
    }

    private Handler mirrorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_PRIMIR:
                    Log.e(TAG, "mDeviceControllerManager.isScreenCastMode = " + mDeviceControllerManager.isScreenCastMode() + "  mScreenCastStatus" + mScreenCastStatus);
                    // Dropping the request while CONNECTING keeps a second capture prompt from
                    // opening during a pending start.
                    if (mScreenCastStatus != MIRROR_STATUS_CONNECTING) {
                        if (mDeviceControllerManager.isScreenCastMode()){
                            mDeviceControllerManager.stopScreenCapture(SkyPaiApplication.getInstance(), DefaultScreenCaptureService.class);
                        } else{
                            startMirror();
                        }
                    }
                    break;

                case STOP_PRIMIR:
                    Log.d(TAG, "ipaddr=STOP_PRIMIR  4"+ "mScreenCastStatus=" + mScreenCastStatus);
                    // Resets the status before closing, then dismisses the loading dialog if it is
                    // showing.
                    mScreenCastStatus = MIRROR_STATUS_UNCONNECTED;
                    closeMirror();
                    if (mirrorLoadingDialog != null ) {
                        if (mirrorLoadingDialog.isShowing()) {
                            mirrorLoadingDialog.dismiss();
                        }
                    }
                    // Code 100014 goes to every MessageEvent subscriber, including this fragment's
                    // onMessageEvent, which hands it to the presenter.
                    MessageEvent messageEvent = new MessageEvent();
                    messageEvent.what = 100014;
                    EventBus.getDefault().post(messageEvent);
                    break;
            }
        }
    };

    private void startMirror(){
        // The user's answer returns through onActivityResult under REQUEST_MEDIA_PROJECTION.
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    /**
     * @description 判断当前设备是否处于镜像状态
     */
    public boolean isMirror() {
        // Reports false before onCreate has set the controller.
        if (mDeviceControllerManager != null) {
            return mDeviceControllerManager.isScreenCastMode();
        } else {
            return false;
        }
    }

    /**
     * Records the finger's y on ACTION_DOWN and the difference on each ACTION_MOVE. Returning
     * false leaves the touch unconsumed, so the view's own handling still runs.
     */
    class appsOnTouchListener implements View.OnTouchListener {

        float y = 0.0f; // 手指 y 的坐标
        float offset = 0.0f; // y 坐标的差值

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    y = event.getY(); // 手指按下的时候获取到 y 坐标
                    break;

                case MotionEvent.ACTION_MOVE:
                    offset = event.getY() - y;  //手指移动之后获取到 y 坐标的差值
                    break;
            }
            return false;
        }
    }

}

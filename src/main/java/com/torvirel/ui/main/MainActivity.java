/*
 * Runs the app's main screen: a ViewPager2 of two or three tab pages, plus an overlay container
 * that can replace the pager with a mirror-setting fragment, while it tracks the volume and mute
 * of a connected DLNA renderer. EventBus events drive the screen: cast-connected events check the
 * device over HTTP and insert or remove the remote-control page at index 1, and disconnect events
 * remove it again. A static handler polls the device's mute state every 5 s and disconnects when
 * no reply arrives within 40 s. Rendering-control subscription events are SAX-parsed into the
 * shared DeviceInfo, and a status event follows after a 1 s debounce.
 */
package com.torvirel.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSON;
import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.interfaces.IGetMuteCallback;
import com.pelvalix.mirror.dlna.interfaces.IGetVolCallback;
import com.pelvalix.mirror.dlna.interfaces.ISubscriptionCallback;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.pelvalix.mirror.dlna.util.SpUtil;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiApplication;
import com.torvirel.base.BaseActivity;
import com.torvirel.bean.DeviceDisconnectMsg;
import com.torvirel.bean.DeviceVolStatusMsg;
import com.torvirel.bean.MainDeviceSelectMsg;
import com.torvirel.entry.GetVolumeInformationResponse;
import com.torvirel.entry.MessageEvent;
import com.torvirel.entry.PrivateCast;
import com.torvirel.entry.ReturnData;
import com.torvirel.entry.VolumeInformation;
import com.torvirel.net.CheckCastManager;
import com.torvirel.net.IGetVolumeInformationCallback;
import com.torvirel.net.SendVolumeEventManager;
import com.torvirel.remote.RemoteDeviceManager;
import com.torvirel.ui.localmedia.doc.DocumentsActivity;
import com.torvirel.utils.CastUtils;
import com.torvirel.utils.ConnectionUtils;
import com.torvirel.utils.FileUtils;
import com.torvirel.utils.Utils;
import com.torvirel.widget.DevicePairingRequiredDialog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.lastchange.InstanceID;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class MainActivity extends BaseActivity implements View.OnClickListener , DevicePairingRequiredDialog.IActionDoneListener{

    private static final String TAG = "MainActivity";
    /**
     * Page count when the remote-control page is present; with only two items, index 1 holds the
     * user page instead.
     */
    private static final int NUM_PAGES = 3;
    /**
     * Page indexes are positions, not fixed pages: what sits at PAGE_SECOND depends on whether the
     * remote-control page has been inserted.
     */
    private static final int PAGE_FIRST = 0;
    private static final int PAGE_SECOND = 1;
    private static final int PAGE_THIRD = 2;
    private ViewPager2 viewPager;
    /**
     * Created lazily by gotoCastSettingPage and shown in activity_main_container over the pager,
     * never as a pager page.
     */
    private MirrorSettingFragment mirrorSettingFragment;

    private LinearLayout mainLeftLinearLayout;
    private LinearLayout mainRightLinearLayout;
    private LinearLayout mainMiddleLinearLayout;
    private View mainLeftSelected;
    private View mainRightSelected;
    private View mainMiddleSelected;
    private ScreenSlidePagerAdapter pagerAdapter;
    private TvAssistantFragment tvAssistantFragment;
    private RemoteControlFragment remoteControlFragment;
    private UserFragment userFragment;
    /**
     * Set by the page callback, gotoCastSettingPage and handleBackNavigation; onNewIntent reads it
     * to decide whether swiping must be blocked.
     */
    private Fragment currentFragment;
    private CheckCastManager checkCastManager;
    /**
     * Same view id as mainMiddleLinearLayout; this tab is shown only while the remote-control page
     * is in the pager.
     */
    private View mainMiddle;
    private static final String CURRENT_FRAGMENT = "current_fragment";
    /**
     * Static so that the static checkPermission can reach the activity; it is set in initData and
     * later cast to Activity, so checkPermission relies on initData having run.
     */
    private static Context mContext;
    private FrameLayout activity_main_container;
    /**
     * Holds the dialog most recently shown, so that a later event can dismiss it.
     */
    private DevicePairingRequiredDialog devicePairingRequiredDialog = null;

    /**
     * One handler, shared by every instance, queues the poll, timeout and volume-debounce
     * messages; because it outlives a single activity, initData and onDestroy clear its queue.
     */
    private static MyHandler myHandler = new MyHandler();

    private static final int MSG_CHECK_CONNECTION = 0;
    private static final int MSG_TIMEOUT = 1;

    private static final int MSG_VOL_CHANGE = 2;

    /**
     * Debounce delay in ms; every volume or mute change restarts it, so a burst of changes
     * produces one status post.
     */
    private static final int MSG_VOL_CHANGE_DELAY = 1000;

    /**
     * If no successful mute reply restarts this 40000 ms timer, MSG_TIMEOUT disconnects the
     * device.
     */
    private static final int TIMEOUT_INTERNAL = 40000;

    /**
     * Interval in ms between mute queries used as a connection check.
     */
    private static final int CHECK_CONNECTION_INTERNAL = 5000;

    /**
     * Reset to false before each cast check and set true only by a check response that reports
     * private cast.
     */
    public static boolean isPrivateCast = false;

    /**
     * Raised when the app is started by NFC while no cast is connected; the delayed connect for
     * event 100010 consumes it once and clears it.
     */
    public static boolean isNFCFirstConnect;

    /**
     * Written only by hotspotBroadcastReceiver, and true only after state 13.
     */
    public static boolean WIFI_AP_STATE = false; // 热点是否已开启标志

    @Override
    protected boolean lightStatusBar() {
        // Requests a light status bar only on API 35 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }



    @Override
    public int getLayoutResID() {
        return R.layout.activity_main_layout;
    }

    @Override
    public void initView() {
        tvAssistantFragment = TvAssistantFragment.newInstance();
        // Only the first page receives the launching intent.
        tvAssistantFragment.setIntent(getIntent());
        currentFragment = tvAssistantFragment;
        userFragment = UserFragment.newInstance();
        remoteControlFragment = RemoteControlFragment.newInstance();

        mainLeftLinearLayout = findViewById(R.id.main_left);
        mainRightLinearLayout = findViewById(R.id.main_right);
        mainMiddleLinearLayout = findViewById(R.id.main_middle);

        mainLeftSelected = findViewById(R.id.main_left_selected);
        mainRightSelected = findViewById(R.id.main_right_selected);
        mainMiddleSelected = findViewById(R.id.main_middle_selected);
        mainLeftLinearLayout.setOnClickListener(this);
        mainRightLinearLayout.setOnClickListener(this);
        mainMiddleLinearLayout.setOnClickListener(this);
        mainMiddle = findViewById(R.id.main_middle);
        EventBus.getDefault().register(this);
        registerBroadcast();
        checkCastManager = new CheckCastManager(SkyPaiApplication.getInstance());

        viewPager = findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(this);
        // The pager starts with two pages, assistant at 0 and user at 1; the remote-control page
        // is inserted at 1 later by showRemoteControlMenu.
        pagerAdapter.addFragment(PAGE_FIRST , tvAssistantFragment);
        pagerAdapter.addFragment(PAGE_SECOND,userFragment);

        viewPager.setAdapter(pagerAdapter);
        // Maps the selected position to its fragment using the current page count; for example,
        // position 1 means remote control with three pages and user with two.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                int number = pagerAdapter.getItemCount();
                Log.d(TAG, "onPageSelected itemCount="+number);
                showPageIcon(position,number);
                Log.d(TAG, "onPageSelected position="+position);
                if (position == PAGE_FIRST){
                    currentFragment = tvAssistantFragment;
                }else if (position ==PAGE_SECOND){
                    if(number == NUM_PAGES){
                        currentFragment = remoteControlFragment;
                    }else{
                        currentFragment = userFragment;
                    }
                }else if (position ==PAGE_THIRD){
                    currentFragment = userFragment;
                }
            }
        });
        activity_main_container = findViewById(R.id.activity_main_container);
    }

    @Override
    public void initData() {
        // An enabled callback takes every back press and hands it to handleBackNavigation.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        });
        mContext = this;
        // An NFC launch counts as a first connect only while no cast is connected.
        boolean nfcConnect = !CastUtils.getCastConnectStatus(this) && Utils.isNFCStart(getIntent()) ;
        if(nfcConnect){
            isNFCFirstConnect = true;
        }
        boolean isScreenCastMode = DeviceControllerManager.getInstance().isScreenCastMode();
        Log.d(TAG, "initData isScreenCastMode="+isScreenCastMode);
        // Posts the same event that a new cast connection would, so onMessageEvent runs the
        // private-cast check and updates the remote-control page.
        if (CastUtils.getCastConnectStatus(this) || isScreenCastMode) {
            //投屏是连接状态的
            Log.d(TAG, "initData cast has connected");
            MessageEvent messageEvent = new MessageEvent();
            messageEvent.what = 100013;
            EventBus.getDefault().post(messageEvent);
        }

        // When a DLNA device is already connected, polling and the subscription start; otherwise
        // any poll or timeout left queued on the static handler is removed.
        if (DeviceControllerManager.getInstance().getConnectDevice()!= null) {
            connectDLNADdevice();
        }else{
            cleanHandlerMsg();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean nfcConnect = !CastUtils.getCastConnectStatus(this) && Utils.isNFCStart(intent) ;
        if(nfcConnect){
            isNFCFirstConnect = true;
            MessageEvent messageEvent = new MessageEvent();
            messageEvent.what = 100011;
            EventBus.getDefault().post(messageEvent);
        }
        if (currentFragment !=null){
            if (currentFragment instanceof TvAssistantFragment){
                TvAssistantFragment tvAssistantFragment = (TvAssistantFragment) currentFragment;
                if (tvAssistantFragment.isMirror()){
                    // 拦截pagerview 的滚动屏蔽左右滑动切换页面
                    if (viewPager != null){
                        viewPager.setUserInputEnabled(false);
                        Log.d(TAG,"onNewIntent setUserInputEnabled false");
                    }
                }
            }
        }
    }

    @Override
    public void requestPermission() {
        List<String> persions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            persions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            persions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }else{
            saveDefaultCoverBitmap();
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            persions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }else {
            SkyPaiApplication.protocol.currNetWork = SkyPaiApplication.protocol.getWifiName(this);
        }

        int sdkInt = Build.VERSION.SDK_INT;
        Log.d(TAG, "Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so it is checked only there.
        if (sdkInt >= Build.VERSION_CODES.S){
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                persions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        Log.d(TAG, "requestPermission persions.size()="+persions.size());

        // No request is made when nothing is missing.
        if (persions.size()>=1){
            String[] persionArray = new String[persions.size()];
            persions.toArray(persionArray);
            ActivityCompat.requestPermissions(this,
                    persionArray,
                    0);
        }
    }

    /**
     * Uses the same position-to-page mapping as the page callback: position 1 lights the middle
     * tab only when there are three pages, and the right tab otherwise.
     */
    private void showPageIcon(int position,int itemCount) {
        if (position == PAGE_FIRST){
            mainLeftSelected.setVisibility(View.VISIBLE);
            mainRightSelected.setVisibility(View.INVISIBLE);
            mainMiddleSelected.setVisibility(View.INVISIBLE);
        }else if (position == PAGE_SECOND){
            if(itemCount == NUM_PAGES){
                mainLeftSelected.setVisibility(View.INVISIBLE);
                mainRightSelected.setVisibility(View.INVISIBLE);
                mainMiddleSelected.setVisibility(View.VISIBLE);
            }else{
                showSettingPageIcon();
            }
        }else if (position == PAGE_THIRD){
            showSettingPageIcon();
        }
    }

    private void showSettingPageIcon(){
        mainLeftSelected.setVisibility(View.INVISIBLE);
        mainRightSelected.setVisibility(View.VISIBLE);
        mainMiddleSelected.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_left){
            if(viewPager.getCurrentItem()!= PAGE_FIRST){
                hideMirrorSettingAndShowViewPage();
                viewPager.setCurrentItem(PAGE_FIRST);
            }
        }else if (id == R.id.main_right){
            if (pagerAdapter.getItemCount() == NUM_PAGES){
                if(viewPager.getCurrentItem()!= PAGE_THIRD){
                    hideMirrorSettingAndShowViewPage();
                    viewPager.setCurrentItem(PAGE_THIRD);
                }
            }else {
                swichToPageSecond();
            }
        }else if( id == R.id.main_middle){
            swichToPageSecond();
        }
    }

    /**
     * Does nothing when page 1 is already current, so the overlay stays as it is in that case.
     */
    private void swichToPageSecond(){
        if(viewPager.getCurrentItem()!= PAGE_SECOND){
            hideMirrorSettingAndShowViewPage();
            viewPager.setCurrentItem(PAGE_SECOND);
        }
    }

    /**
     * Closes the mirror overlay and brings back the pager, but only when the overlay is visible.
     */
    private void hideMirrorSettingAndShowViewPage(){
        if (activity_main_container.getVisibility() == View.VISIBLE){
            activity_main_container.setVisibility(View.GONE);
            if (viewPager.getVisibility()!=View.VISIBLE){
                viewPager.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideMirrorSetting(){
    }


    private void switchFragment(Fragment target) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (permissions != null) {
                if (permissions.length > 0)
                    Log.d(TAG,"onRequestPermissionsResult permissions[0]="+permissions[0]);
                if (grantResults != null && grantResults.length > 0)
                    Log.d(TAG,"onRequestPermissionsResult grantResults[0]="+grantResults[0]);
                // The granted branch finishes the work that requestPermission skipped for the
                // missing permission.
                if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if(permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        saveDefaultCoverBitmap();
                    }else if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        Log.d(TAG,"onRequestPermissionsResult READ_EXTERNAL_STORAGE PERMISSION_GRANTED");
                        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                            saveDefaultCoverBitmap();
                        }
                        checkPermissionsAfterGranted();
                    }else if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                        Log.d(TAG,"onRequestPermissionsResult  ACCESS_FINE_LOCATION PERMISSION_GRANTED ");
                        SkyPaiApplication.protocol.currNetWork = SkyPaiApplication.protocol.getWifiName(MainActivity.this);
                    }else if (permissions[0].equals(Manifest.permission.BLUETOOTH_CONNECT)){
                        Log.d(TAG,"onRequestPermissionsResult  BLUETOOTH_CONNECT PERMISSION_GRANTED ");
                        if (tvAssistantFragment !=null){
                            tvAssistantFragment.initDeviceInfoJson();
                        }
                    }else if (permissions[0].equals(Manifest.permission.READ_MEDIA_AUDIO)){
                        Log.d(TAG,"onRequestPermissionsResult  READ_MEDIA_AUDIO PERMISSION_GRANTED ");
                        saveDefaultCoverBitmap();
                    }
                } else if(permissions.length >0){
                    if(permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        Log.d(TAG,"onRequestPermissionsResult READ_EXTERNAL_STORAGE check");
                        checkPermissionsAfterGranted();
                    }else if (permissions[0].equals(Manifest.permission.READ_MEDIA_IMAGES)){
                        Log.d(TAG,"onRequestPermissionsResult  READ_MEDIA_IMAGES check ");
                        if (ContextCompat.checkSelfPermission(mContext ,
                                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED){
                            Intent intent = new Intent();
                            intent.putExtra(DocumentsActivity.DOC_TYPE, DocumentsActivity.DOC_PHOTO_TYPE);
                            intent.setClass(mContext,
                                    DocumentsActivity.class);
                            startActivity(intent);
                        }
                    }else if (permissions[0].equals(Manifest.permission.READ_MEDIA_VIDEO)){
                        Log.d(TAG,"onRequestPermissionsResult  READ_MEDIA_VIDEO check ");
                        if (ContextCompat.checkSelfPermission(mContext ,
                                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED){
                            Intent intent = new Intent();
                            intent.putExtra(DocumentsActivity.DOC_TYPE, DocumentsActivity.DOC_VIDEO_TYPE);
                            intent.setClass(mContext,
                                    DocumentsActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Second round after storage: applies location and Bluetooth at once when granted, and
     * requests the rest with code 0. That result comes back to onRequestPermissionsResult.
     */
    private void checkPermissionsAfterGranted() {
        List<String> persions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            persions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            Log.d(TAG,"checkPermissionsAfterGranted  ACCESS_FINE_LOCATION PERMISSION_GRANTED false");
        }else{
            Log.d(TAG,"checkPermissionsAfterGranted  ACCESS_FINE_LOCATION PERMISSION_GRANTED true");
            SkyPaiApplication.protocol.currNetWork = SkyPaiApplication.protocol.getWifiName(this);
        }

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.S){
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                Log.d(TAG,"checkPermissionsAfterGranted  BLUETOOTH_CONNECT PERMISSION_GRANTED false");
                persions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }else {
                if (tvAssistantFragment !=null){
                    tvAssistantFragment.initDeviceInfoJson();
                }
                Log.d(TAG,"checkPermissionsAfterGranted  BLUETOOTH_CONNECT PERMISSION_GRANTED true");
            }
        }
        Log.d(TAG, "checkPermissionsAfterGranted persions.size()="+persions.size());
        if (persions.size() > 0){
            String[] persionArray = new String[persions.size()];
            persions.toArray(persionArray);
            ActivityCompat.requestPermissions(this,
                    persionArray,
                    0);
        }
    }

    /**
     * Returns true only when every permission for the type is held. At the first missing one, it
     * requests the whole list with code 0 and returns false. Types: 3 is recording; on API 33+, 0
     * is images, 1 is video and 2 is audio; below 33, any type but 3 needs read storage. On API
     * 33+, a type outside 0–3 leaves the list empty and returns true. Example: type 0 on API 34
     * with only partial access lacks READ_MEDIA_IMAGES, so it requests and returns false.
     */
    public static  boolean checkPermission(int type){
        Log.d(TAG, "checkPermission type="+type);
        List<String> permissions = new ArrayList<>();
        if (type == 3){
            // 录音
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 安卓13 访问文件权限变化
            switch (type) {
                case 0:
                    // 图片
                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                    // From API 34 the partial-access permission is requested alongside; before
                    // that, images and video are asked for together.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                        permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                    }else{
                        permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                    }
                    break;
                case 1:
                    // 视频
                    permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                        permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                    }else{
                        permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                    }
                    break;
                case 2:
                    // 音频
                    permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                    break;
            }

        }else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissions.isEmpty()){
            return true;
        }
        for (String perm :permissions) {
            if (ContextCompat.checkSelfPermission(mContext,
                    perm) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "checkPermission perm= "+ perm+" not PERMISSION_GRANTED");
                ActivityCompat.requestPermissions((Activity) mContext, permissions.toArray(new String[0]), 0);
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes the bundled default cover and hands it to FileUtils to store; it is called whenever
     * storage or audio access is granted.
     */
    private void saveDefaultCoverBitmap() {
        Bitmap defaultBitmap = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.default_cover
        );
        FileUtils.saveDefaultMusicCoverBitmap(defaultBitmap,this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.what) {
            case 100002:
                hidePairingRequiredDialog();
                break;
            case 100005:
                showPairingRequiredDialog();
                break;
            case 100010: {
                // Waits 500 ms and reads the flag when the delay ends, so only the first such
                // event after an NFC launch connects; the event's obj, turned into a string, is
                // used as the IP.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "isNFCFirstConnect --> "+isNFCFirstConnect);
                        if (isNFCFirstConnect) {
                            String castIp = String.valueOf(messageEvent.obj);
                            CastUtils.connectCastDevice(MainActivity.this, castIp);
                            isNFCFirstConnect = false;
                        }
                    }
                }, 500);
                break;
            }
            case 100014:{
                // Enables again the swiping that onNewIntent disables in mirror mode.
                if (viewPager != null){
                    Log.d(TAG,"EVENT_CAST_DISCONNECTED setUserInputEnabled true");
                    viewPager.setUserInputEnabled(true);
                }
                break;
            }
            case 100013: {
                // With a connected cast the base URL comes from CastUtils; otherwise it is built
                // from the stored device IP and HTTP_SERVER_PORT.
                String baseUrl = "";
                if (CastUtils.getCastConnectStatus(MainActivity.this)){
                    baseUrl = CastUtils.getBaseUrl();
                    DeviceInfo mDeviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
                    if (mDeviceInfo != null){
                        String manufactures = mDeviceInfo.getManufacturer();
                        Log.d(TAG, "EVENT_CAST_CONNECTED manufacturer="+manufactures);
                        // A matching manufacturer shows the remote-control page and returns from
                        // the whole handler, so no HTTP check runs. Any other manufacturer hides
                        // the page before the check.
                        if (manufactures!=null && TextUtils.equals(manufactures,"Obbetia-Coocaa")) {
                            showRemoteControlMenu();
                            return;
                        }else{
                            hideRemoteControlMenu();
                        }
                    }
                }else{
                    String ip = SpUtil.getString(SkyPaiApplication.getInstance(),"CONNECT_DEVICE_IP");
                    Log.d(TAG, "EVENT_CAST_CONNECTED ip= "+ip);
                    baseUrl = "http://" + ip + ":" + ConnectionUtils.HTTP_SERVER_PORT;
                }
                Log.d(TAG, "EVENT_CAST_CONNECTED baseUrl= "+baseUrl);
                isPrivateCast = false;
                // An empty base URL skips the check and leaves the page as it is. A failed request
                // hides the page in both branches.
                if (!TextUtils.isEmpty(baseUrl) ){
                    checkCastManager.checkcast(baseUrl, new CheckCastManager.IAppsRequestCallBack() {
                        @Override
                        public void onResponse(ReturnData infos) {
                            Log.d(TAG, "checkcast onResponse ");
                            handleCheckCastResponse(infos);
                        }

                        @Override
                        public void onFailure() {
                            Log.d(TAG, "checkcast onFailure ");
                            if (isPrivateCast){
                                isPrivateCast = false;
                                hideRemoteControlMenu();
                            }else{
                                hideRemoteControlMenu();
                            }
                        }
                    });
                }
                break;
            }case 100012: {
                gotoCastSettingPage();
                break;
            }
        }
    }

    /**
     * Shows the overlay container in place of the pager and adds the mirror-setting fragment under
     * a fixed tag. When a fragment with that tag already sits in the same container, it returns
     * instead of adding a second copy. currentFragment is overwritten by the lookup result either
     * way.
     */
    private void gotoCastSettingPage(){
        if (mirrorSettingFragment == null){
            mirrorSettingFragment = MirrorSettingFragment.newInstance();
        }

        if (activity_main_container.getVisibility()!= View.VISIBLE){
            activity_main_container.setVisibility(View.VISIBLE);
        }
        if (viewPager.getVisibility() == View.VISIBLE){
            viewPager.setVisibility(View.GONE);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        currentFragment = fm.findFragmentByTag(CURRENT_FRAGMENT);
        if (currentFragment !=null && currentFragment.getId() ==mirrorSettingFragment.getId()){
            return;
        }
        transaction.add(R.id.activity_main_container,mirrorSettingFragment,CURRENT_FRAGMENT).commit();
    }

    /**
     * The check returns data that FastJSON re-serializes. Only a value that serializes to a quoted
     * JSON string is used: the quotes are stripped, the Java escapes are undone and the text is
     * parsed as PrivateCast. Example: data {"k":1} held as a string gives "{\"k\":1}", then
     * {\"k\":1}, then {"k":1}. Other data leaves the state untouched.
     */
    private void handleCheckCastResponse(ReturnData infos) {
        if (infos != null && infos.isSuccess()){
            Object data = infos.getData();
            if (data != null){
                String str = JSON.toJSONString(data);
                if (str != null && str.startsWith("\"") && str.endsWith("\"")){
                    String str2 = str.substring(1, str.length() - 1);
                    Log.d(TAG, "handleCheckCastResponse onResponse str2="+str2);
                    String newStr = StringEscapeUtils.unescapeJava(str2);
                    Log.d(TAG, "handleCheckCastResponse newStr="+newStr);
                    if (newStr != null ){
                        PrivateCast privateCast = JSON.parseObject(newStr, PrivateCast.class);
                        if (privateCast != null){
                            Log.d(TAG, "handleCheckCastResponse privateCast.isPrivateCast="+privateCast.isPrivateCast());
                            // The page is shown only when the flag goes from false to true, and
                            // any false result hides it.
                            if (privateCast.isPrivateCast()){
                                if (!isPrivateCast){
                                    isPrivateCast = true;
                                    showRemoteControlMenu();
                                }
                            }else{
                                isPrivateCast = false;
                            }
                            if (!isPrivateCast){
                                hideRemoteControlMenu();
                            }
                        }
                    }
                }
            }

        }else{
            // A null or unsuccessful reply resets the flag and removes the page.
            Log.d(TAG, "handleCheckCastResponse  infos = null or infos.isSuccess() is false");
            isPrivateCast = false;
            hideRemoteControlMenu();
        }
    }

    /**
     * Inserts the remote control page at index 1 and shows the middle tab. When the insert
     * happens, every page at index 1 or above shifts right, so the current item is advanced to
     * keep the same fragment on screen. For example, UserFragment viewed at 1 before the insert
     * sits at 2 after it. When the page is already there, nothing is inserted and the current
     * item stays.
     */
    private void showRemoteControlMenu() {
        Log.d(TAG,"showRemoteControlMenu");
        if(mainMiddle.getVisibility() != View.VISIBLE){
            mainMiddle.setVisibility(View.VISIBLE);
        }
        int position = viewPager.getCurrentItem();
        int count = pagerAdapter.getItemCount();
        pagerAdapter.addFragment(PAGE_SECOND, remoteControlFragment);
        // addFragment does not notify the adapter itself, so the pager must be told here.
        pagerAdapter.notifyDataSetChanged();
        if (position >= PAGE_SECOND && pagerAdapter.getItemCount() > count){
            viewPager.setCurrentItem(position+1);
        }
    }

    /**
     * removeFragment notifies only when the page is present, so calling this again changes nothing
     * in the pager; the middle tab is then hidden.
     */
    private void hideRemoteControlMenu(){
        pagerAdapter.removeFragment(remoteControlFragment);

        if(mainMiddle.getVisibility() == View.VISIBLE){
            mainMiddle.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new dialog each time and routes its done and cancel callbacks back to this
     * activity.
     */
    public void showPairingRequiredDialog(){
        devicePairingRequiredDialog = new DevicePairingRequiredDialog();
        devicePairingRequiredDialog.setListener(this);
        devicePairingRequiredDialog.show(getSupportFragmentManager(),"DevicePairingRequiredDialog");
    }

    /**
     * Dismisses only the dialog last shown by showPairingRequiredDialog.
     */
    public void hidePairingRequiredDialog(){
        if(devicePairingRequiredDialog!=null){
            devicePairingRequiredDialog.dismiss();
        }
    }

    @Override
    public void onPairingRequiredDialogDoneClick(String pass) {
        Log.d(TAG, "onDoneClick: "+pass);
        RemoteDeviceManager.getInstance().setPairingSecret(pass);
    }

    @Override
    public void onPairingRequireCancel() {
        Log.d(TAG, "onPairingRequireCancel: ");
        RemoteDeviceManager.getInstance().cancelPairing();
    }

    /**
     * Registers for hotspot state changes; onDestroy unregisters the receiver.
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        registerReceiver(hotspotBroadcastReceiver, intentFilter);
    }

    BroadcastReceiver hotspotBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 热点状态改变的ACTION
            if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                // 默认值0
                int state = intent.getIntExtra("wifi_state", 0);
                // The default 0 matches none of the branches, so an intent without the extra
                // leaves the flag as it is.
                if (state == 10) {
                    // 热点正在关闭
                    Log.i(TAG, "热点正在关闭");
                    WIFI_AP_STATE = false;
                } else if (state == 11) {
                    // 热点已关闭
                    Log.i(TAG, "热点已关闭");
                    WIFI_AP_STATE = false;
                } else if (state == 12) {
                    // 热点正在开启
                    Log.i(TAG, "热点正在开启");
                    WIFI_AP_STATE = false;
                } else if (state == 13) {
                    // 热点已开启
                    Log.i(TAG, "热点已开启");
                    WIFI_AP_STATE = true;
                }
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        Log.i(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        unregisterReceiver(hotspotBroadcastReceiver);
        if (RemoteDeviceManager.getInstance()!=null && RemoteDeviceManager.getInstance().isDeviceConnected()){
            RemoteDeviceManager.getInstance().disConnect();
        }
        if (DeviceControllerManager.getInstance().getConnectDevice()!=null ){
            DeviceControllerManager.getInstance().unsubscriptionRenderingControlService();
        }

        if (myHandler != null){
            myHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * When the mirror overlay is open, back closes it, shows the pager and refreshes the user
     * page's mirror mode. Otherwise back steps one page left and finishes the activity from page
     * 0. Example: with three pages, back from 2 goes to 1, then to 0, then finishes.
     */
    private void handleBackNavigation() {
        if (activity_main_container.getVisibility()==View.VISIBLE) {
            activity_main_container.setVisibility(View.GONE);
            if (viewPager.getVisibility() != View.VISIBLE) {
                viewPager.setVisibility(View.VISIBLE);

            }
            currentFragment = userFragment;
            if (currentFragment != null) {
                UserFragment tempFragment = (UserFragment) currentFragment;
                tempFragment.updateMirrorMode();
            }

        } else {
            if (viewPager.getCurrentItem() == PAGE_FIRST) {
                finish();
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        }
    }

    /**
     * Handles the three message codes. A check asks for mute: a reply schedules the next check in
     * 5 s and restarts the 40 s timeout, while a failure only schedules the next check, so the
     * timeout keeps counting. With no device connected, the check schedules nothing and polling
     * stops.
     */
    private static class MyHandler extends Handler {
        private static final String TAG2 = "MyHandler";
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Log.d(TAG2, "handleMessage msg.what="+msg.what);
            if (msg.what == MSG_CHECK_CONNECTION){
                if (DeviceControllerManager.getInstance().getConnectDevice() != null){
                    DeviceControllerManager.getInstance().getMute(new IGetMuteCallback() {
                        @Override
                        public void received(boolean currentMute) {
                            Log.d(TAG2, "received");
                            sendEmptyMessageDelayed(MSG_CHECK_CONNECTION,CHECK_CONNECTION_INTERNAL);
                            if (hasMessages(MSG_TIMEOUT)){
                                removeMessages(MSG_TIMEOUT);
                            }
                            // Example: if the last reply came at time t and every later poll
                            // fails, the timeout fires at t + 40 s, after about eight failed
                            // polls.
                            sendEmptyMessageDelayed(MSG_TIMEOUT,TIMEOUT_INTERNAL);
                        }

                        @Override
                        public void failure() {
                            Log.d(TAG2, "failure");
                            sendEmptyMessageDelayed(MSG_CHECK_CONNECTION,CHECK_CONNECTION_INTERNAL);
                        }
                    });
                }

            }else if (msg.what == MSG_TIMEOUT){
                // Announces the disconnect before dropping the device, so subscribers such as
                // handleDeviceDisconnect remove the page and stop polling.
                EventBus.getDefault().post(new DeviceDisconnectMsg());
                DeviceControllerManager.getInstance().disconnectDevice();
            }else if (msg.what == MSG_VOL_CHANGE){
                    Log.d(TAG2, "MSG_VOL_CHANGE ");
                    EventBus.getDefault().post(new DeviceVolStatusMsg());
            }
        }
    }

    @Subscribe
    public void handleMainDeviceSelect(MainDeviceSelectMsg mainDeviceSelectMsg){
        Log.d(TAG, "handleMainDeviceSelect");
        connectDLNADdevice();
    }

    /**
     * Restarts supervision by clearing any pending check and timeout, then queues a check in 5 s
     * and a timeout in 40 s. It then subscribes to rendering-control events and reads the device's
     * initial volume and mute.
     */
    private void connectDLNADdevice() {
        Log.d(TAG, "connectDLNADdevice");
        if (myHandler != null){
            if (myHandler.hasMessages(MSG_CHECK_CONNECTION)){
                myHandler.removeMessages(MSG_CHECK_CONNECTION);
            }
            if (myHandler.hasMessages(MSG_TIMEOUT)){
                myHandler.removeMessages(MSG_TIMEOUT);
            }
            myHandler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION,CHECK_CONNECTION_INTERNAL);
            myHandler.sendEmptyMessageDelayed(MSG_TIMEOUT,TIMEOUT_INTERNAL);
        }
        DeviceControllerManager.getInstance().subscriptionRenderingControlService(new ISubscriptionCallback(){

            @Override
            public void eventReceived(String currentValues) {
                Log.d(TAG, "handleMainDeviceSelect RenderingControlService eventReceived msg="+currentValues);
                handleSubscriptionMsg(currentValues) ;
            }

            @Override
            public void ended(CancelReason reason) {
                Log.d(TAG, "handleMainDeviceSelect RenderingControlService ended reason="+reason);
                // Only removal of the device ends the connection; other end reasons are just
                // logged.
                if (reason == CancelReason.DEVICE_WAS_REMOVED){
                    EventBus.getDefault().post(new DeviceDisconnectMsg());
                    DeviceControllerManager.getInstance().disconnectDevice();
                }
            }
        });
        DeviceInfo mDeviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
        if (mDeviceInfo != null){
            String manufactures = mDeviceInfo.getManufacturer();
            Log.d(TAG, "EVENT_CAST_CONNECTED manufacturer="+manufactures);
            // For the matching manufacturer, volume and mute are read over the device's HTTP
            // service. The URL's HTTP_SERVER_PORT text is swapped for HTTP_SERVER_PORT2, and
            // nothing is asked when the URL does not contain that port.
            if (manufactures!=null && TextUtils.equals(manufactures,"Obbetia-Coocaa")) {
                String baseUrl = CastUtils.getBaseUrl();
                if (baseUrl.contains(ConnectionUtils.HTTP_SERVER_PORT + "")){
                    baseUrl = baseUrl.replace(ConnectionUtils.HTTP_SERVER_PORT + "",ConnectionUtils.HTTP_SERVER_PORT2 + "");
                    SendVolumeEventManager sendVolumeEventManager = new SendVolumeEventManager(getApplicationContext(), baseUrl);
                    sendVolumeEventManager.getVolumeInformation( new IGetVolumeInformationCallback() {
                        @Override
                        public void OnSuccess(GetVolumeInformationResponse response) {
                            if (response != null){
                                List<VolumeInformation> vInfo = response.getResult();
                                if (vInfo != null && !vInfo.isEmpty()){
                                    // Only the first entry is applied, to the DeviceInfo captured
                                    // before the request, and a status event follows.
                                    VolumeInformation volumeInformation = vInfo.get(0);
                                    if (volumeInformation != null){
                                        mDeviceInfo.setMute(volumeInformation.isMute());
                                        mDeviceInfo.setVolume(volumeInformation.getVolume());
                                        EventBus.getDefault().post(new DeviceVolStatusMsg());
                                    }
                                }
                            }
                        }

                        @Override
                        public void OnFail() {
                        }
                    });
                }
            }else{
                // Other devices are read over DLNA; volume and mute are written only when they
                // differ from the stored values, and no status event is posted.
                DeviceControllerManager.getInstance().getVolume(new IGetVolCallback() {
                    @Override
                    public void received(int currentVol) {
                        Log.d(TAG, "handleDeviceSelect getVolume vol="+currentVol);
                        DeviceInfo mDeviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
                        if (mDeviceInfo!= null){
                            if (mDeviceInfo.getVolume()!= currentVol){
                                mDeviceInfo.setVolume(currentVol);
                                Log.d(TAG, "handleDeviceSelect getVolume setVolume vol="+currentVol);
                            }
                        }
                    }

                    @Override
                    public void failure() {

                    }
                });
                DeviceControllerManager.getInstance().getMute(new IGetMuteCallback() {
                    @Override
                    public void received(boolean currentMute) {
                        DeviceInfo mDeviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
                        Log.d(TAG, "handleDeviceSelect getMute currentMute="+currentMute);
                        if (mDeviceInfo != null){
                            if (mDeviceInfo.isMute() != currentMute){
                                mDeviceInfo.setMute(currentMute);
                                Log.d(TAG, "handleDeviceSelect getMute setMute currentMute="+currentMute);
                            }
                        }
                    }

                    @Override
                    public void failure() {
                    }
                });
            }

        }

    }

    /**
     * Takes a LastChange XML event and copies its Volume and Mute values into the connected
     * DeviceInfo. Events whose text mentions VolumeDB anywhere are skipped whole.
     */
    private static void handleSubscriptionMsg(String status) {
        if(TextUtils.isEmpty(status)){
            return;
        }
        if (status.contains(RenderingControlVariable.VolumeDB.class.getSimpleName())){
            return;
        }
        try {
            // Uses the Xerces SAX parser and rejects any DOCTYPE declaration.
            XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            xr.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            xr.setContentHandler(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    boolean isVolChange = false;
                    String val = null;
                    Integer volume = null;
                    if (LastChangeParser.CONSTANTS.InstanceID.equals(localName)) {
                        val = attributes.getValue(LastChangeParser.CONSTANTS.val.name());
                        if (val != null){
                            new InstanceID(new UnsignedIntegerFourBytes(val));
                        }
                    }
                    if (RenderingControlVariable.Volume.class.getSimpleName().equals(localName)) {
                        val = attributes.getValue(LastChangeParser.CONSTANTS.val.name());
                        Log.d(TAG, "handleSubscriptionMsg startElement Volume valAttr="+val);
                        // Only non-negative values that differ from the stored volume count as a
                        // change.
                        volume = Integer.parseInt(val);
                        if(volume!= null && volume >= 0){
                            DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
                            if (deviceInfo != null){
                                if (deviceInfo.getVolume() != volume){
                                    deviceInfo.setVolume(volume);
                                    isVolChange = true;
                                    Log.d(TAG, "handleSubscriptionMsg deviceInfo.setVolume volume="+volume);
                                }
                            }
                        }

                    }else if(RenderingControlVariable.Mute.class.getSimpleName().equals(localName)){
                        val = attributes.getValue(LastChangeParser.CONSTANTS.val.name());
                        Log.d(TAG, "handleSubscriptionMsg startElement Mute valAttr="+val);
                        // true maps to 1 and false maps to 0; anything else is parsed as a number,
                        // so "2" gives 2.
                        int mute = "true".equalsIgnoreCase(val) ? 1 : "false".equalsIgnoreCase(val) ? 0 : Integer.parseInt(val);
                        DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
                        if (deviceInfo != null){
                            // Mute is numeric or true/false: any positive value means muted, 0
                            // means unmuted, and a negative value leaves the state alone.
                            if(mute > 0 ){
                                if(!deviceInfo.isMute()){
                                    deviceInfo.setMute(true);
                                    isVolChange = true;
                                    Log.d(TAG, "handleSubscriptionMsg deviceInfo.setMute(true)");
                                }
                            }else if(mute == 0){
                                if(deviceInfo.isMute()) {
                                    deviceInfo.setMute(false);
                                    isVolChange = true;
                                    Log.d(TAG, "handleSubscriptionMsg deviceInfo.setMute(false)");
                                }
                            }
                        }

                    }
                    Log.d(TAG, "handleSubscriptionMsg isVolChange="+isVolChange);
                    // Each change removes a pending MSG_VOL_CHANGE and queues a new one 1 s later.
                    // Example: Volume and Mute changing in one event queue two messages, and only
                    // one DeviceVolStatusMsg is posted.
                    if (isVolChange && myHandler != null) {
                        if(myHandler.hasMessages(MSG_VOL_CHANGE)){
                            myHandler.removeMessages(MSG_VOL_CHANGE);
                        }
                        myHandler.sendEmptyMessageDelayed(MSG_VOL_CHANGE,MSG_VOL_CHANGE_DELAY);
                    }
                }
                @Override
                public void characters(char[] chars, int i, int i1) {
                }

                @Override
                public void endElement(String s, String s1, String s2) {
                }

                @Override
                public void error(SAXParseException e) throws SAXException {
                    // Recoverable parse errors are logged and parsing continues; DefaultHandler
                    // still throws on fatal errors, which end in the catch below.
                    Log.d(TAG, "error: "+e.getMessage());
                }
            });
            xr.parse(new InputSource(new StringReader(status)));
        } catch (SAXException e) {
            // Values applied before the failure stay in DeviceInfo.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            // A Volume or Mute without a numeric value ends the parse; the rest of the event is
            // skipped.
            e.printStackTrace();
        }

    }

    /**
     * Stops the poll and the timeout; a pending volume post is left in the queue.
     */
    private static void cleanHandlerMsg(){
        if (myHandler != null){
            if (myHandler.hasMessages(MSG_TIMEOUT)){
                myHandler.removeMessages(MSG_TIMEOUT);
            }
            if (myHandler.hasMessages(MSG_CHECK_CONNECTION)){
                myHandler.removeMessages(MSG_CHECK_CONNECTION);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceDisconnect(DeviceDisconnectMsg deviceDisconnectMsg){
        Log.d(TAG, "handleDeviceDisconnect");
        hideRemoteControlMenu();
        cleanHandlerMsg();
    }

    /**
     * Keeps the pages in a list whose order is the page order. addFragment ignores a fragment that
     * is already in the list, so showRemoteControlMenu can run again without adding duplicates.
     */
    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        public ScreenSlidePagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }


        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the instance held in the list rather than creating a new one.
            return fragments.get(position);

        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        /**
         * Does not notify; the caller must call notifyDataSetChanged.
         */
        public void addFragment(int index, Fragment fragment) {
            if(!fragments.contains(fragment)){
                fragments.add(index,fragment);
            }

        }

        /**
         * Removes by position without notifying, and ignores positions out of range.
         */
        public void removeFragment(int index) {
            if(index >= 0 && index<fragments.size()){
                fragments.remove(index);
            }

        }

        /**
         * Notifies only when the fragment was actually removed.
         */
        public void removeFragment(Fragment fragment) {
            if(fragments.contains(fragment)){
                fragments.remove(fragment);
                notifyDataSetChanged();
            }

        }

        public void clearAllFragment(){
            if(fragments != null){
                fragments.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public long getItemId(int position) {
            // 根据 fragment 的类型返回唯一 ID
            Fragment fragment = fragments.get(position);
            if (fragment instanceof TvAssistantFragment) {
                return 1001;
            } else if (fragment instanceof RemoteControlFragment) {
                return 1002;
            } else if (fragment instanceof UserFragment) {
                return 1003;
            }
            return super.getItemId(position);
        }

        @Override
        public boolean containsItem(long itemId) {
            // 确保 itemId 是有效的
            for (int i = 0; i < fragments.size(); i++) {
                if (getItemId(i) == itemId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Plain holder for a name and an age.
     */
    public class Student {
        private String name;
        private int age;

        public Student(String name, int age) {
            this.name = name;
            this.age = age;
        }

        public Student() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        @Override
        public String toString() {
            // For example, name "x" and age 3 give Student{name='x', age=3}.
            return "Student{" + "name='" + name + '\'' + ", age=" + age + '}';
        }
    }
}

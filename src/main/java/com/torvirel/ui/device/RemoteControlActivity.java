/*
 * Turns taps, long presses and swipes into key events that the RemoteDeviceManager singleton sends
 * to the connected device. Two panels share the screen, a button panel and a touch panel, and the
 * keypad and touch tabs switch between them. A tap sends a key down, then a key up 100 ms later
 * through a Handler. Long presses on the four arrow buttons send an extra key down. The voice
 * button toggles voice capture in the manager once RECORD_AUDIO is granted, and shows an animated
 * dialog whose dismissal always stops capture; an EventBus message also closes it.
 */
package com.torvirel.ui.device;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obbetia.icast.mobile.R;
import com.torvirel.base.BaseActivity;
import com.torvirel.entry.MessageEvent;
import com.torvirel.remote.RemoteDeviceManager;
import com.torvirel.ui.dialog.CommomDialog;
import com.torvirel.widget.HeaderTitleView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteControlActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener, View.OnLongClickListener {

    private static final String TAG = "RemoteControlActivity";
    private View remoteKeypadIndicator;
    private View remoteTouchIndicator;
    private LinearLayout remoteKeypadView;
    private LinearLayout remoteTouchView;
    private View remoteTouchPanelView;
    private RelativeLayout remoteButtonPanelView;
    private ImageView remoteUpButton;
    private ImageView remoteDownButton;
    private ImageView remoteLeftButton;
    private ImageView remoteRightButton;
    private ImageView remoteOkButton;
    private ImageView remoteSourceButton;
    private ImageView remoteBackButton;
    private ImageView remoteMenuButton;
    private ImageView remoteInputButton;
    private ImageView remoteStanByButton;
    private ImageView remoteHomeButton;
    private ImageView remoteVoiceButton;
    private ImageView remoteVolDownButton;
    private ImageView remoteVolUpButton;
    private RemoteDeviceManager remoteDeviceManager;
    private HeaderTitleView titleView;
    private Dialog mVoiceDialog;
    /**
     * Touch-panel position at ACTION_DOWN; each move measures its displacement from this point.
     */
    float x = 0;
    float y = 0;

    /**
     * Displacement of the latest move from the down point, read at ACTION_UP to pick the
     * direction.
     */
    float offsetX = 0;
    float offsetY = 0;

    /**
     * Gesture class for the current touch: VOL_ADJUST, SCHEDULE_ADJUST or KEYCODE_DPAD_CENTER.
     */
    private int mAdjust;
    /**
     * True until a move crosses the threshold. Clearing it locks mAdjust for the rest of the
     * gesture.
     */
    private boolean mTouchFlag;
    /**
     * Set by requestPermission and onRequestPermissionsResult; the voice button needs both this
     * flag and a live permission check.
     */
    private boolean isRecordAudioPermissionGranted;
    /**
     * These are local gesture tags compared only against mAdjust. This KEYCODE_DPAD_CENTER (11) is
     * distinct from KeyEvent.KEYCODE_DPAD_CENTER, which is what sendKeyEvent receives.
     */
    public static final int VOL_ADJUST = 9;
    public static final int SCHEDULE_ADJUST= 10;
    public static final int KEYCODE_DPAD_CENTER = 11;
    /**
     * A move of more than 150 pixels either way on an axis counts as a swipe; anything within
     * stays a tap.
     */
    public static final int POSITIVE_PIXEL_STEP = 150;
    public static final int NEGATIVE_PIXEL_STEP = -150;

    @Override
    public void initView() {
        remoteKeypadIndicator = findViewById(R.id.remote_keypad_indicator);
        remoteTouchIndicator = findViewById(R.id.remote_touch_indicator);

        remoteKeypadView = findViewById(R.id.remote_keypad_view);
        remoteKeypadView.setOnClickListener(this);

        remoteTouchView = findViewById(R.id.remote_touch_view);
        remoteTouchView.setOnClickListener(this);

        remoteTouchPanelView = findViewById(R.id.remote_touch_panel);
        remoteTouchPanelView.setOnTouchListener(this);
        remoteButtonPanelView = findViewById(R.id.remote_button_panel);//按钮view


        remoteUpButton = findViewById(R.id.remote_up_button);
        remoteUpButton.setOnClickListener(this);
        // Only the four arrow buttons get long-click listeners; every other button responds to
        // clicks only.
        remoteUpButton.setOnLongClickListener(this);

        remoteDownButton = findViewById(R.id.remote_down_button);
        remoteDownButton.setOnClickListener(this);
        remoteDownButton.setOnLongClickListener(this);

        remoteLeftButton = findViewById(R.id.remote_left_button);
        remoteLeftButton.setOnClickListener(this);
        remoteLeftButton.setOnLongClickListener(this);

        remoteRightButton = findViewById(R.id.remote_right_button);
        remoteRightButton.setOnClickListener(this);
        remoteRightButton.setOnLongClickListener(this);

        remoteOkButton = findViewById(R.id.remote_ok_button);
        remoteOkButton.setOnClickListener(this);

        remoteSourceButton = findViewById(R.id.remote_source_button);
        remoteSourceButton.setOnClickListener(this);

        remoteBackButton = findViewById(R.id.remote_back_button);
        remoteBackButton.setOnClickListener(this);

        remoteMenuButton = findViewById(R.id.remote_menu_button);
        remoteMenuButton.setOnClickListener(this);

        remoteInputButton = findViewById(R.id.remote_input_button);
        remoteInputButton.setOnClickListener(this);

        remoteStanByButton = findViewById(R.id.remote_stand_by_button);
        remoteStanByButton.setOnClickListener(this);

        remoteHomeButton = findViewById(R.id.remote_home_button);
        remoteHomeButton.setOnClickListener(this);

        remoteVoiceButton = findViewById(R.id.remote_voice_button);
        remoteVoiceButton.setOnClickListener(this);

        remoteVolDownButton = findViewById(R.id.remote_vol_down_button);
        remoteVolDownButton.setOnClickListener(this);

        remoteVolUpButton = findViewById(R.id.remote_vol_up_button);
        remoteVolUpButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        remoteDeviceManager = RemoteDeviceManager.getInstance();
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_remote_control_layout;
    }

    @Override
    public void requestPermission() {
        int hasRecordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        Log.i(TAG,"hasRecordAudioPermission->"+hasRecordAudioPermission);
        // A missing permission is requested with request code 1, and the answer arrives in
        // onRequestPermissionsResult.
        if(hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            isRecordAudioPermissionGranted = false;
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},1);
        }else {
            isRecordAudioPermissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry is checked, which matches the single RECORD_AUDIO request made
        // here. A denial leaves the flag false.
        if(grantResults.length > 0 && permissions.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.RECORD_AUDIO)){
            isRecordAudioPermissionGranted = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.remote_keypad_view:
                Log.i(TAG, "keypad_btn");
                buttonTouchIndicator(true);
                // The panels use GONE so the hidden one takes no layout space, while the
                // indicators use INVISIBLE and keep their space.
                remoteButtonPanelView.setVisibility(View.VISIBLE);
                remoteTouchPanelView.setVisibility(View.GONE);
                break;
            case R.id.remote_touch_view:
                Log.i(TAG, "touch_btn");
                buttonTouchIndicator(false);
                remoteButtonPanelView.setVisibility(View.GONE);
                remoteTouchPanelView.setVisibility(View.VISIBLE);
                break;
            case R.id.remote_vol_down_button:
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case R.id.remote_vol_up_button:
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case R.id.remote_up_button:
                sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                Log.i(TAG, "up_btn");
                break;
            case R.id.remote_down_button:
                sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                Log.i(TAG, "down_btn");
                break;
            case R.id.remote_left_button:
                sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                Log.i(TAG, "left_btn");
                break;
            case R.id.remote_right_button:
                sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                Log.i(TAG, "right_btn");
                break;
            case R.id.remote_ok_button:
                sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
                Log.i(TAG, "ok");
                break;
            case R.id.remote_source_button:
                Log.i(TAG, "sourceBtn");
                sendSourceKey();
                break;
            case R.id.remote_back_button:
                sendKeyEvent(KeyEvent.KEYCODE_BACK);
                Log.i(TAG, "backBtn");
                break;
            case R.id.remote_menu_button:
                sendKeyEvent(KeyEvent.KEYCODE_MENU);
                Log.i(TAG, "menuBtn");
                break;
            case R.id.remote_input_button:
                // Opens a local text-input screen instead of sending a key.
                Intent it = new Intent(this, RemoteInputActivity.class);
                startActivity(it);
                break;
            case R.id.remote_stand_by_button:
                Log.i(TAG, "standbyBtn");
                sendKeyEvent(KeyEvent.KEYCODE_POWER);
                break;
            case R.id.remote_home_button:
                Log.i(TAG, "homeBtn");
                sendKeyEvent(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.remote_voice_button:
                Log.i(TAG, "voiceBtn");
                // checkPermission runs first. When the permission is missing it requests it, shows
                // a warning and returns false, and the short-circuit skips the rest. When allowed,
                // one button toggles: stop if recording, otherwise start and show the recording
                // dialog.
                if(checkPermission() && isRecordAudioPermissionGranted) {
                    if (remoteDeviceManager.isVoiceRecording()) {
                        remoteDeviceManager.stopVoice();
                    } else {
                        remoteDeviceManager.startVoice();
                        showRecordingDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the gesture, so the panel keeps receiving the MOVE and UP events
        // that handlerOnTouch needs.
        handlerOnTouch(v, event);
        return true;
    }

    private void handlerOnTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                // Every gesture starts as a tap until a move crosses the threshold.
                mTouchFlag = true;
                mAdjust = KEYCODE_DPAD_CENTER;
                break;
            case MotionEvent.ACTION_MOVE:
                offsetX = event.getX() - x;
                offsetY = event.getY() - y;
                if (mTouchFlag) {
                    // The vertical axis is tested first, so a diagonal past the threshold on both
                    // axes counts as vertical. For example, offsetX 200 and offsetY -160 give
                    // VOL_ADJUST.
                    if (offsetY > POSITIVE_PIXEL_STEP || offsetY < NEGATIVE_PIXEL_STEP) {
                        mAdjust = VOL_ADJUST;
                        mTouchFlag = false;
                    } else if (offsetX > POSITIVE_PIXEL_STEP || offsetX < NEGATIVE_PIXEL_STEP) {
                        mAdjust = SCHEDULE_ADJUST;
                        mTouchFlag = false;
                    } else {
                        mAdjust = KEYCODE_DPAD_CENTER;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Vertical swipes send D-pad down or up, and horizontal swipes send right or left.
                // For example, down at y=500 and a last move at y=300 give offsetY -200, which is
                // VOL_ADJUST and sends KEYCODE_DPAD_UP. A tap with no move keeps mAdjust at
                // centre, so stale offsets from an earlier gesture are never read.
                if (mAdjust == VOL_ADJUST) {
                    if (offsetY > 0) {
                        sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                    } else if (offsetY < 0) {
                        sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                    }
                } else if (mAdjust == SCHEDULE_ADJUST) {
                    if (offsetX > 0) {
                        sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                    } else if (offsetX < 0) {
                        sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                    }
                } else if (mAdjust == KEYCODE_DPAD_CENTER) {
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
                }
                break;
        }
    }



    private void buttonTouchIndicator(boolean isKeyPad){
        if(isKeyPad){
            remoteKeypadIndicator.setVisibility(View.VISIBLE);
            remoteTouchIndicator.setVisibility(View.INVISIBLE);
        }else {
            remoteKeypadIndicator.setVisibility(View.INVISIBLE);
            remoteTouchIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void sendKeyEvent(int keyEvent) {
        // Key down is sent immediately. The matching key up is posted 100 ms later on the calling
        // thread's looper, so each call makes one complete press on the device.
        remoteDeviceManager.sendKeyEvent(keyEvent, KeyEvent.ACTION_DOWN);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                remoteDeviceManager.sendKeyEvent(keyEvent, KeyEvent.ACTION_UP);
            }
        },100);
    }

    private void sendSourceKey(){
        Intent intent = new Intent();
        // Builds an explicit intent for a fixed launcher inputs-panel component and passes it to
        // the manager to send to the device; nothing is started locally.
        intent.setComponent(new ComponentName("com.google.android.tvlauncher", "com.google.android.tvlauncher.inputs.InputsPanelActivity"));
        remoteDeviceManager.sendIntent(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.what) {
            case 1002:
                // Dismissing here also triggers the dialog's dismiss listener, which stops voice
                // capture.
                mVoiceDialog.dismiss();
                break;
                default:
                    break;
        }
    }
    public boolean checkPermission() {
        Log.i(TAG,"checkPermission");
        int hasRecordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        Log.i(TAG,"hasRecordAudioPermission->"+hasRecordAudioPermission);
        if(hasRecordAudioPermission == PackageManager.PERMISSION_GRANTED){
            return true;
        }else {
            // Requests the permission and shows the dialog_warning layout, then returns false so
            // the caller does nothing on this tap.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},1);
            CommomDialog dialog = new CommomDialog.Builder(RemoteControlActivity.this)
                    .setLayout(R.layout.dialog_warning)
                    .create();
            dialog.show();
            return false;
        }
    }


    public void showRecordingDialog() {
        AlertDialog.Builder bulid = new AlertDialog.Builder(this, R.style.Theme_AudioDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_recorder, null);
        ImageView icon = view.findViewById(R.id.id_recorder_dialog_icon);
        bulid.setView(view);
        // show on the builder creates and displays the dialog in one call and returns it.
        mVoiceDialog = bulid.show();
        // The cast expects the icon in dialog_recorder to hold an AnimationDrawable; the animation
        // starts once the dialog is visible.
        AnimationDrawable animationDrawable = (AnimationDrawable) icon.getDrawable();
        animationDrawable.start();
        // Every way the dialog closes, including the 1002 event, onDestroy or the user, stops
        // voice capture in the manager.
        mVoiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                remoteDeviceManager.stopVoice();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Closing the recording dialog also stops voice capture through its dismiss listener.
        if (mVoiceDialog != null && mVoiceDialog.isShowing()) {
            mVoiceDialog.dismiss();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses send only a key down. Returning false leaves the long press unconsumed, so
        // the click still fires on release and onClick sends its own down and up pair for the same
        // key.
        switch (v.getId()) {
            case R.id.remote_up_button://上键按住
                remoteDeviceManager.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
                break;
            case R.id.remote_down_button://下键按住
                remoteDeviceManager.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
                break;
            case R.id.remote_left_button://左键按住
                remoteDeviceManager.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
                break;
            case R.id.remote_right_button://右键按住
                remoteDeviceManager.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
                break;
                default:
                    break;
        }
        return false;
    }
}

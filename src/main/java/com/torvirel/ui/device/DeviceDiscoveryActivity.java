/*
 * Lists the remote devices found on the network, shows the current Wi-Fi network name, and drives
 * discovery and pairing feedback. Discovery callbacks from the RemoteDeviceManager singleton add
 * and remove rows in a RemoteDeviceAdapter. EventBus messages, delivered on the main thread, swap
 * a connecting dialog for a success or failure toast or open the pairing dialog. A broadcast
 * receiver for connectivity and Wi-Fi actions rewrites the network label each time one arrives.
 * The refresh icon clears the manager's shared hub list, restarts discovery and shows a searching
 * dialog that the first found device closes.
 */
package com.torvirel.ui.device;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.obbetia.icast.mobile.R;
import com.torvirel.adapter.RemoteDeviceAdapter;
import com.torvirel.base.BaseActivity;
import com.torvirel.entry.MessageEvent;
import com.torvirel.remote.RemoteDeviceManager;
import com.torvirel.utils.Utils;
import com.torvirel.widget.DevicePairingRequiredDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as three listeners at once: view clicks, the pairing dialog's done and cancel actions, and
 * discovery callbacks. All three feed the same adapter and dialogs.
 */
public class DeviceDiscoveryActivity extends BaseActivity implements View.OnClickListener, DevicePairingRequiredDialog.IActionDoneListener, RemoteDeviceManager.DeviceDiscoveryListener{

    private static final String TAG = "DeviceDiscoveryActivity";
    private TextView connectedNameTextView;
    private RecyclerView remoteDeviceListView;
    private ImageView deviceRefreshIv;
    private LinearLayout connectedWifiTitle;
    /**
     * Created on each refresh click; dismissed in onDeviceFound and onDestroy, both of which allow
     * it to be null before any refresh.
     */
    private AlertDialog loadingDialog;
    /**
     * Replaced by every showConnectingDialog call, so hideConnectingDialog can only close the most
     * recently created instance.
     */
    private AlertDialog connectingDialog;
    private RemoteDeviceManager remoteDeviceManager;
    private ConfigurationReceiver configurationReceiver;
    private MediaRouteButton mMediaRouteButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; onMessageEvent only receives events between the
        // two calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initView() {
        remoteDeviceListView = findViewById(R.id.remote_device_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        remoteDeviceListView.setLayoutManager(linearLayoutManager);
        remoteDeviceAdapter = new RemoteDeviceAdapter(this);
        remoteDeviceListView.setAdapter(remoteDeviceAdapter);

        // Seeds the list with devices the singleton already holds, so devices found before this
        // screen opened appear without a new discovery.
        remoteDeviceAdapter.addAll(RemoteDeviceManager.getInstance().mHubList);

        deviceRefreshIv = findViewById(R.id.device_refresh_image_view);
        deviceRefreshIv.setOnClickListener(this);

        connectedNameTextView = findViewById(R.id.connected_name_text_view);
        connectedWifiTitle = findViewById(R.id.connected_wifi_title);
        connectedWifiTitle.setOnClickListener(this);
        mMediaRouteButton = findViewById(R.id.floatingBtn);
        // Fills the label right away, because the receiver only refreshes it when the next network
        // broadcast arrives.
        setWifiName();
    }



    @Override
    public void initData() {
        remoteDeviceManager = RemoteDeviceManager.getInstance();
        remoteDeviceManager.setDiscoveryListener(this);
        configurationReceiver = new ConfigurationReceiver();
        // The activity itself is the registering context; the matching unregisterReceiver call is
        // in onDestroy.
        registerReceiver(this);
    }

    private RemoteDeviceAdapter remoteDeviceAdapter;
    private void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        // These four actions must match the ones compared in ConfigurationReceiver.onReceive, or a
        // delivered broadcast would not refresh the label.
        context.registerReceiver(configurationReceiver, intentFilter);

    }

    public void setWifiName() {
        // Stays empty when there is no connection, so the label then shows only the prefix text.
        String networkName = "";
        boolean isConnected = Utils.checkConnection(this);
        if(isConnected)
        {
            networkName = Utils.getWifiName(this);
        }
        SpannableString ss = new SpannableString(getResources().getString(R.string.current_network) + networkName);
        // The span starts right after the prefix, so only the network name is coloured. For
        // example, an 8-character prefix followed by "Home" colours characters 8 to 12. With an
        // empty name the span covers zero characters.
        ss.setSpan(new ForegroundColorSpan(getColor(R.color.text_color_blue)),
                getResources().getString(R.string.current_network).length(),
                ss.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        connectedNameTextView.setText(ss);
    }

    private void startDiscovery(){
         remoteDeviceManager.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(configurationReceiver);
        EventBus.getDefault().unregister(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // hideConnectingDialog checks for null and for showing, so this is harmless when no
        // connection attempt was made.
        hideConnectingDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Every handled code first closes the current connecting dialog. 100001 opens a fresh one.
        // 100002 and 100003 redraw the list and show a success or failure toast. 100005 opens the
        // pairing dialog. Any other code is ignored.
        switch (messageEvent.what) {
            case 100001:
                hideConnectingDialog();
                showConnectingDialog(R.string.connection);
                break;
            case 100002:
                hideConnectingDialog();
                remoteDeviceAdapter.notifyDataSetChanged();
                showStateDialog(true, R.string.success, getResources().getDrawable(R.drawable.success));
                break;
            case 100003:
                hideConnectingDialog();
                remoteDeviceAdapter.notifyDataSetChanged();
                showStateDialog(true,  R.string.fail, getResources().getDrawable(R.drawable.failed));
                break;
            case 100005:
                hideConnectingDialog();
                showPairingRequiredDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Feedback is a centred short toast with a custom icon-and-text view rather than a dialog, so
     * it disappears on its own without a dismiss call.
     */
    private void showStateDialog(boolean isAllDone, int resId, Drawable id_recorder_icon) {
        View view = getLayoutInflater().inflate(R.layout.dialog_recorder, null);
        ImageView icon = view.findViewById(R.id.id_recorder_dialog_icon);
        icon.setImageDrawable(id_recorder_icon);
        TextView label = view.findViewById(R.id.id_recorder_dialog_label);
        label.setText(resId);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * An inner, non-static class, so onReceive can call setWifiName on the enclosing activity.
     */
    public class ConfigurationReceiver extends BroadcastReceiver {
        private static final String TAG = "PartnerReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "intent, " + action);
            if (action != null) {
                if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")||
                        action.equals("android.net.wifi.STATE_CHANGE")||
                        action.equals("android.net.wifi.RSSI_CHANGED")||
                        action.equals("android.net.wifi.WIFI_STATE_CHANGED")){
                     setWifiName();
                }

            }
        }
    }

    private void showPairingRequiredDialog(){
        DevicePairingRequiredDialog dialog = new DevicePairingRequiredDialog();
        dialog.setListener(this);
        // The dialog reports back through onPairingRequiredDialogDoneClick or
        // onPairingRequireCancel, because this activity is set as its listener.
        dialog.show(getSupportFragmentManager(), "DevicePairingRequiredDialog");
    }
    private void showLoadingDialog( int resId){
        AlertDialog.Builder bulid = new AlertDialog.Builder(this, R.style.Theme_AudioDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.loading_layout, null);
        TextView loadingTitle = view.findViewById(R.id.loading_info);
        loadingTitle.setText(resId);
        bulid.setView(view);
        loadingDialog = bulid.create();
        // Touching outside does not close it; it closes when a device is found or the activity is
        // destroyed.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    private void showConnectingDialog(int resId){
        AlertDialog.Builder bulid = new AlertDialog.Builder(this, R.style.Theme_AudioDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.loading_layout, null);
        TextView loadingTitle = view.findViewById(R.id.loading_info);
        loadingTitle.setText(resId);
        bulid.setView(view);
        // Each call builds a new dialog and overwrites the field, so callers run
        // hideConnectingDialog first to close the previous one. A freshly created dialog is not
        // showing, so the show branch runs.
        connectingDialog = bulid.create();
        connectingDialog.setCanceledOnTouchOutside(false);
        connectingDialog.dismiss();
        if(!connectingDialog.isShowing())
        {
            connectingDialog.show();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectingDialog.show();
                }
            });
        }
    }

    private void hideConnectingDialog(){
        if(connectingDialog != null && connectingDialog.isShowing())
        {
            connectingDialog.dismiss();
        }

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.device_refresh_image_view){
            // Clearing the singleton's list also empties the seed that initView reads, until
            // discovery refills it.
            RemoteDeviceManager.getInstance().mHubList.clear();
            startDiscovery();
            showLoadingDialog(R.string.searching);
        } else if (v.getId() == R.id.connected_wifi_title)  {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (v.getId() == R.id.floatingBtn)
        {
            Utils.startToRemote(this);

        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_device_discoverty_layout;
    }

    @Override
    public void requestPermission() {

    }

    @Override
    public void onDiscoveryStarted() {
        // The null guard covers a discovery start that arrives when no adapter exists yet.
        if( remoteDeviceAdapter != null){
            Log.i(TAG, "onDiscoveryStarted");
            remoteDeviceAdapter.clear();
        }
    }

    @Override
    public void onPairingRequiredDialogDoneClick(String pairingSecret) {
        Log.d(TAG, "onDoneClick: " + pairingSecret);
        // Hands the typed secret to the manager and reopens the connecting dialog. The pairing
        // result later arrives as an EventBus message.
        RemoteDeviceManager.getInstance().setPairingSecret(pairingSecret);
        showConnectingDialog(R.string.connection);
    }

    @Override
    public void onPairingRequireCancel() {
        RemoteDeviceManager.getInstance().cancelPairing();
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        Log.d(TAG, "onDeviceFound: " + deviceInfo.getName());
        // contains relies on DeviceInfo equality and keeps a device reported twice, or already
        // seeded from mHubList, from appearing as two rows.
        if(!remoteDeviceAdapter.getmData().contains(deviceInfo)){
            remoteDeviceAdapter.add(deviceInfo);
        }
        // The first found device closes the searching dialog.
        if(loadingDialog != null)
            loadingDialog.dismiss();
    }

    @Override
    public void onDeviceLost(DeviceInfo deviceInfo) {
        Log.d(TAG, "onDeviceLost: " + deviceInfo.getName());
        remoteDeviceAdapter.remove(deviceInfo);
    }
}

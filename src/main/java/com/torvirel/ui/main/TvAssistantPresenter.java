/*
 * The presenter for the TV assistant screen, which keeps the current-device label in step with the
 * DLNA connection. start registers this object on the default EventBus, draws the label and may
 * post an NFC tag's payload as an event. The label is redrawn on a DeviceDisconnectMsg and on
 * message 100013, and stopDiscovery unregisters. The remaining calls pass clicks and messages on
 * to the view.
 */
package com.torvirel.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;
import com.torvirel.bean.DeviceDisconnectMsg;
import com.torvirel.entry.AppInfo;
import com.torvirel.entry.MessageEvent;
import com.torvirel.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TvAssistantPresenter implements TvAssistantContract.Presenter {

    private final TvAssistantContract.View view;
    private final Context mContext;

    public TvAssistantPresenter(TvAssistantContract.View view, Context context) {
        this.view = view;
        this.mContext = context;
    }

    /**
     * Shows the connected TV and listens for its loss until stopDiscovery. On the first start
     * from an NFC tag, the tag's TV address goes out as event 100010.
     */
    @Override
    public void start() {
        // The check lets start run more than once; EventBus throws when the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        showTvName();
        // The cast requires the context given to the constructor to be an Activity; any other
        // context fails here with ClassCastException.
        Intent intent = ((Activity) mContext).getIntent();
        // Both must hold: the static flag on MainActivity and an intent whose action is
        // NDEF_DISCOVERED.
        if (MainActivity.isNFCFirstConnect && Utils.isNFCStart(intent)) {
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (messages != null && messages.length > 0) {
                MessageEvent messageEvent = new MessageEvent();
                messageEvent.what = 100010;
                // Only the first record of the first NDEF message is read. Its payload bytes are
                // decoded as UTF-8 and trimmed of surrounding whitespace before they are posted.
                messageEvent.obj = new String(((NdefMessage) messages[0]).getRecords()[0].getPayload(),
                        StandardCharsets.UTF_8).trim();
                EventBus.getDefault().post(messageEvent);
            }
        }
    }

    private void showTvName() {
        DeviceInfo deviceInfo = DeviceControllerManager.getInstance().getConnectDevice();
        String label = mContext.getString(R.string.current_device);
        // With no connected renderer, the label reads the no_device string instead of a name.
        String name = deviceInfo == null ? mContext.getString(R.string.no_device) : deviceInfo.getName();
        SpannableString span = new SpannableString(label + name);
        // The span runs from label.length() to the end, so only the name is colored. For example,
        // a 9-character label followed by the name "TV" colors indices 9 to 11.
        span.setSpan(new ForegroundColorSpan(mContext.getColor(R.color.text_color_blue)),
                label.length(), span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        view.setTvName(span);
    }

    @Override
    public void stopDiscovery() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Ordered, so that it runs after the disconnect that follows the message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleDeviceDisconnect(DeviceDisconnectMsg deviceDisconnectMsg) {
        showTvName();
    }

    @Override
    public void onMessageEvent(MessageEvent messageEvent) {
        // Any other value of what is ignored.
        if (messageEvent.what == 100011) {
            view.mediaRoutePerformClick();
        } else if (messageEvent.what == 100013) {
            showTvName();
        }
    }

    /**
     * The TV's apps are not read from the TV, so the list stays empty.
     */
    @Override
    public void getTvAppItems() {
        // A fresh empty list is passed each time, and the update call follows so the view redraws
        // with it.
        view.setTvAppItems(new ArrayList<AppInfo>());
        view.updateTvAppItems();
    }

    @Override
    public void onViewClick(View v) {
        if (v.getId() == R.id.connected_name_text_view) {
            view.deviceButtonClick();
        }
    }
}

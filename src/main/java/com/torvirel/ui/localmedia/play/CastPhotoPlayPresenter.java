package com.torvirel.ui.localmedia.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelvalix.mirror.dlna.interfaces.IPushResourceCallBack;
import com.pelvalix.mirror.dlna.manager.DeviceControllerManager;
import com.obbetia.icast.mobile.R;
import com.torvirel.entry.DocumentInfo;
import com.torvirel.entry.MessageEvent;
import com.torvirel.remote.RemoteDeviceManager;
import com.torvirel.server.WebServer;
import com.torvirel.utils.CastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Pushes the photo shown to the connected renderer, and steps through the photos in auto play.
 */
public class CastPhotoPlayPresenter {

    private final Context mContext;
    private final ICastPhotoPlayContract.View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<DocumentInfo> documentInfos;
    private int index;

    private final Runnable autoPlayStep = new Runnable() {
        @Override
        public void run() {
            MessageEvent messageEvent = new MessageEvent();
            messageEvent.what = 10000005;
            if (index < documentInfos.size() - 1) {
                int next = index + 1;
                view.setCurrentPhotoPosition(next);
                playPicture(next);
                if (next < documentInfos.size() - 1) {
                    messageEvent.what = 10000004;
                }
            }
            EventBus.getDefault().post(messageEvent);
        }
    };

    public CastPhotoPlayPresenter(Context context, ICastPhotoPlayContract.View view) {
        this.mContext = context;
        this.view = view;
    }

    /**
     * As the music presenter does: connects the remote's TV when there is one, and shows the photo
     * at index on the TV that is connected.
     */
    public void initCast(List<DocumentInfo> documentInfos, int index) {
        this.documentInfos = documentInfos;
        this.index = index;
        CastUtils.connectCastDevice(mContext, RemoteDeviceManager.getInstance().getHost());
        if (CastUtils.getCastConnectStatus(mContext)) {
            playPicture(index);
        } else {
            Toast.makeText(mContext, R.string.connect_devic_first, Toast.LENGTH_LONG).show();
        }
        view.setView(index, documentInfos);
    }

    /**
     * Shows the photo at position on the TV; a failed push posts event 10000002.
     */
    public void playPicture(int position) {
        index = position;
        String url = WebServer.getServer().getFileUrl(documentInfos.get(position).path);
        DeviceControllerManager manager = DeviceControllerManager.getInstance();
        manager.pushUrl(url, new IPushResourceCallBack() {
            @Override
            public void onPushSuccess() {
                manager.play(null);
            }

            @Override
            public void onPushFailure(Exception e) {
                MessageEvent messageEvent = new MessageEvent();
                messageEvent.what = 10000002;
                EventBus.getDefault().post(messageEvent);
            }
        });
    }

    /**
     * After R.integer.durationimg, shows the next photo and posts 10000004 to go on, or 10000005
     * once the last photo shows.
     */
    public void sendAutoPlayHandlerMessage() {
        handler.removeCallbacks(autoPlayStep);
        handler.postDelayed(autoPlayStep, mContext.getResources().getInteger(R.integer.durationimg));
    }

    public void removeAutoPlayHandlerMessage() {
        handler.removeCallbacks(autoPlayStep);
    }
}

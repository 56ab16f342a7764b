package com.pelvalix.mirror.dlna.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalix.mirror.dlna.bean.DeviceInfo;
import com.pelvalix.mirror.dlna.interfaces.IGetMuteCallback;
import com.pelvalix.mirror.dlna.interfaces.IGetVolCallback;
import com.pelvalix.mirror.dlna.interfaces.IPushResourceCallBack;
import com.pelvalix.mirror.dlna.interfaces.IService;
import com.pelvalix.mirror.dlna.interfaces.ISubscriptionCallback;
import com.pelvalix.mirror.dlna.services.DefaultScreenCaptureService;
import com.pelvalix.mirror.dlna.services.MainService;
import com.pelvalix.mirror.dlna.services.SkyUpnpService;
import com.torvirel.bean.MainDeviceSelectMsg;
import com.torvirel.entry.MessageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.fourthline.cling.android.AndroidUpnpService;
import org.greenrobot.eventbus.EventBus;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;

/**
 * The one connection to a MediaRenderer. Renderers come from MainService; the connected one is
 * driven over RenderingControl and AVTransport. Every callback runs on the main thread.
 */
public class DeviceControllerManager {

    private static final String TAG = "DeviceControllerManager";
    private static final UDAServiceType RENDERING_CONTROL = new UDAServiceType(SkyUpnpService.TYPE_RENDERING_CONTROL);
    private static final UDAServiceType AV_TRANSPORT = new UDAServiceType(SkyUpnpService.TYPE_AV_TRANSPORT);
    private static final String CHANNEL = "Master";

    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_DISPLAY_QUALITY = "display_quality";
    public static final String EXTRA_RESOLUTION = "resolution";
    public static final String EXTRA_BITRATE = "bitrate";
    public static final String EXTRA_FRAMERATE = "framerate";
    public static final String EXTRA_DEVICE_INFO = "device_info";
    public static final String EXTRA_CLIENT_IP = "client_ip";

    private static DeviceControllerManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IService iService;
    private boolean bound;
    private volatile DeviceInfo connectDevice;
    private String pendingHost;
    private SubscriptionCallback subscription;
    private Runnable renderersListener;
    private volatile boolean screenCastMode;

    public interface IPositionCallback {
        void received(long currentMs, long durationMs);
    }

    public static synchronized DeviceControllerManager getInstance() {
        if (instance == null) {
            instance = new DeviceControllerManager();
        }
        return instance;
    }

    /**
     * Starts and binds MainService once; it searches for renderers as soon as UPnP is up.
     */
    public void init(Context context) {
        if (bound) {
            return;
        }
        bound = true;
        Intent intent = new Intent(context, MainService.class);
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof IService)) {
                return;
            }
            iService = (IService) binder;
            iService.addCallback(callback);
            notifyRenderers();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iService = null;
        }
    };

    private final IService.ICallback callback = new IService.ICallback() {
        @Override
        public void onUpnpServiceConnected(IService service) {
        }

        @Override
        public void onRemoteRendererAdded(RemoteDevice device) {
            mainHandler.post(() -> {
                if (pendingHost != null && pendingHost.equals(hostOf(device))) {
                    pendingHost = null;
                    connect(device);
                }
                notifyRenderers();
            });
        }

        @Override
        public void onRemoteRendererRemoved(RemoteDevice device) {
            mainHandler.post(DeviceControllerManager.this::notifyRenderers);
        }

        @Override
        public void onSelectedDeviceChanged(String title) {
        }
    };

    private static String hostOf(RemoteDevice device) {
        return device.getIdentity().getDescriptorURL().getHost();
    }

    private void notifyRenderers() {
        if (renderersListener != null) {
            renderersListener.run();
        }
    }

    /**
     * The listener runs on the main thread whenever a renderer comes or goes; null removes it.
     */
    public void setRenderersListener(Runnable listener) {
        renderersListener = listener;
    }

    public List<RemoteDevice> getRenderers() {
        return iService == null ? new ArrayList<>() : new ArrayList<>(iService.getRemoteRenderers());
    }

    public DeviceInfo getConnectDevice() {
        return connectDevice;
    }

    /**
     * Makes the renderer the connected one, then posts MainDeviceSelectMsg and event 100013.
     */
    public void connect(RemoteDevice device) {
        Log.d(TAG, "connect " + device.getDetails().getFriendlyName());
        unsubscriptionRenderingControlService();
        connectDevice = new DeviceInfo(device);
        if (iService != null) {
            iService.setSelectedDevice(connectDevice.getName());
        }
        EventBus.getDefault().post(new MainDeviceSelectMsg());
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.what = 100013;
        EventBus.getDefault().post(messageEvent);
    }

    /**
     * Connects the renderer at that host, now if it is known, else as soon as it is found. The
     * renderer already connected at that host, or an empty host, changes nothing.
     */
    public void connect(String host) {
        if (TextUtils.isEmpty(host) || (connectDevice != null && host.equals(connectDevice.getHost()))) {
            return;
        }
        for (RemoteDevice device : getRenderers()) {
            if (host.equals(hostOf(device))) {
                connect(device);
                return;
            }
        }
        pendingHost = host;
    }

    public void disconnectDevice() {
        Log.d(TAG, "disconnectDevice");
        unsubscriptionRenderingControlService();
        connectDevice = null;
    }

    public void getMute(IGetMuteCallback cb) {
        invoke(RENDERING_CONTROL, "GetMute",
                i -> cb.received((Boolean) i.getOutput("CurrentMute").getValue()),
                e -> cb.failure(), "Channel", CHANNEL);
    }

    public void getVolume(IGetVolCallback cb) {
        invoke(RENDERING_CONTROL, "GetVolume",
                i -> cb.received(((UnsignedIntegerTwoBytes) i.getOutput("CurrentVolume").getValue()).getValue().intValue()),
                e -> cb.failure(), "Channel", CHANNEL);
    }

    /**
     * cb may be null here and in the other commands.
     */
    public void setVolume(int volume, IPushResourceCallBack.IPlayCallBack cb) {
        invoke(RENDERING_CONTROL, "SetVolume", done(cb), failed(cb),
                "Channel", CHANNEL, "DesiredVolume", new UnsignedIntegerTwoBytes(volume));
    }

    public void setMute(boolean mute, IPushResourceCallBack.IPlayCallBack cb) {
        invoke(RENDERING_CONTROL, "SetMute", done(cb), failed(cb), "Channel", CHANNEL, "DesiredMute", mute);
    }

    public void pushUrl(String url, IPushResourceCallBack cb) {
        invoke(AV_TRANSPORT, "SetAVTransportURI", i -> cb.onPushSuccess(), cb::onPushFailure,
                "CurrentURI", url, "CurrentURIMetaData", "");
    }

    public void play(IPushResourceCallBack.IPlayCallBack cb) {
        invoke(AV_TRANSPORT, "Play", done(cb), failed(cb), "Speed", "1");
    }

    public void pause(IPushResourceCallBack.IPlayCallBack cb) {
        invoke(AV_TRANSPORT, "Pause", done(cb), failed(cb));
    }

    public void stop(IPushResourceCallBack.IPlayCallBack cb) {
        invoke(AV_TRANSPORT, "Stop", done(cb), failed(cb));
    }

    public void seek(IPushResourceCallBack.IPlayCallBack cb, SeekMode mode, String target) {
        invoke(AV_TRANSPORT, "Seek", done(cb), failed(cb), "Unit", mode.toString(), "Target", target);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void getPositionInfo(IPositionCallback cb) {
        invoke(AV_TRANSPORT, "GetPositionInfo", i -> {
            PositionInfo info = new PositionInfo((Map) i.getOutputMap());
            cb.received(info.getTrackElapsedSeconds() * 1000, info.getTrackDurationSeconds() * 1000);
        }, e -> Log.d(TAG, "getPositionInfo " + e.getMessage()));
    }

    private static Consumer<ActionInvocation<?>> done(IPushResourceCallBack.IPlayCallBack cb) {
        return i -> {
            if (cb != null) {
                cb.onPlaySuccess();
            }
        };
    }

    private static Consumer<Exception> failed(IPushResourceCallBack.IPlayCallBack cb) {
        return e -> {
            if (cb != null) {
                cb.onPlayFailure(e);
            }
        };
    }

    /**
     * Runs the action of instance 0 of the connected renderer's service with inputs given as name,
     * value pairs; its outcome goes to ok or fail on the main thread.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void invoke(UDAServiceType type, String actionName, Consumer<ActionInvocation<?>> ok,
                        Consumer<Exception> fail, Object... inputs) {
        Service service = service(type);
        Action action = service == null ? null : service.getAction(actionName);
        AndroidUpnpService upnp = upnp();
        if (action == null || upnp == null) {
            mainHandler.post(() -> fail.accept(new IllegalStateException("no renderer for " + actionName)));
            return;
        }
        ActionInvocation invocation = new ActionInvocation(action);
        invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        for (int i = 0; i < inputs.length; i += 2) {
            invocation.setInput((String) inputs[i], inputs[i + 1]);
        }
        upnp.getControlPoint().execute(new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
                mainHandler.post(() -> ok.accept(invocation));
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                mainHandler.post(() -> fail.accept(new Exception(defaultMsg)));
            }
        });
    }

    private AndroidUpnpService upnp() {
        return iService == null ? null : iService.getUpnpService();
    }

    private Service<?, ?> service(UDAServiceType type) {
        DeviceInfo device = connectDevice;
        return device == null ? null : device.getDevice().findService(type);
    }

    /**
     * Each LastChange text goes to eventReceived, and the end of the subscription to ended.
     */
    public void subscriptionRenderingControlService(ISubscriptionCallback cb) {
        unsubscriptionRenderingControlService();
        Service<?, ?> service = service(RENDERING_CONTROL);
        AndroidUpnpService upnp = upnp();
        if (service == null || upnp == null) {
            return;
        }
        subscription = new SubscriptionCallback(service) {
            @Override
            protected void failed(GENASubscription s, UpnpResponse response, Exception e, String defaultMsg) {
                Log.d(TAG, "subscription failed " + defaultMsg);
            }

            @Override
            protected void established(GENASubscription s) {
                Log.d(TAG, "subscription established");
            }

            @Override
            protected void ended(GENASubscription s, CancelReason reason, UpnpResponse response) {
                mainHandler.post(() -> cb.ended(reason));
            }

            @Override
            protected void eventReceived(GENASubscription s) {
                StateVariableValue<?> lastChange = (StateVariableValue<?>) s.getCurrentValues().get("LastChange");
                if (lastChange != null) {
                    String text = String.valueOf(lastChange.getValue());
                    mainHandler.post(() -> cb.eventReceived(text));
                }
            }

            @Override
            protected void eventsMissed(GENASubscription s, int numberOfMissedEvents) {
            }
        };
        upnp.getControlPoint().execute(subscription);
    }

    public void unsubscriptionRenderingControlService() {
        if (subscription != null) {
            subscription.end();
            subscription = null;
        }
    }

    public boolean isScreenCastMode() {
        return screenCastMode;
    }

    public void setScreenCastMode(boolean screenCastMode) {
        this.screenCastMode = screenCastMode;
    }

    /**
     * Starts DefaultScreenCaptureService, which mirrors the screen to the TV at clientIp.
     */
    public void startScreenCapture(Context context, int resultCode, Intent data, int displayQuality, int resolution,
                                   int bitrate, int framerate, String deviceInfoJson, String clientIp) {
        Intent intent = new Intent(context, DefaultScreenCaptureService.class);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_DISPLAY_QUALITY, displayQuality);
        intent.putExtra(EXTRA_RESOLUTION, resolution);
        intent.putExtra(EXTRA_BITRATE, bitrate);
        intent.putExtra(EXTRA_FRAMERATE, framerate);
        intent.putExtra(EXTRA_DEVICE_INFO, deviceInfoJson);
        intent.putExtra(EXTRA_CLIENT_IP, clientIp);
        context.startForegroundService(intent);
    }

    public void stopScreenCapture(Context context, Class<?> serviceClass) {
        context.stopService(new Intent(context, serviceClass));
    }
}

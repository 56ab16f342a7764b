/*
 * Keeps one process-wide controller that binds MainService, follows the renderers it reports and
 * drives a single connected renderer with UPnP actions. init must run first. Until the service is
 * bound, upnp() is null, so commands built by command() report a "no renderer" failure and
 * connect(String) can only remember the host. Renderer arrivals and removals come in on UPnP
 * threads and are posted to mainHandler, where a remembered host is connected and the listener
 * runs. Each command is run asynchronously by execute(), and done() posts its outcome back. A
 * RenderingControl subscription is ended whenever a renderer is connected or the device is
 * disconnected.
 */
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
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;

/**
 * The one connection to a MediaRenderer. Renderers come from MainService; the connected one is
 * driven over RenderingControl and AVTransport. Every callback runs on the main thread.
 */
public class DeviceControllerManager {

	private static final String TAG = "DeviceControllerManager";
	/**
	 * Used to look up services on the connected renderer. command() compares a type with
	 * RENDERING_CONTROL to decide whether the action takes a Channel argument.
	 */
	private static final UDAServiceType RENDERING_CONTROL = new UDAServiceType(SkyUpnpService.TYPE_RENDERING_CONTROL);
	private static final UDAServiceType AV_TRANSPORT = new UDAServiceType(SkyUpnpService.TYPE_AV_TRANSPORT);

	/**
	 * Intent extra keys that startScreenCapture writes and DefaultScreenCaptureService reads back,
	 * so each pair must use the same constant.
	 */
	public static final String EXTRA_RESULT_CODE = "result_code";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_DISPLAY_QUALITY = "display_quality";
	public static final String EXTRA_RESOLUTION = "resolution";
	public static final String EXTRA_BITRATE = "bitrate";
	public static final String EXTRA_FRAMERATE = "framerate";
	public static final String EXTRA_DEVICE_INFO = "device_info";
	public static final String EXTRA_CLIENT_IP = "client_ip";

	private static DeviceControllerManager instance;

	/**
	 * Every result and event handed to app code is posted through this handler, which moves it off
	 * the UPnP and control-point threads.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private IService iService;
	/**
	 * Set before binding and never reset here, so only the first init starts and binds the
	 * service.
	 */
	private boolean bound;
	/**
	 * Volatile because commands may read it from any thread. service() copies it to a local first,
	 * so a disconnect in between can't null it after the check.
	 */
	private volatile DeviceInfo connectDevice;
	/**
	 * A host asked for by connect(String) before its renderer was found. Only the last such host
	 * is kept, and it is cleared once that renderer arrives and is connected.
	 */
	private String pendingHost;
	/**
	 * At most one subscription is held, because subscribing ends the previous one first.
	 */
	private SubscriptionCallback subscription;
	private Runnable renderersListener;
	private volatile boolean screenCastMode;

	/**
	 * Both values are whole seconds times 1000; for example, 65 s elapsed arrives as 65000.
	 */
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
		// Starting the service as well as binding keeps it running after the binding goes away,
		// until it is stopped.
		context.startService(intent);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// MainService's binder is itself the IService.
			iService = (IService) binder;
			iService.addCallback(callback);
			// Renderers found before the binding completed are shown right away, not only at the
			// next arrival.
			notifyRenderers();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// From here on upnp() is null, so commands fail with "no renderer" until the service
			// binds again.
			iService = null;
		}
	};

	private final IService.ICallback callback = new IService.ICallback() {
		@Override
		public void onUpnpServiceConnected(IService service) {
		}

		@Override
		public void onRemoteRendererAdded(final RemoteDevice device) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Matches by descriptor host. If connect(String) earlier remembered host h,
					// the first renderer that arrives with host h is connected. pendingHost is
					// cleared first, so later arrivals at h don't connect again.
					if (pendingHost != null && pendingHost.equals(hostOf(device))) {
						pendingHost = null;
						connect(device);
					}
					// Runs after a possible connect, so the listener already sees the new
					// connected device.
					notifyRenderers();
				}
			});
		}

		@Override
		public void onRemoteRendererRemoved(RemoteDevice device) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// A removed renderer stays in connectDevice until disconnectDevice or another
					// connect replaces it.
					notifyRenderers();
				}
			});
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
		// A copy, so callers can iterate while the service's list changes. Before binding it is
		// empty.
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
		// The old subscription belongs to the previous renderer's RenderingControl. The caller
		// must subscribe again for this one.
		unsubscriptionRenderingControlService();
		connectDevice = new DeviceInfo(device);
		// Before the service binds, the selection is not recorded in MainService, though
		// connectDevice is still set.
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
		// For example, if the renderer at host h is connected, connect(h) returns at once. An
		// empty or null host is also ignored.
		if (TextUtils.isEmpty(host) || (connectDevice != null && host.equals(connectDevice.getHost()))) {
			return;
		}
		// This searches only renderers already reported. Before binding the list is empty, so the
		// host falls through to pendingHost.
		for (RemoteDevice device : getRenderers()) {
			if (host.equals(hostOf(device))) {
				connect(device);
				return;
			}
		}
		// A later call with another unknown host replaces this one.
		pendingHost = host;
	}

	public void disconnectDevice() {
		Log.d(TAG, "disconnectDevice");
		unsubscriptionRenderingControlService();
		// After this, service() returns null, so every command reports "no renderer" until the
		// next connect.
		connectDevice = null;
	}

	public void getMute(final IGetMuteCallback cb) {
		final ActionInvocation<?> invocation = command(RENDERING_CONTROL, "GetMute");
		execute(invocation, new IPushResourceCallBack.IPlayCallBack() {
			@Override
			public void onPlaySuccess() {
				// Read only after success. The UPnP boolean output arrives as a Boolean value.
				cb.received((Boolean) invocation.getOutput("CurrentMute").getValue());
			}

			@Override
			public void onPlayFailure(Exception e) {
				cb.failure();
			}
		});
	}

	public void getVolume(final IGetVolCallback cb) {
		final ActionInvocation<?> invocation = command(RENDERING_CONTROL, "GetVolume");
		execute(invocation, new IPushResourceCallBack.IPlayCallBack() {
			@Override
			public void onPlaySuccess() {
				// The ui2 output is an UnsignedIntegerTwoBytes holding a Long, narrowed here to
				// int.
				cb.received(((UnsignedIntegerTwoBytes) invocation.getOutput("CurrentVolume").getValue()).getValue().intValue());
			}

			@Override
			public void onPlayFailure(Exception e) {
				cb.failure();
			}
		});
	}

	/**
	 * The elapsed time and length of what the renderer plays; a failure is only logged.
	 */
	public void getPositionInfo(final IPositionCallback cb) {
		Service<?, ?> service = service(AV_TRANSPORT);
		// With no renderer or no UPnP service, cb is never called.
		if (service == null) {
			return;
		}
		// Uses the library's GetPositionInfo callback instead of command() and execute(), so no
		// IPlayCallBack is involved.
		upnp().getControlPoint().execute(new GetPositionInfo(service) {
			@Override
			public void received(ActionInvocation<?> invocation, final PositionInfo info) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// For example, a track elapsed 0:01:05 of 0:03:00 gives 65000 and 180000.
						cb.received(info.getTrackElapsedSeconds() * 1000, info.getTrackDurationSeconds() * 1000);
					}
				});
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				Log.d(TAG, "getPositionInfo " + defaultMsg);
			}
		});
	}

	/**
	 * Unlike the other commands, cb must not be null, because the wrapper calls it directly. A
	 * missing renderer still reaches cb as onPushFailure.
	 */
	public void pushUrl(String url, final IPushResourceCallBack cb) {
		ActionInvocation<?> invocation = command(AV_TRANSPORT, "SetAVTransportURI");
		if (invocation != null) {
			invocation.setInput("CurrentURI", url);
			// The URI is sent with empty DIDL metadata.
			invocation.setInput("CurrentURIMetaData", "");
		}
		execute(invocation, new IPushResourceCallBack.IPlayCallBack() {
			@Override
			public void onPlaySuccess() {
				cb.onPushSuccess();
			}

			@Override
			public void onPlayFailure(Exception e) {
				cb.onPushFailure(e);
			}
		});
	}

	/**
	 * cb may be null here and in the other commands.
	 */
	public void setVolume(int volume, IPushResourceCallBack.IPlayCallBack cb) {
		ActionInvocation<?> invocation = command(RENDERING_CONTROL, "SetVolume");
		if (invocation != null) {
			// UPnP SetVolume takes the ui2 type, so the int is wrapped in UnsignedIntegerTwoBytes.
			invocation.setInput("DesiredVolume", new UnsignedIntegerTwoBytes(volume));
		}
		execute(invocation, cb);
	}

	public void setMute(boolean mute, IPushResourceCallBack.IPlayCallBack cb) {
		ActionInvocation<?> invocation = command(RENDERING_CONTROL, "SetMute");
		if (invocation != null) {
			invocation.setInput("DesiredMute", mute);
		}
		execute(invocation, cb);
	}

	public void play(IPushResourceCallBack.IPlayCallBack cb) {
		ActionInvocation<?> invocation = command(AV_TRANSPORT, "Play");
		if (invocation != null) {
			// Speed "1" asks for normal playback speed.
			invocation.setInput("Speed", "1");
		}
		execute(invocation, cb);
	}

	public void pause(IPushResourceCallBack.IPlayCallBack cb) {
		execute(command(AV_TRANSPORT, "Pause"), cb);
	}

	public void stop(IPushResourceCallBack.IPlayCallBack cb) {
		execute(command(AV_TRANSPORT, "Stop"), cb);
	}

	public void seek(IPushResourceCallBack.IPlayCallBack cb, SeekMode mode, String target) {
		ActionInvocation<?> invocation = command(AV_TRANSPORT, "Seek");
		if (invocation != null) {
			// The unit is the SeekMode's text, such as REL_TIME. A matching target for REL_TIME is
			// Utils.getStringTime(65000), which gives "0:01:05".
			invocation.setInput("Unit", mode.toString());
			invocation.setInput("Target", target);
		}
		execute(invocation, cb);
	}

	/**
	 * The action of instance 0 of the connected renderer's service, on the master channel for
	 * RenderingControl; null with no renderer.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private ActionInvocation<?> command(UDAServiceType type, String actionName) {
		// Raw types let the generic Service and Action feed an untyped ActionInvocation.
		Service service = service(type);
		Action action = service == null ? null : service.getAction(actionName);
		// A missing service and a renderer that lacks the action both end here with null.
		if (action == null) {
			return null;
		}
		ActionInvocation invocation = new ActionInvocation(action);
		// Every action is sent to instance 0.
		invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
		// GetMute, GetVolume, SetVolume and SetMute all need this Channel argument; AVTransport
		// actions take none.
		if (type.equals(RENDERING_CONTROL)) {
			invocation.setInput("Channel", Channel.Master.name());
		}
		return invocation;
	}

	/**
	 * Runs the action and tells cb of its outcome; with no action, of a failure.
	 */
	private void execute(ActionInvocation<?> invocation, final IPushResourceCallBack.IPlayCallBack cb) {
		if (invocation == null) {
			done(cb, "no renderer");
			return;
		}
		// The control point runs the action asynchronously; success and failure arrive on its
		// threads, and done() posts them onward.
		upnp().getControlPoint().execute(new ActionCallback(invocation) {
			@Override
			public void success(ActionInvocation invocation) {
				done(cb, null);
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				done(cb, defaultMsg);
			}
		});
	}

	/**
	 * Tells cb, when there is one, of a command's outcome on the main thread: success when error is
	 * null, else failure.
	 */
	private void done(final IPushResourceCallBack.IPlayCallBack cb, final String error) {
		// A null cb simply drops the outcome, which is why setVolume and the others accept null.
		if (cb == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					cb.onPlaySuccess();
				} else {
					// The failure text, such as "no renderer" or the UPnP message, becomes the
					// Exception's message.
					cb.onPlayFailure(new Exception(error));
				}
			}
		});
	}

	private AndroidUpnpService upnp() {
		return iService == null ? null : iService.getUpnpService();
	}

	/**
	 * The connected renderer's service of that type; null with no renderer or before UPnP is up.
	 */
	private Service<?, ?> service(UDAServiceType type) {
		DeviceInfo device = connectDevice;
		// Checking upnp() as well means that before binding no service is returned, even with a
		// device set.
		return device == null || upnp() == null ? null : device.getDevice().findService(type);
	}

	/**
	 * Each LastChange text goes to eventReceived, and the end of the subscription to ended.
	 */
	public void subscriptionRenderingControlService(final ISubscriptionCallback cb) {
		// The previous cb still gets its ended call from the subscription it held.
		unsubscriptionRenderingControlService();
		Service<?, ?> service = service(RENDERING_CONTROL);
		// With no renderer, cb gets neither events nor ended.
		if (service == null) {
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
			protected void ended(GENASubscription s, final CancelReason reason, UpnpResponse response) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						cb.ended(reason);
					}
				});
			}

			@Override
			protected void eventReceived(GENASubscription s) {
				// Only LastChange is forwarded. An event without it is dropped.
				StateVariableValue<?> lastChange = (StateVariableValue<?>) s.getCurrentValues().get("LastChange");
				if (lastChange != null) {
					// The text is taken on the UPnP thread, before posting, so later events can't
					// change what this post delivers.
					final String text = String.valueOf(lastChange.getValue());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							cb.eventReceived(text);
						}
					});
				}
			}

			@Override
			protected void eventsMissed(GENASubscription s, int numberOfMissedEvents) {
			}
		};
		upnp().getControlPoint().execute(subscription);
	}

	public void unsubscriptionRenderingControlService() {
		if (subscription != null) {
			// Ending the subscription is what triggers ended with a null reason for its cb.
			subscription.end();
			subscription = null;
		}
	}

	public boolean isScreenCastMode() {
		return screenCastMode;
	}

	public void setScreenCastMode(boolean screenCastMode) {
		// This flag is only stored and returned here.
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
		// A foreground start requires the service to call startForeground soon after, which
		// DefaultScreenCaptureService does first thing in onStartCommand.
		context.startForegroundService(intent);
	}

	public void stopScreenCapture(Context context, Class<?> serviceClass) {
		// Unlike DLNASocketManager.stopScreenCapture, this stops any given service class and
		// leaves the mirror socket open.
		context.stopService(new Intent(context, serviceClass));
	}
}

/*
 * Keeps a list of UPnP MediaRenderer devices found on the network and shares it with bound clients
 * through ServiceImpl. onCreate creates ServiceImpl first and only then binds SkyUpnpService. This
 * order is required because onServiceConnected dereferences iservice. Once connected, the service
 * notifies callbacks, registers registryListener, starts a search, and puts SkyUpnpService in the
 * foreground. The listener then keeps the renderer list in step and forwards each change to every
 * registered callback.
 */
package com.pelvalix.mirror.dlna.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelvalix.mirror.dlna.interfaces.IService;

import java.util.ArrayList;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;

public class MainService extends Service {

	private static final String SONG_TAG = "zhll";
	private final int NOTIFICATION_ID = 98;
	private boolean controlPointInited = false;
	/**
	 * Static and set only by setSelectedDevice. It is reset to null whenever no renderer's
	 * friendly name matches.
	 */
	public static RemoteDevice mSeletedDevice = null;

	/**
	 * Passed to the control point search as the number of seconds devices may wait before
	 * answering.
	 */
	private static final int MX_SEARCH_SECONDS = 8;
	protected static final String MEDIA_RENDERER = "MediaRenderer";

	private static final String ID = "channel_1";
	private static final String NAME = "前台服务";

	private SkyUpnpService skyUpnpServiceFore;
	private AndroidUpnpService skyUpnpService;
	private ServiceImpl iservice;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v(SONG_TAG, "onServiceDisconnected: " + name);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			// Both casts apply to the same binder. It is a SkyUpnpServiceBinder, which extends the
			// library binder that implements AndroidUpnpService.
			skyUpnpService = (AndroidUpnpService) iservice;
			skyUpnpServiceFore = ((SkyUpnpService.SkyUpnpServiceBinder) iservice).getService();
			if (MainService.this.iservice.getCallbacks() != null) {
				for (IService.ICallback cb : MainService.this.iservice.getCallbacks()) {
					if (cb != null)
						cb.onUpnpServiceConnected(MainService.this.iservice);
				}
			}
			// initControlPoint runs only after skyUpnpService is assigned above, because it
			// returns early while that field is null.
			initControlPoint();
			// The notification is attached to SkyUpnpService with id 11, not to this service.
			skyUpnpServiceFore.startForeground(11, getNotification());
		}
	};
	private RegistryListener registryListener = new DefaultRegistryListener() {
		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			super.remoteDeviceAdded(registry, device);
			Log.v(SONG_TAG, "Find remote device: " + device.getDetails().getFriendlyName() + ", Device type: "
					+ device.getType().getType());
			// Devices are kept only when their type string equals "MediaRenderer" exactly. All
			// others are logged and ignored.
			if (device.getType().getType().equals(MEDIA_RENDERER)) {
				iservice.addRemoteRenderer(device);
				if (iservice.getCallbacks() != null) {
					for (IService.ICallback cb : iservice.getCallbacks()) {
						if (cb != null)
							cb.onRemoteRendererAdded(device);
					}
				}
			}
		}

		@Override
		public void remoteDeviceUpdated(Registry registry, RemoteDevice remoteDevice) {
			super.remoteDeviceUpdated(registry, remoteDevice);
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			super.remoteDeviceRemoved(registry, device);
			Log.v(SONG_TAG, "Remove remote device: " + device.getDetails().getFriendlyName() + ", Device type: "
					+ device.getType().getType());
			if (device.getType().getType().equals(MEDIA_RENDERER)) {
				iservice.removeRemoteRenderer(device);
				if (iservice.getCallbacks() != null) {
					for (IService.ICallback cb : iservice.getCallbacks()) {
						if (cb != null)
							cb.onRemoteRendererRemoved(device);
					}
				}
			}
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice localDevice) {
			super.localDeviceAdded(registry, localDevice);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice localDevice) {
			super.localDeviceRemoved(registry, localDevice);
		}

		@Override
		public void beforeShutdown(Registry registry) {
			super.beforeShutdown(registry);
			Log.v(SONG_TAG, "beforeShutdown");
		}

		@Override
		public void afterShutdown() {
			super.afterShutdown();
			Log.v(SONG_TAG, "afterShutdown");
		}
	};

	@Override
	public void onCreate() {
		Log.v(SONG_TAG, "onCreate");
		super.onCreate();
		iservice = new ServiceImpl();
		bindServices();
	}

	private void bindServices() {
		bindService(new Intent(this, SkyUpnpService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		Log.v(SONG_TAG, "onDestroy");
		super.onDestroy();
		try {
			// Cleanup runs only if the UPnP service ever connected. Otherwise neither the listener
			// removal, the registry shutdown, nor the unbind happens.
			if (skyUpnpService != null && registryListener != null) {
				skyUpnpService.getRegistry().removeListener(registryListener);
				skyUpnpService.getRegistry().shutdown();
				unbindServices();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unbindServices() {
		if (skyUpnpServiceFore != null) {
			skyUpnpServiceFore.stopForeground(true);
		}
		unbindService(serviceConnection);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return iservice;
	}

	/**
	 * Returned from onBind, so every client of MainService gets this same instance and shares its
	 * callbacks and renderer list.
	 */
	public class ServiceImpl extends Binder implements IService {
		private ArrayList<ICallback> callbacks = new ArrayList<ICallback>();
		private ArrayList<RemoteDevice> renderers = new ArrayList<RemoteDevice>();
		private String mSelectedString = null;

		public MainService getService() {
			return MainService.this;
		}

		public void addRemoteRenderer(RemoteDevice rd) {
			Log.d("zhll", "add remote device ----->" + " name: " + rd.getDetails().getFriendlyName() + "  ip:"
					+ rd.getIdentity().getDescriptorURL().getHost());
			// If an equal entry already exists, it is removed and rd is appended. The list then
			// holds one copy, at the end, pointing to the newest object.
			if (renderers.contains(rd)) {
				renderers.remove(rd);
				Log.d("zhll", "add remote device ----->" + " name: " + rd.getDetails().getFriendlyName() + "  ip:"
						+ rd.getIdentity().getDescriptorURL().getHost());
				renderers.add(rd);
			} else {
				Log.d("zhll", "add remote device ----->" + "name: " + rd.getDetails().getFriendlyName() + "  ip:"
						+ rd.getIdentity().getDescriptorURL().getHost());
				renderers.add(rd);
			}
		}

		public void removeRemoteRenderer(RemoteDevice rd) {
			if (renderers.contains(rd)) {
				renderers.remove(rd);
			}
		}

		@Override
		public AndroidUpnpService getUpnpService() {
			return skyUpnpService;
		}

		@Override
		public void addCallback(ICallback callback) {
			// Adding the same callback twice has no effect, so each callback is notified at most
			// once per event.
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}

		@Override
		public synchronized void removeCallback(ICallback callback) {
			if (callbacks.contains(callback)) {
				callbacks.remove(callback);
			}
		}

		@Override
		public synchronized void removeAllCallback() {
			callbacks.clear();
		}

		public ArrayList<ICallback> getCallbacks() {
			// Returns the live list, not a copy, so callers see later changes and can change it.
			return callbacks;
		}

		@Override
		public void searchDevices() {
			findDevices();
		}

		@Override
		public ArrayList<RemoteDevice> getRemoteRenderers() {
			// Also the live list that registryListener updates.
			return renderers;
		}

		@Override
		public String getSelectedDevice() {
			return mSelectedString;
		}

		@Override
		public void setSelectedDevice(String title) {
			Log.e("MainService", "---------------------title ********** = " + title);
			mSelectedString = title;
			mSeletedDevice = null;
			// Selects the first renderer whose friendly name equals title. A null title or no
			// match leaves mSeletedDevice null.
			for (int i = 0; i < renderers.size(); i++) {
				if (mSelectedString != null)
					if (mSelectedString.equals(renderers.get(i).getDetails().getFriendlyName())) {
						mSeletedDevice = renderers.get(i);
						break;
					}
			}

			// Callbacks receive the title as passed, even when no renderer matched it.
			if (iservice.getCallbacks() != null) {
				for (ICallback cb : iservice.getCallbacks()) {
					if (cb != null) {
						cb.onSelectedDeviceChanged(title);
					}
				}
			}
		}
	}

	private void initControlPoint() {
		// Makes the setup run at most once. The flag is set only after success, so a call made
		// while skyUpnpService is null can be retried.
		if (controlPointInited) {
			return;
		}
		if (skyUpnpService == null) {
			Log.e(SONG_TAG, "init failed upnpService == null");
			return;
		}
		skyUpnpService.getRegistry().addListener(registryListener);
		findDevices();
		controlPointInited = true;
		Log.i(SONG_TAG, "init control point success");
	}

	private void findDevices() {
		try {
			// Clears the known remote devices before searching, so renderers still present are
			// found again and re-added through the listener.
			skyUpnpService.getRegistry().removeAllRemoteDevices();
			skyUpnpService.getControlPoint().search(MX_SEARCH_SECONDS);
		} catch (Error | Exception e) {
			e.printStackTrace();
		}
	}

	private Notification getNotification() {
		Notification.Builder mBuilder;
		// From Android O on, a notification needs a channel, so "channel_1" is created here with
		// high importance before the builder uses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(ID, NAME, NotificationManager.IMPORTANCE_HIGH);
			manager.createNotificationChannel(channel);
			mBuilder = new Notification.Builder(this, ID);
		} else {
			mBuilder = new Notification.Builder(this);
		}
		
		return mBuilder.setContentTitle("爱投屏").setContentText("投屏服务进行中...").build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}

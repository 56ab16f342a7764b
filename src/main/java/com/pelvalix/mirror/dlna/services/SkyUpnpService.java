/*
 * Runs the UPnP stack as a bound Android service. It extends the Cling AndroidUpnpServiceImpl and
 * sets registry maintenance to every 3000 ms. Its binder also returns the service itself, so
 * MainService can call startForeground and stopForeground on it. Errors thrown while the library
 * shuts down are printed instead of being raised.
 */
package com.pelvalix.mirror.dlna.services;

import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class SkyUpnpService extends AndroidUpnpServiceImpl {

	/**
	 * 渲染控制服务类型
	 */
	public static final String TYPE_RENDERING_CONTROL = "RenderingControl";
	/**
	 * 连接管理服务类型
	 */
	public static final String TYPE_CONNECTION_MANAGET = "ConnectionManager";
	/**
	 * AV传输服务类型
	 */
	public static final String TYPE_AV_TRANSPORT = "AVTransport";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected AndroidUpnpServiceConfiguration createConfiguration() {
		return new AndroidUpnpServiceConfiguration() {
			@Override
			public int getRegistryMaintenanceIntervalMillis() {
				// Devices in the registry are checked every 3 seconds, for example so that expired
				// remote devices are removed.
				return 3000;
			}
		};

	}

	@Override
	public void onDestroy() {
		try {
			// shut down current instance
			super.onDestroy();
		} catch (Error | Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new SkyUpnpServiceBinder();
	}

	/**
	 * Extends the library binder, so one object can be used both as AndroidUpnpService and for
	 * direct access to this service.
	 */
	public class SkyUpnpServiceBinder extends AndroidUpnpServiceImpl.Binder {
		public SkyUpnpService getService() {
			return SkyUpnpService.this;
		}
	}
}

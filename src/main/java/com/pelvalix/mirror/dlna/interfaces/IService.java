package com.pelvalix.mirror.dlna.interfaces;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.meta.RemoteDevice;

import java.util.ArrayList;

/**
 * What MainService hands to the app: its UPnP stack and the MediaRenderers found so far.
 */
public interface IService {

	AndroidUpnpService getUpnpService();

	void addCallback(ICallback callback);

	void removeCallback(ICallback callback);

	void removeAllCallback();

	void searchDevices();

	ArrayList<RemoteDevice> getRemoteRenderers();

	String getSelectedDevice();

	void setSelectedDevice(String title);

	/**
	 * Called on UPnP threads, not on the main thread.
	 */
	interface ICallback {
		void onUpnpServiceConnected(IService service);

		void onRemoteRendererAdded(RemoteDevice device);

		void onRemoteRendererRemoved(RemoteDevice device);

		void onSelectedDeviceChanged(String title);
	}
}

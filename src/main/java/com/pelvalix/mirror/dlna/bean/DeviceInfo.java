/*
 * Holds one MediaRenderer found by UPnP, with its friendly name, descriptor host and manufacturer
 * read once in the constructor. It also holds the volume and mute state that callers store with
 * the setters.
 */
package com.pelvalix.mirror.dlna.bean;

import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.RemoteDevice;

/**
 * The connected MediaRenderer, with the volume and mute last seen from it.
 */
public class DeviceInfo {

	private final RemoteDevice device;
	private final String name;
	private final String host;
	private final String manufacturer;
	/**
	 * Volatile, so a value stored on one thread is seen by readers on any other thread without
	 * locking.
	 */
	private volatile int volume;
	private volatile boolean mute;

	public DeviceInfo(RemoteDevice device) {
		this.device = device;
		this.name = device.getDetails().getFriendlyName();
		// DeviceControllerManager.hostOf reads the same descriptor host, so connect(String) can
		// find this renderer by host.
		this.host = device.getIdentity().getDescriptorURL().getHost();
		ManufacturerDetails details = device.getDetails().getManufacturerDetails();
		// A renderer with no manufacturer details gets a null manufacturer.
		this.manufacturer = details == null ? null : details.getManufacturer();
	}

	public RemoteDevice getDevice() {
		return device;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}
}

/*
 * Receives a renderer's mute state, or failure when it can't be read.
 */
package com.pelvalix.mirror.dlna.interfaces;

public interface IGetMuteCallback {
	void received(boolean currentMute);

	void failure();
}

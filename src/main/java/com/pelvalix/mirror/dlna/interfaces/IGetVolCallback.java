/*
 * Receives a renderer's volume, or failure when it can't be read.
 */
package com.pelvalix.mirror.dlna.interfaces;

public interface IGetVolCallback {
	void received(int currentVol);

	void failure();
}

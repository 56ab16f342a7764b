package com.pelvalix.mirror.dlna.interfaces;

/**
 * Outcome of handing a URL to the renderer.
 */
public interface IPushResourceCallBack {
	void onPushSuccess();

	void onPushFailure(Exception e);

	/**
	 * Outcome of a transport or volume command.
	 */
	interface IPlayCallBack {
		void onPlaySuccess();

		void onPlayFailure(Exception e);
	}
}

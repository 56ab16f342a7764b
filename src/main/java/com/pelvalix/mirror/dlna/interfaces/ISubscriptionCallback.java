package com.pelvalix.mirror.dlna.interfaces;

import org.jupnp.model.gena.CancelReason;

public interface ISubscriptionCallback {
	/**
	 * currentValues is the text of the LastChange state variable.
	 */
	void eventReceived(String currentValues);

	/**
	 * reason is null when the app itself ended the subscription.
	 */
	void ended(CancelReason reason);
}

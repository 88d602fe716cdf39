package com.rentanix.adnext.dravibex.view;

/**
 * Receives the events of a ViewDravibexOld as (result, message) pairs.
 */
public interface DravibexListener {
	/**
	 * result and message are the ContentsEvent's result and value, delivered on the main thread.
	 */
	void onTrigger(int result, String message);
}

package com.rentanix.adnext.dravibex;

import org.json.JSONObject;

/**
 * Result of a DravibexAdLoader request: the ad's "data" object, or an error code.
 */
public interface AdListener {
	/**
	 * errcode is the code of AdError.NO_AD or AdError.NETWORK_ERROR. Both callbacks run on the
	 * main thread.
	 */
	void onError(int errcode);

	void onAdsLoaded(JSONObject json);
}

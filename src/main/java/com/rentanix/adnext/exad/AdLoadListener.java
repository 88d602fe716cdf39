package com.rentanix.adnext.exad;

import org.json.JSONObject;

/**
 * Result of an exchange request, always called on the main thread.
 */
public interface AdLoadListener {
	/**
	 * errcode is the code of AdError.NO_AD or AdError.NETWORK_ERROR.
	 */
	void onError(int errcode);

	void onAdsLoaded(JSONObject ad);
}

package com.rentanix.adnext.dynamicad;

import org.json.JSONObject;

/**
 * Result of a DynamicAdLoader request, always called on the main thread.
 */
public interface DynamicAdListener {
	void onAdLoaded(JSONObject ad);

	/**
	 * errcode is AdRequester's NO_AD or NETWORK_ERROR code.
	 */
	void onAdError(int errcode);
}

package com.rentanix.adnext.nativead;

import org.json.JSONObject;

/**
 * Callbacks of NativeAdLoader, always called on the main thread.
 */
public interface NativeAdListener {

	/**
	 * code: -1 no key or url, 1 http error, 2 no ad or bad data, 3 media not cached.
	 */
	public void onError(int code);

	// one ad of a single-ad request, its media already cached
	public void onAdsLoaded(JSONObject ad);

	// one ad of a list request
	public void onNativeAdLoaded(JSONObject ad);

	// one ad of a list request that is not handed on
	public void onAdSkipped();

	// number of ads in a list request, called before the ads
	public void onAdsCount(int count);
}

/*
 * Builds one exchange ad request and hands it to the shared AdRequester. The query is the
 * platform's base query plus the key, mode, inventory, an optional size and an optional house
 * flag. The requester's answer goes to whichever listener this loader holds when the answer
 * arrives.
 */
package com.rentanix.adnext.exad;

import android.content.Context;
import android.net.Uri;

import com.rentanix.adnext.platform.PlatformConfig;
import com.rentanix.adnext.platform.PlatformManager;

import org.json.JSONObject;

/**
 * Requests one exchange (smart) ad from xsmart's request_url (demo_url in test mode) and answers
 * listener on the main thread.
 */
public class AdLoader {
	public boolean houseAd = false;
	/**
	 * Sets both the "mode" parameter and the URL: 1 sends the request to smartDemoUrl, and any
	 * other value sends it to smartRequestUrl.
	 */
	public int adType;			//1 : test
	public String mediaKey;
	public AdLoadListener listener;

	private Context context;

	public AdLoader(Context context) {
		this.context = context;
	}

	/**
	 * @param inventory	1: banner, 2: interstitial
	 */
	public void load(int inventory) {
		loadSized(inventory, 0, 0);
	}

	public void loadSized(int inventory, int width, int height) {
		PlatformConfig config = PlatformManager.getInstance().config;
		Uri.Builder b = PlatformManager.getInstance().buildBaseQuery(context);
		b.appendQueryParameter("key", mediaKey);
		b.appendQueryParameter("mode", String.valueOf(adType));
		b.appendQueryParameter("inventory", String.valueOf(inventory));
		// Width and height are sent only as a pair and only when both are positive, so load, which
		// passes 0 and 0, sends no size.
		if (width > 0 && height > 0) {
			b.appendQueryParameter("w", String.valueOf(width));
			b.appendQueryParameter("h", String.valueOf(height));
		}
		if (houseAd) {
			b.appendQueryParameter("house", "Y");
		}
		// The inner listener reads the listener field when the answer arrives, so a listener set
		// or cleared after this call still applies, and a null listener drops the answer.
		AdRequester.getInstance().request(adType == 1 ? config.smartDemoUrl : config.smartRequestUrl, b, new AdLoadListener() {
			@Override
			public void onError(int errcode) {
				if (listener != null) listener.onError(errcode);
			}

			@Override
			public void onAdsLoaded(JSONObject ad) {
				if (listener != null) listener.onAdsLoaded(ad);
			}
		});
	}
}

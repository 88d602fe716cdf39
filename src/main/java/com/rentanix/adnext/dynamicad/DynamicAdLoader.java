package com.rentanix.adnext.dynamicad;

import android.content.Context;
import android.net.Uri;

import com.rentanix.adnext.exad.AdLoadListener;
import com.rentanix.adnext.exad.AdRequester;
import com.rentanix.adnext.platform.PlatformConfig;
import com.rentanix.adnext.platform.PlatformManager;

import org.json.JSONObject;

/**
 * Requests one exchange (smart) ad of a given size for a dynamic view, from xsmart's request_url
 * (demo_url in test mode), and answers adListener on the main thread.
 */
public class DynamicAdLoader {
	public int productType;
	public boolean houseAd = false;		//test mode
	public String mediaKey;
	public DynamicAdListener adListener;

	private Context context;

	public DynamicAdLoader(Context context) {
		this.context = context;
	}

	/**
	 * @param mode	1: banner, 2: interstitial
	 */
	public void requestAd(int mode, int width, int height) {
		PlatformConfig config = PlatformManager.getInstance().config;
		Uri.Builder b = PlatformManager.getInstance().buildBaseQuery(context);
		b.appendQueryParameter("key", mediaKey);
		b.appendQueryParameter("mode", String.valueOf(productType));
		b.appendQueryParameter("inventory", String.valueOf(mode));
		// w and h are always sent, even as 0, unlike AdLoader.loadSized.
		b.appendQueryParameter("w", String.valueOf(width));
		b.appendQueryParameter("h", String.valueOf(height));
		// houseAd only swaps the url here. No house parameter is sent.
		AdRequester.getInstance().request(houseAd ? config.smartDemoUrl : config.smartRequestUrl, b, new AdLoadListener() {
			@Override
			public void onError(int errcode) {
				// adListener is read when the answer comes, so clearing it before then drops the
				// result.
				if (adListener != null) adListener.onAdError(errcode);
			}

			@Override
			public void onAdsLoaded(JSONObject ad) {
				if (adListener != null) adListener.onAdLoaded(ad);
			}
		});
	}
}

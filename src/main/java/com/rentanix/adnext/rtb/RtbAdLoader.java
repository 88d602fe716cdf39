package com.rentanix.adnext.rtb;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adnext.AdError;
import com.rentanix.adnext.exad.AdLoadListener;
import com.rentanix.adnext.exad.AdRequester;
import com.rentanix.adnext.nativead.NativeAdListener;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.platform.PlatformConfig;
import com.rentanix.adnext.platform.PlatformManager;

import org.json.JSONObject;

/**
 * Requests one RTB native ad from xrtbnative's request_url (demo_url in test mode). listener gets
 * onAdsLoaded on the main thread once the ad's image or video is cached.
 */
public class RtbAdLoader {
	public boolean houseAd = false;
	public int adType;			//1 : test
	public String mediaKey;
	public NativeAdListener listener;

	private Context context;

	public RtbAdLoader(Context context) {
		this.context = context;
	}

	/**
	 * An interstitial ad. Without an RTB request url in the config it fails with onError.
	 */
	public void loadAdIfEnabled() {
		loadAd(3, 2);
	}

	/**
	 * @param format	3: native
	 * @param inventory	1: banner, 2: interstitial
	 */
	public void loadAd(int format, int inventory) {
		PlatformConfig config = PlatformManager.getInstance().config;
		Uri.Builder b = PlatformManager.getInstance().buildBaseQuery(context);
		b.appendQueryParameter("key", mediaKey);
		b.appendQueryParameter("mode", String.valueOf(adType));
		b.appendQueryParameter("format", String.valueOf(format));
		b.appendQueryParameter("inventory", String.valueOf(inventory));
		if (houseAd) {
			b.appendQueryParameter("house", "Y");
		}
		// Mode 1 goes to the demo url; any other mode goes to the request url.
		AdRequester.getInstance().request(adType == 1 ? config.rtbNativeDemoUrl : config.rtbNativeRequestUrl, b, new AdLoadListener() {
			@Override
			public void onError(int errcode) {
				if (listener != null) listener.onError(errcode);
			}

			@Override
			public void onAdsLoaded(JSONObject ad) {
				// A failed put only leaves mediaKey out of the ad; the ad is still cached and
				// delivered.
				try {
					ad.put("mediaKey", mediaKey);
				} catch (Exception e) {
				}
				cacheMedia(ad);
			}
		});
	}

	// caches the ad's media, then onAdsLoaded
	private void cacheMedia(final JSONObject ad) {
		// Bound to the main looper, so the listener runs on the main thread whatever thread the
		// cache reports from.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// The listener is read when the message arrives, so one cleared in the meantime
				// gets nothing.
				if (listener == null) return;
				// A what of 1 or 2 means the media is cached; any other value is reported as
				// NO_AD.
				if (msg.what == 1 || msg.what == 2) listener.onAdsLoaded(ad);
				else listener.onError(AdError.NO_AD.getErrorCode());
			}
		};
		NativeAdManager.getInstance().cacheMedia(ad, handler);
	}
}

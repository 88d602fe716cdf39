/*
 * Builds a native ad request, posts it through HttpRequestTask and, in onResponse, walks the
 * returned ads, filtering them by content type. A list request (inventory 4) reports a count and
 * then each ad. A single request hands on only the first matching ad, either directly or after
 * cacheMedia has cached its media. Failures go through error, which posts to the main looper, so
 * even a failure found during the calling method arrives after that method returns.
 */
package com.rentanix.adnext.nativead;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.platform.PlatformConfig;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests native ads from the xnative url of the config. All listener calls run on the main
 * thread. Errors : -1 no key or url, 1 http error, 2 no ad (or bad data), 3 media not cached.
 */
public class NativeAdLoader {

	public boolean houseAd = false;
	public int adType;			//1 : test
	public String mediaKey;
	public NativeAdListener listener;
	public boolean requestDone = false;
	private Context context;
	/**
	 * Used only by error, so onError reaches the listener on the main thread in a later message.
	 * For example, the -1 from a missing key arrives after load() has returned.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public NativeAdLoader(Context context) {
		this.context = context;
	}

	/**
	 * Native inventory : onAdsCount, then onNativeAdLoaded or onAdSkipped for every ad.
	 */
	public void load(AdlibConfig.ContentType contentType) {
		request(contentType, 4, false);
	}

	/**
	 * One image ad for a banner : onAdsLoaded.
	 */
	public void load() {
		request(AdlibConfig.ContentType.IMAGE, 1, false);
	}

	/**
	 * One interstitial ad (a video one for match parent) : onAdsLoaded once its media is cached.
	 */
	public void requestAd(boolean matchParent) {
		request(matchParent ? AdlibConfig.ContentType.VIDEO : AdlibConfig.ContentType.ALL, 2, true);
	}

	private void request(final AdlibConfig.ContentType contentType, final int inventory, final boolean cache) {
		PlatformConfig config = PlatformManager.getInstance().config;
		String url = adType == 1 ? config.nativeDemoUrl : config.nativeRequestUrl;
		// A missing key or an empty URL ends the request with -1 before anything is sent.
		if (mediaKey == null || url == null || url.equals("")) {
			error(-1);
			return;
		}
		Uri.Builder b = PlatformManager.getInstance().buildBaseQuery(context);
		b.appendQueryParameter("key", mediaKey);
		b.appendQueryParameter("mode", String.valueOf(adType));
		b.appendQueryParameter("ctype", contentType.name());
		b.appendQueryParameter("inventory", String.valueOf(inventory));
		if (houseAd) {
			b.appendQueryParameter("house", "Y");
		}
		// HttpRequestTask reports 2 with the body as msg.obj and 1 on failure; any other what is
		// ignored.
		new HttpRequestTask(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					onResponse((String) msg.obj, contentType, inventory, cache);
				} else if (msg.what == 1) {
					error(1);
				}
			}
		}).execute(url, b, HttpRequestTask.HttpMethod.POST);
	}

	// {"result":"0","data":{"ads":[ad, ...]}}
	private void onResponse(String body, AdlibConfig.ContentType contentType, int inventory, boolean cache) {
		// The listener is read once here, so every callback for this response goes to the same
		// listener. Parse failures are only logged, and then ads stays null, which gives error 2.
		NativeAdListener l = listener;
		boolean list = inventory == 4;
		JSONArray ads = null;
		try {
			JSONObject res = new JSONObject(body);
			if (res.getString("result").equals("0")) {
				ads = res.getJSONObject("data").optJSONArray("ads");
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
		if (l == null) {
			return;
		}
		if (ads == null || ads.length() == 0) {
			l.onError(2);
			return;
		}
		if (list) {
			l.onAdsCount(ads.length());
		}
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.optJSONObject(i);
			// VIDEO keeps only type "V", IMAGE keeps only other types, and ALL keeps both.
			// Example: for requestAd(true) with ads [image, video], the image is skipped and the
			// video is cached.
			boolean video = ad != null && "V".equals(ad.optString("type"));
			if (ad == null || (contentType == AdlibConfig.ContentType.VIDEO && !video)
					|| (contentType == AdlibConfig.ContentType.IMAGE && video)) {
				if (list) {
					l.onAdSkipped();
				}
				continue;
			}
			try {
				// The media key is copied into the ad so that parseAd can fill
				// AdlibNativeBannerV.mediaKey from it.
				ad.put("mediaKey", mediaKey);
			} catch (Exception e) {
			}
			if (list) {
				l.onNativeAdLoaded(ad);
			} else if (cache) {
				cacheMedia(ad);
				return;
			} else {
				l.onAdsLoaded(ad);
				return;
			}
		}
		// A single request in which no ad passes the filter ends with error 2. A list request ends
		// silently even when every ad was skipped.
		if (!list) {
			l.onError(2);
		}
	}

	// caches the ad's media, then onAdsLoaded
	private void cacheMedia(final JSONObject ad) {
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// NativeAdManager.cacheMedia sends 1 or 2 once the media is cached; any other what
				// becomes error 3.
				if (msg.what == 1 || msg.what == 2) {
					// Reads the listener field at the time of caching, not the listener captured
					// in onResponse.
					if (listener != null) {
						listener.onAdsLoaded(ad);
					}
				} else {
					error(3);
				}
			}
		};
		NativeAdManager.getInstance().cacheMedia(ad, handler);
	}

	private void error(final int code) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onError(code);
				}
			}
		});
	}
}

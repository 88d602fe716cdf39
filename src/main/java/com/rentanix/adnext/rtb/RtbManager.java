package com.rentanix.adnext.rtb;

import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;

import org.json.JSONObject;

/**
 * RTB ads come in the native ad format, plus the tracking url "trk_url". Their media and players
 * are kept by NativeAdManager, so nothing is held here.
 */
public class RtbManager {

	private static RtbManager instance = null;

	public static synchronized RtbManager getInstance() {
		if (instance == null) {
			instance = new RtbManager();
		}
		return instance;
	}

	/**
	 * Never null: a video ad (type "V") or an image ad.
	 */
	public static AdlibNativeCommon parseAd(JSONObject ad) {
		AdlibNativeCommon common = NativeAdManager.parseAd(ad);
		// trk_url is optional; without it trackingUrl is null, the fallback given to optString.
		common.trackingUrl = ad.optString("trk_url", null);
		return common;
	}

	public void release() {
	}
}

package com.rentanix.adnext.platform.banner.ads;

import android.content.Context;

import com.rentanix.adnext.platform.banner.AdlibAdBanner;

/**
 * RTB ad banner: shown as a native banner. Its clicks open the landing url directly (svc 4) and it
 * also sends the RTB tracking url.
 */
public class AdlibAdBannerRtb extends AdlibAdBannerNative {

	public AdlibAdBannerRtb(AdlibAdBanner parent, Context context, String adlibKey) {
		super(parent, context, adlibKey);
		// Both fields are overridden in the constructor, before loadAd or any click reads them.
		service = 4;
		adOwner = 4;
	}
}

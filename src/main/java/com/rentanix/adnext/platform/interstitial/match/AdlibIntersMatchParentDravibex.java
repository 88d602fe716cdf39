/*
 * Wraps an AdlibAdInterstitialDravibex in a full-size view. checkValidation lays out and attaches
 * the ad and records whether it is valid, show plays it only when it was, and stop and onDestroy
 * hide it.
 */
package com.rentanix.adnext.platform.interstitial.match;

import android.content.Context;
import android.view.ViewGroup;

import com.rentanix.adnext.AdlibIntersMatchParent;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialDravibex;

/**
 * Full-screen interstitial for a dravibex (3D) ad. It hosts an AdlibAdInterstitialDravibex over
 * the whole view; the context must be an Activity.
 */
public class AdlibIntersMatchParentDravibex extends AdlibIntersMatchParent {

	private AdlibAdInterstitialDravibex dravibexAd = null;
	private boolean valid = false;

	public AdlibIntersMatchParentDravibex(Context context, String placementId) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dravibexAd = new AdlibAdInterstitialDravibex(context, placementId);
	}

	@Override
	public boolean checkValidation(Object o) {
		// The ad's layout is built and attached during validation, not in the constructor, so show
		// depends on checkValidation having run first.
		dravibexAd.initLayout();
		addView(dravibexAd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		valid = dravibexAd.checkValidation(o);
		return valid;
	}

	@Override
	public void show() {
		if(!valid) {
			// An ad that did not validate reports -1 to the handler instead of playing; with no
			// handler the call just returns.
			if(handler != null) handler.sendEmptyMessage(-1);
			return;
		}
		dravibexAd.onShow();
	}

	@Override
	public void stop() {
		dravibexAd.onHide();
	}

	@Override
	public void onDestroy() {
		dravibexAd.onHide();
		// With the handler gone, a later failing show sends no message.
		handler = null;
		super.onDestroy();
	}
}

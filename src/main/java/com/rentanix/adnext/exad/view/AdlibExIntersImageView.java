/*
 * Shows the image of an exchange interstitial's ad data. loadImage starts the platform image
 * loader on this view and reports the outcome to the caller's listener.
 */
package com.rentanix.adnext.exad.view;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.ads.AdData;
import com.rentanix.adnext.platform.PlatformManager;

/**
 * Image of an exchange interstitial.
 */
public class AdlibExIntersImageView extends ImageView {
	private AdData adData;

	public AdlibExIntersImageView(Context context, AdData adData) {
		super(context);
		this.adData = adData;
	}

	public void loadImage(ImageLoadingListener listener) {
		PlatformManager.displayImage(adData.imageUrl, this, listener);
	}
}

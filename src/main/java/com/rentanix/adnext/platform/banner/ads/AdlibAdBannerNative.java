package com.rentanix.adnext.platform.banner.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.banner.AdlibAdBanner;
import com.rentanix.adnext.util.HttpRequestTask;

/**
 * Native ad banner: the ad's image. Once it is shown the older banners are dropped, the impression
 * is sent and the parent gets onAdResult; a failed image moves the parent on to its next ad type.
 */
public class AdlibAdBannerNative extends FrameLayout {
	protected AdlibAdBanner parent;
	protected String adlibKey;
	protected int service = 2;	//click url svc
	protected int adOwner = 2;	//AdlibAdBanner.onAdResult

	public AdlibAdBannerNative(AdlibAdBanner parent, Context context, String adlibKey) {
		super(context);
		this.parent = parent;
		this.adlibKey = adlibKey;
	}

	public void loadAd(AdlibNativeCommon ad) {
		// The ad is held in a final local so the click and image callbacks can refer to it.
		final AdlibNativeCommon nativeAd = ad;
		ImageView imageView = new ImageView(getContext());
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatformManager.getInstance().openLandingUrl(getContext(), nativeAd.clickUrl, adlibKey, 1, 2, service);
			}
		});
		// The ImageView is added before its image loads, so the banner holds an empty view until
		// the load completes or fails.
		addView(imageView);
		// a video ad fails the cast, and the parent tries its next ad type
		PlatformManager.displayImage(((AdlibNativeBannerI) ad).imageUrl, imageView, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				parent.tryNextAd();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage == null) {
					parent.tryNextAd();
					return;
				}
				// These steps run only after a non-null bitmap arrives: detach the others,
				// animate, send the impression and tracking urls, then report the result.
				PlatformManager.getInstance().detachOthers(AdlibAdBannerNative.this, parent);
				parent.animateView(AdlibAdBannerNative.this);
				if (nativeAd.impressionUrl != null) new HttpRequestTask().execute(nativeAd.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
				if (nativeAd.trackingUrl != null) new HttpRequestTask().execute(nativeAd.trackingUrl, null, HttpRequestTask.HttpMethod.GET);
				// adOwner is 2 here and 4 in AdlibAdBannerRtb.
				parent.onAdResult(adOwner);
			}
		});
	}

	/**
	 * Empty because an image banner has nothing to pause or resume.
	 */
	public void onPause() {
	}

	public void onResume() {
	}
}

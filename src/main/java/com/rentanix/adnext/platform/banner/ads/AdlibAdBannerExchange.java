/*
 * Lays out one exchange AdData inside the frame. loadAd picks a centred size, then builds either
 * an HTML web view, which counts as shown at once, or an image view, which counts as shown only
 * when the image loader returns a bitmap. onShown is the only success path. Clicks in both forms
 * go to openLandingUrl with the same trailing arguments.
 */
package com.rentanix.adnext.platform.banner.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rentanix.adnext.ads.AdData;
import com.rentanix.adnext.exad.view.NonLeakingWebView;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.banner.AdlibAdBanner;
import com.rentanix.adnext.util.HttpRequestTask;

/**
 * Exchange ad banner: the html of type 0 in a web view, an image otherwise, at the given size (dp)
 * or filling the banner. Once it is shown the older banners are dropped, the impression is sent
 * and the parent gets onAdResult(1); a failed image moves the parent on to its next ad type.
 */
public class AdlibAdBannerExchange extends FrameLayout {
	private AdlibAdBanner parent;
	private String adlibKey;
	/**
	 * Size in dp; 0 in either value means the ad fills the banner.
	 */
	private int width = 0;
	private int height = 0;
	private AdData adData;
	private WebView webView;

	public AdlibAdBannerExchange(AdlibAdBanner parent, Context context, String adlibKey) {
		super(context);
		this.parent = parent;
		this.adlibKey = adlibKey;
	}

	public AdlibAdBannerExchange(AdlibAdBanner parent, Context context, String adlibKey, int width, int height) {
		this(parent, context, adlibKey);
		this.width = width;
		this.height = height;
	}

	public void loadAd(AdData ad) {
		adData = ad;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Both values must be positive. For example, 320 by 50 dp is converted with dpToPx, and
		// anything else keeps MATCH_PARENT.
		if (width > 0 && height > 0) {
			lp = new FrameLayout.LayoutParams(PlatformManager.dpToPx(getContext(), width), PlatformManager.dpToPx(getContext(), height));
		}
		lp.gravity = Gravity.CENTER;
		if (ad.adType == 0) {
			webView = new NonLeakingWebView(getContext());
			webView.setLayoutParams(lp);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every navigation the HTML attempts is sent to openLandingUrl, and returning
					// true keeps the web view from loading it itself.
					PlatformManager.getInstance().openLandingUrl(getContext(), url, adlibKey, 1, 2, 1);
					return true;
				}
			});
			webView.loadDataWithBaseURL("", ad.html, "text/html", "utf-8", null);
			addView(webView);
			// Counts as shown right after the load call, without waiting for the page to finish.
			onShown();
		} else {
			ImageView imageView = new ImageView(getContext());
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (ad.bgColor != null) {
				// The colour goes on the frame, so it fills the area that FIT_CENTER leaves around
				// the image. Color.parseColor throws on a string it cannot parse.
				setBackgroundColor(Color.parseColor(ad.bgColor));
			}
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads adData when the click happens, so a later loadAd changes the landing
					// URL.
					PlatformManager.getInstance().openLandingUrl(getContext(), adData.clickUrl, adlibKey, 1, 2, 1);
				}
			});
			addView(imageView);
			PlatformManager.displayImage(ad.imageUrl, imageView, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					parent.tryNextAd();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// A completed load without a bitmap is treated like a failure.
					if (loadedImage != null) onShown();
					else parent.tryNextAd();
				}
			});
		}
	}

	private void onShown() {
		PlatformManager.getInstance().detachOthers(this, parent);
		parent.animateView(this);
		// The tracking request is sent only when the ad has a tracking URL; onAdResult(1) follows
		// either way.
		if (adData.trackingUrl != null) new HttpRequestTask().execute(adData.trackingUrl, null, HttpRequestTask.HttpMethod.GET);
		parent.onAdResult(1);
	}

	public void onPause() {
		// Only the HTML form has a web view, so pause and resume do nothing for image ads.
		if (webView != null) webView.onPause();
	}

	public void onResume() {
		if (webView != null) webView.onResume();
	}
}

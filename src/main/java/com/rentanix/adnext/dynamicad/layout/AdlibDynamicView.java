/*
 * Renders one AdData into this frame and reports its progress through an optional Handler. Clicks
 * from the web view's navigation and from the image both go through onClick, which either passes
 * the built landing URL to the in-app listener or opens it, and then sends what 2.
 * onAttachedToWindow reads adData, so the impression is sent only if requestAd ran before the view
 * was attached.
 */
package com.rentanix.adnext.dynamicad.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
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
import com.rentanix.adnext.nativead.AdlibInAppLandingListener;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.HttpRequestTask;

/**
 * View of one dynamic ad: the html of type 0 in a web view, an image otherwise. The handler gets
 * what 1 with this view once the ad is shown, -1 when the image fails, 2 on a click.
 */
public class AdlibDynamicView extends FrameLayout {
	private String adlibKey;
	private Handler handler;
	private AdlibInAppLandingListener inAppLandingListener;
	private AdData adData;

	public AdlibDynamicView(Context context, String adlibKey) {
		super(context);
		this.adlibKey = adlibKey;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setInAppLandingListener(AdlibInAppLandingListener listener) {
		this.inAppLandingListener = listener;
	}

	public void requestAd(AdData ad) {
		adData = ad;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		// For html ads, what 1 is sent right after the load is started, without waiting for the
		// page to finish. Image ads report only from the loader's callback.
		if (ad.adType == 0) {
			WebView webView = new NonLeakingWebView(getContext());
			webView.setLayoutParams(lp);
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					onClick(url);
					// Every link the page navigates to counts as a click and is never loaded
					// inside the ad.
					return true;
				}
			});
			webView.loadDataWithBaseURL("", ad.html, "text/html", "utf-8", null);
			addView(webView);
			sendMessage(1);
		} else {
			ImageView imageView = new ImageView(getContext());
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Color.parseColor throws IllegalArgumentException on a string it can't parse, and
			// that exception leaves requestAd.
			if (ad.bgColor != null) {
				imageView.setBackgroundColor(Color.parseColor(ad.bgColor));
			}
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AdlibDynamicView.this.onClick(adData.clickUrl);
				}
			});
			addView(imageView);
			PlatformManager.displayImage(ad.imageUrl, imageView, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					sendMessage(-1);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// A load that completes with a null bitmap still counts as a failure (-1).
					sendMessage(loadedImage != null ? 1 : -1);
				}
			});
		}
	}

	private void sendMessage(int what) {
		// Only what 1 carries this view as obj. Messages -1 and 2 carry null.
		if (handler != null) handler.sendMessage(Message.obtain(handler, what, what == 1 ? this : null));
	}

	private void onClick(String url) {
		// Null or empty URLs are ignored completely: there is no landing and no what 2.
		if (url == null || url.equals("")) return;
		if (inAppLandingListener != null) {
			// With a listener, only the URL is built and handed over; nothing is opened here.
			inAppLandingListener.onLanding(PlatformManager.getInstance().buildLandingUrl(getContext(), url, adlibKey, 1, 2, 1));
		} else {
			PlatformManager.getInstance().openLandingUrl(getContext(), url, adlibKey, 1, 2, 1);
		}
		sendMessage(2);
	}

	@Override
	protected void onAttachedToWindow() {
		// impression
		if (adData != null && adData.trackingUrl != null) {
			// Runs on every attach, so attaching the same view again sends the impression again.
			// No handler is passed to the request.
			new HttpRequestTask().execute(adData.trackingUrl, null, HttpRequestTask.HttpMethod.GET);
		}
		super.onAttachedToWindow();
	}
}

/*
 * Shows an interstitial either as HTML in a WebView or as an image, chosen in checkValidation by
 * adType, with a centred progress spinner stacked above it. onShow sizes the content to the
 * display dimensions unless state is 6, starts the load, and hides the spinner when the page or
 * image finishes. Link navigation inside the page, windows the page opens, and taps on the image
 * all go to PlatformManager.openLandingUrl and notify adClickListener. onHide, which also runs on
 * detach, stops loading and releases the views.
 */
package com.rentanix.adnext.platform.interstitial.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentanix.adnext.AdlibInterstitialView;
import com.rentanix.adnext.ads.AdData;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.exad.view.AdlibExIntersImageView;
import com.rentanix.adnext.exad.view.NonLeakingWebView;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.LogUtil;

import org.json.JSONObject;

public class AdlibAdInterstitialExchange extends AdlibInterstitialView {
	AdData adData = null;
	Context context = null;
	String slotId = null;
	private NonLeakingWebView webView = null;
	private AdlibExIntersImageView imageView = null;
	ProgressBar progressBar = null;
	/**
	 * Kept from the ad data until onShow loads it into the WebView.
	 */
	private String html = null;

	public AdlibAdInterstitialExchange(Context context, String slotId) {
		super(context);
		this.context = context;
		this.slotId = slotId;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching releases the views even if onHide was never called explicitly.
		onHide();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}



	@Override
	public boolean checkValidation(Object data) {
		try {
			adData = new AdData((JSONObject) data);
			if (adData.adType==0) {
				html = adData.html;
				this.setWebView();
				this.addView(this.webView);
			}else {
				this.setImageView();
				this.addView(this.imageView);
			}
			this.progressBar = new ProgressBar(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			this.progressBar.setLayoutParams(lp);
			this.progressBar.setVisibility(View.INVISIBLE);
			this.addView(this.progressBar);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void setWebView() {

		NonLeakingWebView wv =
				new NonLeakingWebView(getContext());

		FrameLayout.LayoutParams lp = null;
		// State 6 fills the parent; otherwise a fixed display-sized box is used, and onShow
		// resizes it again.
		if (this.state == 6) {
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		} else {
			lp = new FrameLayout.LayoutParams(this.displayWidth, this.displayHeight);
		}
		lp.gravity = Gravity.CENTER;
		wv.setLayoutParams(lp);
		wv.setBackgroundColor(0xff000000);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		// Multiple-window support lets window.open calls in the ad reach onCreateWindow below.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportMultipleWindows(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// On API 16 and later, pages loaded from file URLs cannot read other files or origins.
			wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
			wv.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		wv.setWebViewClient(new ExchangeWebViewClient());
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// The spinner is hidden at 100% progress or in onPageFinished, whichever comes
				// first.
				if (newProgress == 100) {
					if (progressBar != null) progressBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,Message resultMsg) {
				final WebView newWebView = new WebView(getContext());
				newWebView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						LogUtil.getInstance().debug(getClass(), "onPageStarted - url:" + url);

						try {
							if(view != null) view.stopLoading();

							PlatformManager.getInstance().openLandingUrl(context, url, slotId, 1, 2, 1);
							if(adClickListener != null) adClickListener.onClick(AdlibAdInterstitialExchange.this);
							// the new window is never shown, so it is released once its URL is taken
							newWebView.destroy();
						}catch (Exception e) {}

					}
				});
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				// Returning true after sendToTarget tells the WebView that the new window was
				// supplied.
				return true;
			}
		});
		this.webView = wv;
	}

	private void setImageView() {
		AdlibExIntersImageView iv = new AdlibExIntersImageView(this.getContext(), this.adData);
		FrameLayout.LayoutParams lp = null;
		if (this.state == 6) {
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		} else {
			lp = new FrameLayout.LayoutParams(this.displayWidth, this.displayHeight);
		}
		lp.gravity = Gravity.CENTER;
		iv.setLayoutParams(lp);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setBackgroundColor(0xff000000);
		if (this.adData.bgColor != null) {
			// Color.parseColor throws on an invalid string, and checkValidation then returns
			// false.
			iv.setBackgroundColor(Color.parseColor( this.adData.bgColor));
		}
		iv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				handlingClick();
			}
		});

		this.imageView = iv;
	}

	private void handlingClick() {
		String clickUrl = this.adData.clickUrl;
		// A null or empty click URL makes a tap do nothing.
		if (this.adData != null && clickUrl != null && !clickUrl.equals("")) {
			PlatformManager.getInstance().openLandingUrl(context, clickUrl, slotId, 1, 2, 1);
			if(adClickListener != null) adClickListener.onClick(this);
		}
	}

	private class ExchangeWebViewClient extends WebViewClient {
		public ExchangeWebViewClient() {
			super();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.getInstance().info(getClass(), "[shouldOverrideUrlLoading] url:" + url);
			try {
				if(view != null) view.stopLoading();
				PlatformManager.getInstance().openLandingUrl(context, url, slotId, 1, 2, 1);

				if(adClickListener != null) adClickListener.onClick(AdlibAdInterstitialExchange.this);
			}catch (Exception e) {}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.getInstance().debug(getClass(), "[onPageFinished] url:" + url);
			if (progressBar != null) progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onShow() {
		this.visible = false;
		// applyState runs before the state and display size are read below, so those checks see
		// the values it leaves.
		this.applyState();

		if (this.webView != null) {

			if (this.state != 6) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.webView.getLayoutParams();
				lp.width = this.displayWidth;
				lp.height = this.displayHeight;
				lp.gravity = Gravity.CENTER;
				this.webView.setLayoutParams(lp);
			}

			if (this.progressBar != null) this.progressBar.setVisibility(View.VISIBLE);
			// The ad HTML is loaded with an empty base URL.
			this.webView.loadDataWithBaseURL("", this.html, "text/html", "utf-8", null);
		}

		if (this.imageView != null) {

			if (this.state != 6) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.imageView.getLayoutParams();
				lp.width = this.displayWidth;
				lp.height = this.displayHeight;
				lp.gravity = Gravity.CENTER;
				this.imageView.setLayoutParams(lp);
			}

			if(this.progressBar != null) this.progressBar.setVisibility(View.VISIBLE);
			// visible becomes true only when the image loads, and the spinner stays shown after a
			// failure or cancel.
			this.imageView.loadImage(new ImageLoadingListener() {

				// loading started
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					visible = false;
				}

				// loading failed
				@Override
				public void onLoadingFailed(String imagUri, View view, FailReason failReason) {
					visible = false;
					LogUtil.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + imagUri + ", failReason : " + failReason.getType());
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					visible = true;
					if(progressBar != null) progressBar.setVisibility(View.GONE);
				}

				// loading cancelled
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					visible = false;
				}
			});
		}
	}

	@Override
	public void onHide() {
		// References are nulled, so repeat calls skip the teardown, but the progress bar is passed
		// to destroyView on every call.
		try{
			if (this.webView != null) {
				this.webView.stopLoading();
				PlatformManager.getInstance().destroyView(this.webView);
				this.webView = null;
			}

			if (this.imageView != null) {
				// The pending image request is cancelled before its view is destroyed.
				PlatformManager.getInstance().cancelImage(this.imageView);
				PlatformManager.getInstance().destroyView(this.imageView);
				this.imageView = null;
			}
		}catch (Exception e) {}

		PlatformManager.getInstance().destroyView(this.progressBar);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}

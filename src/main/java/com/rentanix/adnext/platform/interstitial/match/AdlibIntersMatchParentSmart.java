/*
 * Shows a full-screen interstitial built from AdData. checkValidation parses the JSON and adds a
 * hidden, centred progress bar, and show reveals that bar and then adds either a WebView loaded
 * with the ad's HTML or an image view. The bar is hidden when the page or the image finishes
 * loading. Each way the user leaves the creative (a tapped link, a page opening a new window or a
 * tap on the image) takes the same route: the built landing URL goes to the app's landing listener
 * if one is set, or else the platform opens the URL, and then message 2 is sent to the handler.
 * stop, detach and destroy release the WebView or image view through releaseViews.
 */
package com.rentanix.adnext.platform.interstitial.match;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.rentanix.adnext.AdlibIntersMatchParent;
import com.rentanix.adnext.ads.AdData;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.exad.view.AdlibExIntersImageView;
import com.rentanix.adnext.exad.view.NonLeakingWebView;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.LogUtil;

import org.json.JSONObject;

/**
 * Interstitial that shows either an HTML creative in a WebView (adType 0) or an image for
 * any other type, with a centred progress bar until the content is ready.
 */
public class AdlibIntersMatchParentSmart extends AdlibIntersMatchParent {

    /**
     * Set by checkValidation; show reads adType, html, bgColor and clickUrl from it.
     */
    AdData adData;

	/**
	 * A call to show creates only one of webView and imageView, chosen by adType; releaseViews
	 * nulls both.
	 */
	private NonLeakingWebView webView;
	private AdlibExIntersImageView imageView;
	
	String placementId = null;
	/**
	 * Created only in checkValidation, so without a prior call there show runs with no spinner.
	 */
	ProgressBar progressBar = null;

	private String htmlContent = null;

	public AdlibIntersMatchParentSmart(Context context, String placementId) {
		super(context);
		this.placementId = placementId;
	}

    /**
     * Nothing here needs pausing; both lifecycle methods only pass the call on.
     */
    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
        // Destroy removes the progress bar too, while detach only hides it.
        releaseViews();
        PlatformManager.getInstance().destroyView(progressBar);
		super.onDestroy();
	}

	@Override
	protected void onDetachedFromWindow() {
        releaseViews();
        if (progressBar != null) progressBar.setVisibility(GONE);
		super.onDetachedFromWindow();
	}

	private void releaseViews() {
		// Errors during teardown are swallowed, so callers still reach their own cleanup and super
		// calls.
		try {
            // Loading is stopped before the WebView is destroyed.
            if (webView != null) {
                webView.stopLoading();
                PlatformManager.getInstance().destroyView(webView);
                webView = null;
            }
			if(imageView != null) {
                // Any pending image request for the view is cancelled before the view is
                // destroyed.
                PlatformManager.getInstance().cancelImage(imageView);
				PlatformManager.getInstance().destroyView(imageView);
				imageView = null;
			}
		} catch(Exception e) {
		}
	}

	@Override
	public boolean checkValidation(Object obj) {
		try {
			// A non-JSONObject argument throws here and gives false before any progress bar is
			// made.
			adData = new AdData((JSONObject) obj);

            // The progress bar is created and added here, invisible, so show() can reveal it.
            progressBar = new ProgressBar(getContext());
            RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressBar.setLayoutParams(linearLayoutParams);
            progressBar.setVisibility(INVISIBLE);
            addView(progressBar);
			if(adData == null) {
				return false;
			}
		} catch(Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public void show() {
        // Without parsed data, show sends message -1 and adds nothing.
        if(adData == null) {
            if(handler != null) handler.sendEmptyMessage(-1);
            return;
        }
        if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // adType 0 is the HTML creative; every other value takes the image branch.
        if(adData.adType == 0) {
            htmlContent = adData.html;

            /**
             * WebView를 setup 한다.
             */
            webView = new NonLeakingWebView(getContext());
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            param.gravity = Gravity.CENTER;
            webView.setLayoutParams(param);

            // The transparent background lets the progress bar, added earlier and drawn beneath
            // the WebView, stay visible until the page paints.
            webView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // Wide viewport with overview mode scales the page to the view's width; the scroll
            // bars are hidden.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // JavaScript runs, and multiple windows are enabled so that a window.open from the
            // creative reaches onCreateWindow below.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportMultipleWindows(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            // From API 16 on, pages loaded from file URLs are denied access to other files and
            // origins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
            }

            // Link taps in the page go to SmartWebViewClient, which turns them into landings.
            webView.setWebViewClient(new SmartWebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Hides the spinner when the page reports full progress, independently of
                    // onPageFinished, which does the same.
                    if (progress == 100) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                    }
                    super.onProgressChanged(view, progress);
                }

                public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                    // This WebView is never added to the layout; it exists only to catch the
                    // popup's first URL, and is destroyed once it has it.
                    WebView newWebView = new WebView(getContext());
                    // The new window's first page start carries the popup URL; the window is
                    // stopped and destroyed there, and the URL becomes a landing with the same
                    // arguments as a link tap.
                    newWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            final String _url = url;
                            LogUtil.getInstance().debug(getClass(), "onPageStarted - url:" + url);
                            try {
                                // The new window is not shown; its URL is handed over as a landing instead.
                                if (view != null) {
                                    view.stopLoading();
                                    view.destroy();
                                }

                                AdlibIntersMatchParentSmart _parent = AdlibIntersMatchParentSmart.this;
                                if(_parent.inAppLandingListener != null) {

                                    try {
                                        // Same fallbacks as a link tap: a null or empty built URL
                                        // sends the raw URL, and an exception sends null.
                                        String landingUrl = PlatformManager.getInstance().buildLandingUrl(getContext(), _url, placementId, 1, 2, 1);
                                        if(landingUrl != null && !landingUrl.equals("")) {
                                            _parent.inAppLandingListener.onLanding(landingUrl);
                                        }
                                        else {
                                            _parent.inAppLandingListener.onLanding(_url);
                                        }
                                    }
                                    catch (Exception e) {
                                        if(_parent.inAppLandingListener != null) {
                                            _parent.inAppLandingListener.onLanding(null);
                                        }
                                    }

                                }
                                else {
                                    PlatformManager.getInstance().openLandingUrl(getContext(), _url, placementId, 1, 2, 1);
                                }
                                if(_parent.handler != null) _parent.handler.sendEmptyMessage(2);
                            } catch(Exception e) {}
                        }
                    });
                    // Hands the new WebView back through the transport message and sends it, then
                    // returns true to tell the page a window was created.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    return true;
                }
            });

            /**
             * WebView 에 Content를 로드한다.
             */
            webView.loadDataWithBaseURL("", htmlContent, "text/html", "utf-8", null);
            // Added once loading has started, on top of the progress bar added in checkValidation.
            addView(webView);
        }
        else { // Image Interstitial
            // Any adType other than 0 is treated as an image.
            imageView = new AdlibExIntersImageView(getContext(), adData);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            param.gravity = Gravity.CENTER;
            imageView.setLayoutParams(param);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Black fills the areas FIT_CENTER leaves around the image, unless the ad supplies its
            // own color.
            imageView.setBackgroundColor(Color.BLACK);
            if(adData.bgColor != null) {
                // bgColor must be a form Color.parseColor accepts, such as "#RRGGBB";
                // otherwise it throws out of show().
                imageView.setBackgroundColor(Color.parseColor(adData.bgColor));
            }

            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps do nothing when the click URL is null or empty.
                    String _url = adData.clickUrl;
                    if(adData != null && _url != null && !_url.equals("")) {
                        AdlibIntersMatchParentSmart _parent = AdlibIntersMatchParentSmart.this;
                        if(_parent.inAppLandingListener != null) {

                            try {
                                // The built URL is preferred; a null or empty result falls back to
                                // the raw click URL, and an exception hands the listener null.
                                String url = PlatformManager.getInstance().buildLandingUrl(getContext(), _url, placementId, 1, 2, 1);
                                if(url != null && !url.equals("")) {
                                    _parent.inAppLandingListener.onLanding(url);
                                }
                                else {
                                    _parent.inAppLandingListener.onLanding(_url);
                                }
                            }
                            catch (Exception e) {
                                if(_parent.inAppLandingListener != null) {
                                    _parent.inAppLandingListener.onLanding(null);
                                }
                            }
                        }
                        else {
                            PlatformManager.getInstance().openLandingUrl(getContext(), _url, placementId, 1, 2, 1);
                        }

                        if(_parent.handler != null) _parent.handler.sendEmptyMessage(2);
                    }
                }
            });
            imageView.loadImage(new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed load is only logged, and the progress bar stays visible.
                    LogUtil.getInstance().debug(getClass(), "onLoadingFailed - imagUri : "+imageUri+", failReason : "+failReason.getType());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Only a completed image hides the spinner.
                    if(progressBar != null) progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

            });
            addView(imageView);
        }

	}

	/**
	 * Releases the content view but keeps the progress bar attached and hidden, so a later show
	 * can reveal it again.
	 */
	@Override
	public void stop() {
		releaseViews();
        if (progressBar != null) progressBar.setVisibility(View.GONE);
	}

	/**
	 * Handles page finishes and navigation inside the HTML creative's WebView.
	 */
	final class SmartWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the spinner once any page finishes, whichever of this and onProgressChanged
			// comes first.
			LogUtil.getInstance().debug(getClass(), "[onPageFinished] url:" + url);
            if(progressBar != null) progressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			LogUtil.getInstance().info(getClass(), "[shouldOverrideUrlLoading] url:" + url);

			try {
				// Navigation is not followed in place; the URL is handed over as a landing instead.
				if (view != null) {
					view.stopLoading();
				}

				AdlibIntersMatchParentSmart _parent = AdlibIntersMatchParentSmart.this;
				if(_parent.inAppLandingListener != null) {

					try {
						// Uses the same argument set (1, 2, 1) as the image tap and the popup
						// window; a null or empty built URL falls back to the raw URL, and an
						// exception sends null.
						String landingUrl = PlatformManager.getInstance().buildLandingUrl(getContext(), url, placementId, 1, 2, 1);
						if(landingUrl != null && !landingUrl.equals("")) {
							_parent.inAppLandingListener.onLanding(landingUrl);
						}
						else {
							_parent.inAppLandingListener.onLanding(url);
						}
					}
					catch (Exception e) {
						if(_parent.inAppLandingListener != null) {
							_parent.inAppLandingListener.onLanding(null);
						}
					}

				}
				else {
					PlatformManager.getInstance().openLandingUrl(getContext(), url, placementId, 1, 2, 1);
				}
				if(_parent.handler != null) _parent.handler.sendEmptyMessage(2);
			} catch (Exception e) {
				// ignore
			}

			return true;
		}

	}
}

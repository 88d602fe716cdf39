/*
 * Shows a full-screen native video interstitial on a black background. checkValidation parses the
 * JSON into the banner model, and show rebuilds the view tree from it: a centred video player, an
 * icon and title row above it and body text below it, and then playback starts. The player's real
 * size is set only once the container has been measured, on first layout and again after a
 * configuration change, always keeping a width-to-height ratio of 1.78. A click on the container
 * either opens the expanded video screen, when the ad allows it and the video is playing, or goes
 * to the click URL. Pause, stop, detach and destroy all stop the player, and stop, detach and
 * destroy also tear it down through releasePlayer.
 */
package com.rentanix.adnext.platform.interstitial.match;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentanix.adnext.AdlibIntersMatchParent;
import com.rentanix.adnext.AdlibVideoPlayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.nativead.view.VideoPlayer;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AdlibIntersMatchParentNativeVideo extends AdlibIntersMatchParent {
	
	/**
	 * Shared counter for view ids on devices older than API 17, where View.generateViewId is not
	 * available; it is static so ids stay distinct across instances.
	 */
	private static final AtomicInteger nextViewId = new AtomicInteger(1);
	private String placementId = null;
	/**
	 * Set by checkValidation; show, the click handler and the player all read from it, and
	 * onDestroy clears it.
	 */
	private AdlibNativeBannerV bannerAd = null;

	/**
	 * Created by show and nulled by releasePlayer, so every use checks it for null first.
	 */
	VideoPlayer videoPlayer = null;

	public AdlibIntersMatchParentNativeVideo(Context context, String placementId) {
		super(context);
		this.placementId = placementId;
		setBackgroundColor(Color.BLACK);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Clicks do nothing until checkValidation has stored an ad.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(bannerAd != null) {
					// Expanding needs expand type 1, a live player and its video actually playing;
					// any other state, including a paused video, falls through to the ordinary
					// landing below.
					if(bannerAd.expandType == 1 && videoPlayer != null && videoPlayer.videoView != null && videoPlayer.videoView.isPlaying()) {
						/**
						 * 동영상 확장
						 */
						try {
							Intent intent = new Intent(getContext(), AdlibVideoPlayer.class);
							
							Bundle bundleToActivity = new Bundle();
							bundleToActivity.putString("xid", bannerAd.xid);
							// With no primary video URL the fallback URL is played and no
							// video_length is sent, so the length only travels with the primary
							// URL.
							String videoUrl = bannerAd.videoUrl;
							if(videoUrl == null || videoUrl.equals("")) {
								videoUrl = bannerAd.fallbackVideoUrl;
							}
							else {
								bundleToActivity.putInt("video_length", bannerAd.videoLength);
							}
							bundleToActivity.putString("play_url", videoUrl);
							bundleToActivity.putString("clk_url", bannerAd.clickUrl);
							bundleToActivity.putString("v_report_url", bannerAd.videoReportUrl);
							bundleToActivity.putString("v_replay_url", bannerAd.videoReplayUrl);
							bundleToActivity.putString("mediaKey", bannerAd.mediaKey);
							bundleToActivity.putString("btnText", bannerAd.buttonText);
							bundleToActivity.putInt("inventory", 4);
							
							// Registered under the ad's xid before the activity starts, so the
							// expanded player can find the app's landing listener by that key.
							if(inAppLandingListener != null) {
								NativeAdManager.getInstance().registerLandingListener(bannerAd.xid, inAppLandingListener);
							}
							
							intent.putExtras(bundleToActivity);
							getContext().startActivity(intent);
							
							// The expand tracking request is a GET with no body, fired only after
							// the activity has been started.
							if(bannerAd.expandTrackingUrl != null) {
								new HttpRequestTask().execute(bannerAd.expandTrackingUrl, null, HttpRequestTask.HttpMethod.GET);
							}

						} 
						catch(Exception e) {
							LogUtil.getInstance().debug(AdlibIntersMatchParentNativeVideo.this.getClass(), "Expand Video : Error - " + String.valueOf(e));
						}

						// An expand does not send message 2 to the handler; only the landing path
						// below does.
						return;
					}
					else {
						String _url = bannerAd.clickUrl;
						AdlibIntersMatchParentNativeVideo _parent = AdlibIntersMatchParentNativeVideo.this;
						if(inAppLandingListener != null) {
							
							try {
								// The built URL is preferred; a null or empty result falls back to
								// the raw click URL, and an exception while building or delivering
								// it hands the listener null.
								String url = PlatformManager.getInstance().buildLandingUrl(getContext(), _url, placementId, 2, 2, 2);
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
							 // With no app listener, the platform opens the click URL itself.
							 PlatformManager.getInstance().openLandingUrl(getContext(), _url, placementId, 2, 2, 2);
						}
						if(_parent.handler != null) _parent.handler.sendEmptyMessage(2); 
					}
				} 
			}
		});
	}
	/**
	 * Playback follows the host's lifecycle: resume restarts the player if one exists, and pause
	 * stops it.
	 */
	@Override
	public void onResume() {
		if(videoPlayer != null) videoPlayer.play();
		super.onResume();
	}

	@Override
	public void onPause() {
		if(videoPlayer != null) videoPlayer.stop();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// After this, show finds no ad and returns at once, and clicks do nothing.
		this.bannerAd = null;
		handler = null;
		super.onDestroy();
	}
	@Override
	protected void onDetachedFromWindow() {
		releasePlayer();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Stops and releases the player before dropping it, then removes every child, including the
	 * icon and text views, so the next show starts from an empty container.
	 */
	private void releasePlayer() {
		if(videoPlayer != null) {
			videoPlayer.stop();
			videoPlayer.release();
			videoPlayer = null;
		}
        removeAllViews();
	}
	
	/**
	 * Must run before show, since it is what sets bannerAd; a non-JSONObject argument, a parse
	 * failure or an ad that is not an AdlibNativeBannerV all give false, through either the caught
	 * exception or the null check.
	 */
	@Override
	public boolean checkValidation(Object o) {
		try {
			JSONObject obj = (JSONObject) o;
			bannerAd = (AdlibNativeBannerV) NativeAdManager.getInstance().parseAd(obj);
			if(bannerAd == null) {
				return false;
			}
		} catch(Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public void show() {
		// Without a parsed ad, show sends message -1 and builds nothing.
		if(bannerAd == null) {
			if(handler != null) handler.sendEmptyMessage(-1);
			return;
		}

		// Releases any earlier player and views so repeated calls to show do not stack a second
		// layout.
		stop();
		
		Context context = getContext();
		
		/**
		 * For padding
		 */
		int paddingOfLand = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,this.getResources().getDisplayMetrics());

		/**
		 * player view
		 */
		int videoviewId = 1;
		// The id lets the RelativeLayout rules on the icon row and the body text refer to the
		// player.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    videoviewId = View.generateViewId();
		} else {
		    // Lock-free increment: if another thread changes the counter between get and
		    // compareAndSet, the swap fails and the loop rereads; each success hands out the old
		    // value, so ids run 1, 2, 3 and wrap back to 1 after 0x00FFFFFF.
		    for (;;) {
		        final int result = nextViewId.get();
		        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
		        int newValue = result + 1;
		        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
		        if (nextViewId.compareAndSet(result, newValue)) {
		            videoviewId = result;
		            break;
		        }
		    }
		}
		// Height starts at 0, so the player takes no space until the layout listener below sets
		// its real size.
		RelativeLayout.LayoutParams videoLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		videoLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        videoPlayer = new VideoPlayer(context, inAppLandingListener);
        videoPlayer.setLayoutParams(videoLP);
        videoPlayer.setId(videoviewId);
        addView(videoPlayer);
		
		// The icon and title row sits directly above the player, inset by 10dp on the left, right
		// and bottom.
		RelativeLayout.LayoutParams iconInfoLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconInfoLP.addRule(RelativeLayout.ABOVE, videoviewId);
		iconInfoLP.leftMargin = paddingOfLand;
		iconInfoLP.rightMargin = paddingOfLand;
		iconInfoLP.bottomMargin = paddingOfLand;

		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(iconInfoLP);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		addView(layout);

		ImageView icon = new ImageView(getContext());
		int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(iconSize,iconSize);
		iconLP.rightMargin = paddingOfLand;
		icon.setLayoutParams(iconLP);
		// Hidden until the icon has loaded, so a missing or failed icon leaves the title flush
		// with the row's left margin.
		icon.setVisibility(View.GONE);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		PlatformManager.getInstance().displayImage(bannerAd.iconUrl, icon, 
				new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				icon.setVisibility(View.VISIBLE);
			}
		});
		layout.addView(icon);

		LinearLayout infoLayout = new LinearLayout(getContext());
		infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(infoLayout);

		TextView titleTxt = new TextView(getContext());
		titleTxt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		titleTxt.setTextColor(Color.WHITE);
		titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleTxt.setText(bannerAd.title);
		infoLayout.addView(titleTxt);

		TextView descTxt = new TextView(getContext());
		descTxt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		descTxt.setTextColor(Color.LTGRAY);
		descTxt.setMaxLines(1);
		descTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		descTxt.setEllipsize(TextUtils.TruncateAt.END);
		descTxt.setText(bannerAd.description);
		infoLayout.addView(descTxt);

		// Body text sits below the player, cut to three lines with an ellipsis.
		TextView textView = new TextView(getContext());
		RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textLP.addRule(RelativeLayout.BELOW, videoviewId);
		textView.setLayoutParams(textLP);
		textView.setTextColor(Color.LTGRAY);
		textView.setMaxLines(3);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setPadding(paddingOfLand, paddingOfLand, paddingOfLand, paddingOfLand);
		textView.setText(bannerAd.bodyText);

		addView(textView);

		// Runs once, after the first layout has given the container a size, then removes itself.
		videoPlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	        @Override
	        public void onGlobalLayout() {
	            if(videoPlayer != null) {
	                int containerWidth = AdlibIntersMatchParentNativeVideo.this.getWidth();
	                int containerHeight = AdlibIntersMatchParentNativeVideo.this.getHeight();
	                if(containerWidth > 0 && containerHeight > 0) {
	                    int width = containerWidth;
	                    // Width fills the container and height follows at ratio 1.78; if that is
	                    // taller than the container, height is capped and width shrinks to match.
	                    // A 1080x1920 container gives 1080x606, while for 800x400 the height of
	                    // 449 is too tall, so the player becomes 712x400.
	                    int height = (int) (width/1.78f);

	                    if(height > containerHeight) {
	                        width = (int) (containerHeight*1.78f);
	                        height = containerHeight;
	                    }

	                    if(width > 0 && height > 0) {
	                        ViewGroup.LayoutParams lp = videoPlayer.getLayoutParams();
	                        lp.width = width;
	                        lp.height = height;
	                        videoPlayer.setLayoutParams(lp);
	                    }
	                }
	            }
		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		            AdlibIntersMatchParentNativeVideo.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        } else {
		        	AdlibIntersMatchParentNativeVideo.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
	        }
	    });

		videoPlayer.setData(bannerAd);
		videoPlayer.setInterstitial(true);
		videoPlayer.play();
	}

	/**
	 * Releases everything rather than pausing, so showing the ad again needs a new call to show,
	 * which rebuilds the views.
	 */
	@Override
	public void stop() {
		releasePlayer();
	}
	/**
	 * Reapplies the same fit as the first layout after a 300 ms delay; a 1920x1080 landscape
	 * container, for example, gives a 1920x1078 player.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Resize the player once the new configuration has been laid out.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// The player may have been released during the delay, hence the null check.
				if(videoPlayer != null) {
	                int containerWidth = AdlibIntersMatchParentNativeVideo.this.getWidth();
	                int containerHeight = AdlibIntersMatchParentNativeVideo.this.getHeight();
	                if(containerWidth > 0 && containerHeight > 0) {
	                    int width = containerWidth;
	                    int height = (int) (width/1.78f);

	                    if(height > containerHeight) {
	                        width = (int) (containerHeight*1.78f);
	                        height = containerHeight;
	                    }

	                    if(width > 0 && height > 0) {
	                        ViewGroup.LayoutParams lp = videoPlayer.getLayoutParams();
	                        lp.width = width;
	                        lp.height = height;
	                        videoPlayer.setLayoutParams(lp);
	                    }
	                }
		    	}
			}
		}, 300l);
		super.onConfigurationChanged(newConfig);
	}
}

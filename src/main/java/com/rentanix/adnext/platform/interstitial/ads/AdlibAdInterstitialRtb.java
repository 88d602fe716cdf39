/*
 * Shows a native ad parsed from a JSON object as an interstitial: either a muted, looping video
 * played from a cached file or a downloaded image, with an icon, title, rating and description
 * added below or above it when there is room. checkValidation parses the ad and builds the media
 * view. updateLayout then rebuilds the children when the image arrives, when onShow runs and on
 * every configuration change. For video, the SurfaceView callbacks drive playback: surfaceCreated
 * creates and starts the MediaPlayer, and surfaceChanged adds a play button that opens the
 * AdlibVideoPlayer activity. Attaching to a window sends the impression and tracking requests, and
 * detaching calls onHide, which cancels the timer, unregisters the player and tears down the
 * views.
 */
package com.rentanix.adnext.platform.interstitial.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentanix.adnext.AdlibInterstitialView;
import com.rentanix.adnext.AdlibVideoPlayer;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.rtb.RtbManager;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

@SuppressLint({ "NewApi" })
public class AdlibAdInterstitialRtb extends AdlibInterstitialView  implements SurfaceHolder.Callback{
	
	// Holds exactly one media view, either surfaceView or imageView, and is always re-added as a
	// child of contentLayout by updateLayout.
	FrameLayout mediaFrame = null;
	// Root of everything shown. The constructor adds it once; updateLayout empties and refills it
	// on each call.
	private	LinearLayout contentLayout = null;
	private ImageView imageView;
	
	// Set by checkValidation. It picks the value sent with a click and which media height
	// updateLayout subtracts from displayHeight.
	private	boolean isVideo = false;		
	// Used only as the key for NativeAdManager's cached file, both in prepareVideo and in
	// surfaceCreated.
	private String videoUrl = null;
	Context context = null;
	AdlibNativeCommon nativeAd = null;
	private	JSONObject adJson = null;
	// Holds only the 2000 ms image-delay timer. onHide removes its callbacks and clears it.
	private Handler handler = null;
	
	// Replaced in prepareVideo and again in surfaceCreated. Each new player is registered with
	// NativeAdManager, and the previous one is unregistered first.
	private	MediaPlayer mediaPlayer = null;
	private	SurfaceView surfaceView = null;
	// Recreated on every surfaceChanged, so the old instance must be removed from mediaFrame
	// before the new one is added.
	ButtonSurface playButton = null;
	
	String mediaKey = null;
	
	// Reset to false for each new image ad and set to true only when the load listener gets a
	// bitmap for the current imageView.
	private boolean imageLoaded = false;
	
	public AdlibAdInterstitialRtb(Context con, String key) {
		super(con);
		
		contentLayout = new LinearLayout(con);
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER);
		addView(contentLayout);
		
		mediaFrame = new FrameLayout(con);
		context = con;
		mediaKey = key;		
		// The whole content area is clickable. The caller's listener runs first, then the click is
		// tracked with 2 for video and 1 for image in the same argument slot. nativeAd must be set
		// by then, so a click before checkValidation has parsed an ad would throw.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {

				if (adClickListener != null) {
					adClickListener.onClick(v);
				}
				
				if (isVideo) {
					PlatformManager.getInstance().openLandingUrl(context, nativeAd.clickUrl, mediaKey, 2, 2, 4);	
				} else {
					PlatformManager.getInstance().openLandingUrl(context, nativeAd.clickUrl, mediaKey, 1, 2, 4);
				}
			}
		});
	}
	
	// Rebuilds the child views from scratch for the current displayWidth and displayHeight. It may be
	// called repeatedly: after checkValidation, when the image finishes loading, and on every configuration
	// change.
	private void updateLayout(){

		// set contentLayout size
		FrameLayout.LayoutParams lp = null;
		
		// Height here is always WRAP_CONTENT. This replaces the full display height that
		// checkValidation set, so the content is sized by its children.
		if (state == 3) {
			lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		} else {
			lp = new FrameLayout.LayoutParams(displayWidth, LayoutParams.WRAP_CONTENT);
		}
		lp.gravity = Gravity.CENTER;
		contentLayout.setLayoutParams(lp);
		
		// Before an ad has been parsed, only the root size is refreshed.
		if (nativeAd == null) return;
		
		// set mediaFrame, surfaceView, imageView size
		int remainHeight = 0;
		
		if(nativeAd instanceof AdlibNativeBannerV) {
			// Video area is fixed at 16:9, so a displayWidth of 720 gives a height of 405.
			int surfaceHeight = displayWidth*9/16;
			FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams)surfaceView.getLayoutParams();
			surfaceParams.width = displayWidth;
			surfaceParams.height = surfaceHeight;
			surfaceView.setLayoutParams(surfaceParams);
			surfaceParams = new FrameLayout.LayoutParams(displayWidth, surfaceHeight);
			mediaFrame.setLayoutParams(surfaceParams);
		} else if (nativeAd instanceof AdlibNativeBannerI) {
			// Keeps the ad image's aspect ratio at full width: a 600x250 image on a 720 px display
			// gives 720*250/600 = 300. Integer division truncates. A zero imageWidth throws, which
			// checkValidation catches before returning false.
			int imageHeight = displayWidth*nativeAd.imageHeight/nativeAd.imageWidth;
			if (imageView != null) {
				FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams)imageView.getLayoutParams();
				imageParams.width = displayWidth;
				imageParams.height = imageHeight;
				imageView.setLayoutParams(imageParams);
				imageParams = new FrameLayout.LayoutParams(displayWidth, imageHeight);
				mediaFrame.setLayoutParams(imageParams);
			}
		}
		
		// re-add views
		mediaFrame.removeAllViews();
		// Both containers are emptied before re-adding, so repeated calls never stack duplicate
		// children.
		contentLayout.removeAllViews();
		
		if(nativeAd instanceof AdlibNativeBannerV) {
			mediaFrame.setBackgroundColor(Color.BLACK);
			mediaFrame.addView(surfaceView);
		} else if (nativeAd instanceof AdlibNativeBannerI) {
			mediaFrame.setBackgroundColor(Color.BLACK);
			mediaFrame.addView(imageView);
		}
		contentLayout.addView(mediaFrame);
		
		// check remain space
		if(isVideo){
			if (surfaceView != null) {
				LogUtil.getInstance().debug(this.getClass(), "video height:"+surfaceView.getLayoutParams().height);	
				remainHeight = displayHeight - surfaceView.getLayoutParams().height;
			} else {
				remainHeight = 0;
			}
		} else {
			if (imageView != null) {
				LogUtil.getInstance().debug(this.getClass(), "image height:"+imageView.getLayoutParams().height);
				remainHeight = displayHeight - imageView.getLayoutParams().height;
			} else {
				remainHeight = 0;
			}
		}
		
		// remainHeight is the space under the media, for example 1280 - 405 = 875 for a video. If
		// the media fills the display, only the media frame is shown.
		if (remainHeight <= 0) {
			return;
		}
		
		// create first type inner ad frames (icon, title, rating)
		int padding = toPixels(10);
			
		LinearLayout textFrame = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textFrame.setLayoutParams(layoutParams);
		textFrame.setOrientation(LinearLayout.VERTICAL);
		textFrame.setPadding(padding, padding, padding, toPixels(10));
					
		RelativeLayout lineFrame = new RelativeLayout(getContext());
		lineFrame.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					
		ImageView iconView = new ImageView(getContext());
		// The id lets textColumn's RIGHT_OF rule find the icon. It only needs to differ from the
		// other views inside lineFrame.
		int viewId = 1;
		iconView.setId(viewId);
		int iconSize = toPixels(45);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(iconSize, iconSize);
		p.addRule(RelativeLayout.CENTER_VERTICAL);
		iconView.setLayoutParams(p);
		lineFrame.addView(iconView);
		// Loaded with no listener. The icon's size is fixed at 45 dp, so the layout does not wait
		// for it.
		PlatformManager.getInstance().displayImage(nativeAd.iconUrl, iconView);
					
		LinearLayout textColumn = new LinearLayout(getContext());
		p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		 
		p.addRule(RelativeLayout.RIGHT_OF, iconView.getId());		 
		p.leftMargin = toPixels(10);		
		p.addRule(RelativeLayout.CENTER_VERTICAL);
		textColumn.setLayoutParams(p);
		textColumn.setOrientation(LinearLayout.VERTICAL);
					
		TextView titleView = new TextView(getContext());
		titleView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		titleView.setTextColor(0xff222222);
		titleView.setText(nativeAd.title);
		titleView.setPaintFlags(titleView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		textColumn.addView(titleView);
					
		RatingBar ratingBar = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleSmall);
		ratingBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Assumes the small rating bar's progress drawable is a LayerDrawable with at least three
		// layers. The first two are tinted gray and the third gets the fill color.
		LayerDrawable wrappedDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
		wrappedDrawable.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
		wrappedDrawable.getDrawable(1).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
		wrappedDrawable.getDrawable(2).setColorFilter(0xffffb22d, PorterDuff.Mode.SRC_ATOP);
		ratingBar.setRating(nativeAd.rating);
		textColumn.addView(ratingBar);
					
		lineFrame.addView(textColumn);
		textFrame.addView(lineFrame);
				
		// Measured against the space left so the code can tell whether the frame fits. With 875 px
		// left and a 90 px frame, 785 px remain for the description.
		textFrame.measure(MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainHeight, MeasureSpec.AT_MOST));
		LogUtil.getInstance().debug(this.getClass(), "textFrame.getMeasuredHeight():"+textFrame.getMeasuredHeight());
		LogUtil.getInstance().debug(this.getClass(), "availableHeight:"+remainHeight);
		// If the icon row alone does not fit, no text is added at all.
		if(textFrame.getMeasuredHeight() >= remainHeight){
			return;
		}				
		remainHeight = remainHeight - textFrame.getMeasuredHeight();
		
		// create second type inner ad frames
		// create a text view
		LinearLayout descFrame = new LinearLayout(getContext());
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descFrame.setLayoutParams(layoutParams);
		// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
		// setBackgroundDrawable. The same check repeats below.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			descFrame.setBackgroundDrawable(PlatformManager.getInstance().
					roundedBackground(context, 1));
		} else {
			descFrame.setBackground(PlatformManager.getInstance().
					roundedBackground(context, 1));
		}
		descFrame.setOrientation(LinearLayout.VERTICAL);
		descFrame.setPadding(padding, padding, padding, toPixels(16));
		
		TextView descView = new TextView(getContext());
		descView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		descView.setTextColor(0xff222222);
		descView.setPadding(0, 0, 0, 0);
		descView.setText(nativeAd.description);
		descFrame.addView(descView);
		
		descFrame.measure(MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainHeight, MeasureSpec.AT_MOST));
		LogUtil.getInstance().debug(this.getClass(), "textFrame2.getMeasuredHeight():"+descFrame.getMeasuredHeight());
		LogUtil.getInstance().debug(this.getClass(), "availableHeight:"+remainHeight);
		// The description does not fit, so only the icon row is added. In states 0, 1 and 5 it
		// goes after the media; in all other states it is inserted at index 0, above the media.
		// Each placement uses a different roundedBackground variant.
		if(descFrame.getMeasuredHeight() >= remainHeight){
			if (state == 0 ||
				state == 1 ||
				state == 5) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					textFrame.setBackgroundDrawable(PlatformManager
							.getInstance().roundedBackground(context, 1));
				} else {
					textFrame.setBackground(PlatformManager
							.getInstance().roundedBackground(context, 1));
				}
				contentLayout.addView(textFrame);
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					textFrame.setBackgroundDrawable(PlatformManager
							.getInstance().roundedBackground(context, 0));
				} else {
					textFrame.setBackground(PlatformManager
							.getInstance().roundedBackground(context, 0));
				}
				contentLayout.addView(textFrame, 0);
			}
			
			return;
		}
		
		// Both frames fit. In states 0, 1 and 5 the icon row gets a plain white background and
		// sits under the media, with the description last. Otherwise the icon row goes above the
		// media and the description still goes to the end.
		if (state == 0 ||
			state == 1 ||
			state == 5) {
			
			textFrame.setBackgroundColor(Color.WHITE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				descFrame.setBackgroundDrawable(PlatformManager
						.getInstance().roundedBackground(context, 1));
			} else {
				descFrame.setBackground(PlatformManager
						.getInstance().roundedBackground(context, 1));
			}
			
			contentLayout.addView(textFrame);
		} else {
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				textFrame.setBackgroundDrawable(PlatformManager
						.getInstance().roundedBackground(context, 0));
			} else {
				textFrame.setBackground(PlatformManager
						.getInstance().roundedBackground(context, 0));
			}
				
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				descFrame.setBackgroundDrawable(PlatformManager
						.getInstance().roundedBackground(context, 1));
			} else {
				descFrame.setBackground(PlatformManager
						.getInstance().roundedBackground(context, 1));
			}
			
			contentLayout.addView(textFrame, 0);
		}
		contentLayout.addView(descFrame);
	}
	
	// Returns false when there is no video URL, no cached file, or when the cached file can't be
	// opened or set as a data source. true means a player has accepted the cached file.
	private boolean prepareVideo() {
		
		String cachedPath = null;
		if (videoUrl != null) {
			cachedPath = NativeAdManager.getInstance().getCachedFile(videoUrl);
		}
		if (cachedPath == null) return false;
		
		try {
			if (mediaPlayer != null) {
				NativeAdManager.getInstance().unregisterPlayer(mediaPlayer);
			}
			mediaPlayer = new MediaPlayer();
			NativeAdManager.getInstance().registerPlayer(mediaPlayer);
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(NativeAdManager.getInstance().getCachedFile(videoUrl));			
				mediaPlayer.setDataSource(fis.getFD());
			} catch (Exception e) {
				LogUtil.getInstance().logException(this.getClass(), e);
				return false;
			} finally {
				try {
					// MediaPlayer.setDataSource(FileDescriptor) lets the caller close the
					// descriptor once the call returns, so the stream is closed right away.
					if(fis != null) fis.close();
				} catch (Exception e) { }
			}
	    }catch (Exception e) {
	    	LogUtil.getInstance().logException(this.getClass(), e);
			return false;
	    }
		
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {

		try {
			if (nativeAd != null) {
				if (nativeAd.impressionUrl != null) {
					// Both requests are sent on every attach, not only the first. Any exception is
					// swallowed so that attaching still reaches super.
					new HttpRequestTask().execute(nativeAd.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
				}
				if (nativeAd.trackingUrl != null) {
					new HttpRequestTask().execute(nativeAd.trackingUrl, null, HttpRequestTask.HttpMethod.GET);
				}
			}
		} catch (Exception e) { }
		
		super.onAttachedToWindow();
	}
	
	@Override
    protected void onDetachedFromWindow() {
		
		// Detaching releases the player, the timer and the views through the same path used when
		// validation fails.
		onHide();
		
        super.onDetachedFromWindow();
    }
	
	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
		
		// Rotation changes the display size, so onShow re-reads the size and rebuilds the layout.
		onShow();
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogUtil.getInstance().debug(this.getClass(), "surfaceChanged");
		// The Handler binds to the looper of the thread running this callback. The button appears
		// 1000 ms after the surface changes.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if (playButton != null) {
					try {
						// Removal errors are ignored, so a button that is no longer attached does
						// not stop the new one from being added.
						mediaFrame.removeView(playButton);
					} catch (Exception e) { }
				}
				
				playButton = new ButtonSurface(context);
				// Without this the button's own surface could be drawn under the video surface,
				// which is also placed on top.
				playButton.setZOrderOnTop(true);		
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(PlatformManager.getInstance().dpToPx(context, 30), PlatformManager.getInstance().dpToPx(context, 30));
				// A 30 dp square in the bottom-right corner of the video frame.
				lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				
				playButton.setLayoutParams(lp);
				playButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						try {
							// Tapping the button opens the full video player with this ad's URLs,
							// its button text and the media key. A failure to start it is logged.
							Intent intent = new Intent(context, AdlibVideoPlayer.class);
	
							Bundle bundle = new Bundle();
							bundle.putString("play_url", ((AdlibNativeBannerV)nativeAd).videoUrl);
							bundle.putString("clk_url", ((AdlibNativeBannerV)nativeAd).clickUrl);
							bundle.putString("mediaKey", mediaKey);
							bundle.putString("btnText", ((AdlibNativeBannerV)nativeAd).buttonText);
							bundle.putInt("inventory", 2);
							bundle.putInt("svc", 4);
							intent.putExtras(bundle);
	
							context.startActivity(intent);
						} catch (Exception e) {
							LogUtil.getInstance().logException(this.getClass(), e);
						}
						
					}
				});
				
				mediaFrame.addView(playButton);
			}
		}, 1000);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		LogUtil.getInstance().debug(this.getClass(), "surfaceCreated");
		
		try {
			// Replaces any player from prepareVideo or an earlier surface, so only the newest
			// player stays registered. Each time the surface is created again, a new player is
			// built.
			NativeAdManager.getInstance().unregisterPlayer(mediaPlayer);
			mediaPlayer = new MediaPlayer();
			NativeAdManager.getInstance().registerPlayer(mediaPlayer);
			// The display must be set before the player is prepared and started, so frames go to
			// this surface.
			mediaPlayer.setDisplay(holder);
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(NativeAdManager.getInstance().getCachedFile(videoUrl));
				mediaPlayer.setDataSource(fis.getFD());
			} catch (Exception e) {
				LogUtil.getInstance().logException(this.getClass(), e);
			} finally {
				try {
					if(fis != null) fis.close();
				} catch (Exception e) { }
			}        
	
			// Loops so the inline preview never ends. Preparing is asynchronous, and playback
			// starts in onPrepared.
			mediaPlayer.setLooping(true);		
			mediaPlayer.prepareAsync();			 
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				public void onPrepared(MediaPlayer player) {
					
					LogUtil.getInstance().debug(this.getClass(), "MediaPlayer onPrepared");
					
					// the video always starts muted
					if (mediaPlayer != null) {
						float mVolume;
		                float volume = (float) (Math.log(1) / Math.log(100));
		                if (true) {
		                    mVolume = 0;
		                    mediaPlayer.setVolume(mVolume, mVolume);
		                }
		                else {
		                    mVolume = volume;
		                    mediaPlayer.setVolume(1 - mVolume, 1 - mVolume);
		                }
					}
			        
			        mediaPlayer.start();
				}
			});
	
			// Returning false means MediaPlayer then calls its completion listener, and none is
			// set here, so errors are only logged.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					
					LogUtil.getInstance().error(getClass(), "MediaPlayer onError - what:" + what + ", extra:" + extra);
					return false;
				}
			});
		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
		}        
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtil.getInstance().debug(this.getClass(), "surfaceDestroyed");		
	}
	
	@Override
	public final boolean checkValidation(Object obj) {	

		try {
			// Any exception, whether the object is not a JSONObject, parsing fails or a view setup
			// step fails, is caught below and gives false.
			adJson = (JSONObject)obj;		
			nativeAd = RtbManager.getInstance().parseAd(adJson);
			
			FrameLayout.LayoutParams lp = null;
			
			if (state == 3) {
				lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			} else {
				// This is a temporary full-display size; updateLayout replaces the height with
				// WRAP_CONTENT.
				lp = new FrameLayout.LayoutParams(displayWidth, displayHeight);
			}
			lp.gravity = Gravity.CENTER;
			contentLayout.setLayoutParams(lp);
			
			if(nativeAd instanceof AdlibNativeBannerV){
				isVideo = true;
				videoUrl = ((AdlibNativeBannerV)nativeAd).videoUrl;		
				
				if(prepareVideo()){
					int surfaceHeight = displayWidth*9/16;
					lp = new FrameLayout.LayoutParams(displayWidth, surfaceHeight);
					lp.gravity = Gravity.CENTER;
					
					// The SurfaceView is created once and reused when checkValidation runs again.
					// Its callbacks point at this instance, so surfaceCreated starts playback.
					if (surfaceView == null) {
						surfaceView = new SurfaceView(context);
						surfaceView.getHolder().addCallback(this);
						surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
						surfaceView.setZOrderOnTop(true);
						surfaceView.setLayoutParams(lp);		
						mediaFrame.addView(surfaceView);
					}
					updateLayout();
				} else{
					// With no playable cached file, the ad is torn down and reported invalid.
					onHide();
					return false;
				}
			} else if (nativeAd instanceof AdlibNativeBannerI) {
				isVideo = false;
				
				// A fresh ImageView is built for each image ad, so completions for an earlier view
				// fail the identity check in the listener.
				imageView = new ImageView(getContext());
				imageView.setBackgroundColor(Color.TRANSPARENT);
				int imageHeight = displayWidth*nativeAd.imageHeight/nativeAd.imageWidth;
				imageView.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, imageHeight));
				
				imageLoaded = false;
				
				if(imageView == null) {
					return false;
				}	
				mediaFrame.addView(imageView);
				
				// This timer only logs when the image has not arrived within 2000 ms. onHide()
				// cancels it.
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						if (!imageLoaded) {
							LogUtil.getInstance().debug(this.getClass(), "Imageview loading time is delayed."); 
						}
					}
				}, 2000);
				
				String uri;
				if (isVideo) {
					uri = ((AdlibNativeBannerV)nativeAd).coverImageUrl;
				} else {
					uri = ((AdlibNativeBannerI)nativeAd).imageUrl;
				}
				
				PlatformManager.getInstance().displayImage(uri, imageView, new ImageLoadingListener() {
					
					@Override
					public void onLoadingComplete(String imagUri, View view, Bitmap loadedImage) {
						
						LogUtil.getInstance().debug(this.getClass(), "onLoadingComplete - imagUri : " + imagUri + ", loadedImage : " + loadedImage);
						try {
							if(loadedImage != null){
								// Only a bitmap for the current imageView triggers a relayout,
								// which then sizes the image to the ad's ratio.
								if (imageView != null && imageView == view) {
									imageLoaded = true;
									updateLayout();
								}
							}
						} catch (Exception e) { }
					}
					
					@Override
					public void onLoadingFailed(String imagUri, View view, FailReason failReason) {
						
						LogUtil.getInstance().debug(this.getClass(), "onLoadingFailed - imagUri : " + imagUri + ", failReason : " + failReason.getType());
					}
					
					@Override
					public void onLoadingCancelled(String imagUri, View view) {
						
						LogUtil.getInstance().debug(this.getClass(), "onLoadingCancelled - imagUri : " + imagUri);
					}

					@Override
					public void onLoadingStarted(String imagUri, View view) {
										
					}
				});
			} else {
				// Ads that are neither video nor image banners are rejected.
				return false;
			}			
			return true;
		} catch (Exception e) { }
		
		return false;
	}
	
	@Override
	public final void onShow() {
		// The size has to be refreshed before updateLayout reads displayWidth and displayHeight.
		applyState();
		updateLayout();
	}
	
	@Override
	public final void onHide() {
		
		try {
			if (handler != null) {
				// A null token removes every pending runnable on this handler, including the 2000
				// ms timer.
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
			
			if (mediaPlayer != null) {
				NativeAdManager.getInstance().unregisterPlayer(mediaPlayer);			
			}
			
			PlatformManager.getInstance().destroyView(surfaceView);
			PlatformManager.getInstance().destroyView(contentLayout);
			
			// Stops any image load still in flight before the view is dropped. Clearing the field
			// also makes a late listener callback fail its identity check.
			if (imageView != null) {
				PlatformManager.getInstance().cancelImage(imageView);
				PlatformManager.getInstance().destroyView(imageView);
				imageView = null;
			}
		} catch (Exception e) { }	
		
	}
	
	// Draws a static play icon once, when its translucent surface is created. Clicks are handled
	// by the listener set in surfaceChanged.
	public class ButtonSurface extends SurfaceView implements SurfaceHolder.Callback {

		private	Context context;
		
		public ButtonSurface(Context context) {
			super(context);
			
			this.context = context;
			getHolder().addCallback(this);
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}	
		
		@Override
		public void surfaceCreated(SurfaceHolder sh) {
			
	        synchronized (sh) {
	        	
	        	// lockCanvas returns null when the surface isn't ready, and then nothing is drawn
	        	// or posted.
	        	Canvas canvas = sh.lockCanvas();        
	            if(canvas != null) {
	            	
	                try {
		                // Clears to transparent so only the icon shows over the video.
		                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		                
		                int left = PlatformManager.getInstance().dpToPx(context, 5);
		                int top = PlatformManager.getInstance().dpToPx(context, 6);
		                int right = PlatformManager.getInstance().dpToPx(context, 25);
		                int bottom = PlatformManager.getInstance().dpToPx(context, 24);
		                
		                // The target rect is 20x18 dp, the same size as the scaled bitmap, so it
		                // is drawn without further scaling.
		                Rect dstRect = new Rect(left, top, right, bottom);
			            
		                AssetManager assetManager = context.getAssets();
		                
			            if (assetManager != null) {
			            	
		            		InputStream is = null;
							try {
								is = assetManager.open("adnext/native_full_play.png");
								Bitmap orign = BitmapFactory.decodeStream(is);
								Bitmap resized = Bitmap.createScaledBitmap(orign, PlatformManager.getInstance().dpToPx(outer().context, 20), PlatformManager.getInstance().dpToPx(outer().context, 18), true);
								canvas.drawBitmap(resized, null, dstRect, null);
								// The scaled copy is freed right after drawing.
								resized.recycle();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
			            }
	                }
	                finally {
	                    // Runs after any drawing attempt once the canvas was locked, so the
	                    // surface is always unlocked and posted.
	                    sh.unlockCanvasAndPost(canvas);
	                }
	            }
	        }
			 
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {}
		
		/**
		 * Gives access to the enclosing view. Its context is the one surfaceChanged passes to this
		 * constructor, so both contexts are the same object.
		 */
		private AdlibAdInterstitialRtb outer() {
			return AdlibAdInterstitialRtb.this;
		}
	}

}

/*
 * Builds a full-screen interstitial for a native ad parsed from JSON. It shows either a looping,
 * muted video on a 16:9 SurfaceView or a width-scaled image, followed by an icon, title and
 * description row and then body text, each added only if it fits. checkValidation must run first:
 * it parses the ad, prepares the media view, and either lays out at once (video) or lays out again
 * when the image finishes loading. layoutAd rebuilds the container from the inherited state,
 * displayWidth and displayHeight, and onShow and configuration changes run it again. The
 * SurfaceHolder callbacks create the MediaPlayer for the surface, and onHide, also run on detach,
 * releases the handler, the player and the views.
 */
package com.rentanix.adnext.platform.interstitial.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentanix.adnext.AdlibInterstitialView;
import com.rentanix.adnext.AdlibVideoPlayer;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.LogUtil;

import java.io.FileInputStream;

import org.json.JSONObject;

/********************************************************************************
 * Description:
 * - Native Ad Interstitial View를 생성한다.
 ********************************************************************************
 */
@SuppressLint("NewApi")
public class AdlibAdInterstitialNative extends AdlibInterstitialView implements SurfaceHolder.Callback {
    /**
     * Vertical, centered holder for the media view and the text blocks; it is the only child added
     * in the constructor, and its click listener handles clicks on the ad.
     */
    private LinearLayout container = null;
    private ImageView imageView;
    /**
     * Set by checkValidation: true for a video ad, false for an image ad; layoutAd and the click
     * handler branch on it.
     */
    public boolean video = false;
    /**
     * The video URL, used as the key for NativeAdManager's cached file; setVideoSource and
     * surfaceCreated both open the file through it.
     */
    private String videoPath = null;
    /**
     * The video ad's expandType; the value 1 makes a click open AdlibVideoPlayer instead of the
     * landing URL.
     */
    private int adType = 0;
    private Context context = null;
    private AdlibNativeCommon adItem = null;
	private JSONObject adJson = null;
	/**
	 * Used only to schedule the 2-second load check for image ads; onHide clears its pending
	 * callbacks and nulls it.
	 */
	private Handler handler = null;
	/**
	 * Replaced first by setVideoSource and again by surfaceCreated; each new player is registered
	 * with NativeAdManager and the previous one is unregistered.
	 */
	private MediaPlayer mediaPlayer = null;
	private SurfaceView surfaceView = null;
	private String mediaKey = null;
	private ProgressBar progressBar = null;
	/**
	 * Set to false when an image ad starts loading and to true when the current imageView
	 * finishes; only the delayed load check reads it.
	 */
	private boolean imageLoaded = false;
	
    public AdlibAdInterstitialNative(Context context, String mediaKey) {
        super(context);
        
        
        this.container = new LinearLayout(context);
        this.container.setBackgroundColor(Color.TRANSPARENT);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setGravity(Gravity.CENTER);
        
        this.addView(this.container);
        this.context = context;
        this.mediaKey = mediaKey;
        
        // The external listener is told first on every click; then the ad type decides between the
        // in-app video player and the landing URL.
        this.container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(adClickListener != null) {
					adClickListener.onClick(v);
				}
				
				if(video && adType == 1) {
					
					// The position is saved under the ad's xid only when the inline player has
					// advanced; a position of 0 is not saved.
					if(mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0) {
						NativeAdManager.getInstance().savePosition(((AdlibNativeBannerV) adItem).xid, mediaPlayer.getCurrentPosition());
					}
					
					try {
	        			Intent intent = new Intent(context, AdlibVideoPlayer.class);
        				Bundle bundle = new Bundle();
           			
        				bundle.putString("xid", ((AdlibNativeBannerV) adItem).xid);
        				bundle.putString("play_url", ((AdlibNativeBannerV) adItem).videoUrl);
        				bundle.putInt("video_length", ((AdlibNativeBannerV) adItem).videoLength);
        				bundle.putString("clk_url", ((AdlibNativeBannerV) adItem).clickUrl);
        				bundle.putString("v_report_url", ((AdlibNativeBannerV) adItem).videoReportUrl);
        				bundle.putString("v_replay_url", ((AdlibNativeBannerV) adItem).videoReplayUrl);
        				bundle.putString("mediaKey", mediaKey);
        				bundle.putString("btnText", ((AdlibNativeBannerV) adItem).buttonText);
        				bundle.putInt("inventory", 2);

        				intent.putExtras(bundle);
        				context.startActivity(intent);
        				
        				// The click report is sent only after startActivity succeeds. Any
        				// exception is logged and skips it.
        				if(((AdlibNativeBannerV) adItem).expandTrackingUrl != null) {
    	        			new HttpRequestTask().execute(((AdlibNativeBannerV) adItem).expandTrackingUrl, null, HttpRequestTask.HttpMethod.GET);
    					}
					}
					catch(Exception e) {
						LogUtil.getInstance().logException(this.getClass(), e);
					}
					
				}
				else if(video){
					// Video ads with any other expandType, and image ads, both open the landing
					// URL; the two calls differ only in the first number after mediaKey, 2 for
					// video and 1 for image.
					PlatformManager.getInstance().openLandingUrl(context, adItem.clickUrl, mediaKey, 2, 2, 2);
				}
				else {
					PlatformManager.getInstance().openLandingUrl(context, adItem.clickUrl, mediaKey, 1, 2, 2);
				}
			}
		});
    }
    
    /**
     * Sizes the container and the media view from the current state and display size, then refills
     * the container with the media followed by as much text as fits. Text blocks are added whole
     * or not at all: first the icon, title and description row, then the body text, each measured
     * against the height still free.
     */
    private void layoutAd() {
    	// container margin 제거
    	FrameLayout.LayoutParams containerLayoutParams = null;
    	
    	// In state 3 the container wraps its content; in every other state it takes exactly
    	// displayWidth by displayHeight.
    	if(state == 3) {
    		containerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	}
    	else {
    		containerLayoutParams = new FrameLayout.LayoutParams(displayWidth, displayHeight);
    	}
   
    	containerLayoutParams.gravity = Gravity.CENTER;
    	container.setLayoutParams(containerLayoutParams);
    	
    	// With no parsed ad, only the container size is applied.
    	if(adItem == null) {
    		return;
    	}
    	
    	if(adItem instanceof AdlibNativeBannerV) {
    		// Integer division truncates: a displayWidth of 1080 gives 9720 / 16 = 607.
    		int surfaceWidth = displayWidth;
			// 16:9 로 사이즈 조정
			int surfaceHeight = surfaceWidth * 9 / 16;
			
			// The existing layout params are reused and only the size changes, so the gravity and
			// other settings from checkValidation stay in place.
			LinearLayout.LayoutParams mediaLayoutParams = (LinearLayout.LayoutParams) surfaceView.getLayoutParams();
        	mediaLayoutParams.width = surfaceWidth;
        	mediaLayoutParams.height = surfaceHeight;
        	surfaceView.setLayoutParams(mediaLayoutParams);
    	}
    	else if(adItem instanceof AdlibNativeBannerI) {
    		// The image keeps its aspect ratio at full width; for example, a 600 x 500 image on a
    		// 1080-wide display gets 1080 * 500 / 600 = 900.
    		int imageWidth = displayWidth;
			// image 사이즈
    		int imageHeight = imageWidth * adItem.imageHeight / adItem.imageWidth;
    		
    		// imageView is null after onHide, and then the size step is skipped.
    		if(imageView != null) {
    			LinearLayout.LayoutParams mediaLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            	mediaLayoutParams.width = imageWidth;
            	mediaLayoutParams.height = imageHeight;
            	imageView.setLayoutParams(mediaLayoutParams);
    		}
    	}
    	
    	// Rebuild the container's children from scratch on every layout. Without this,
    	// onShow after a configuration change would stack duplicate media and text blocks.
    	container.removeAllViews();
    	
    	if(adItem instanceof AdlibNativeBannerV) {
    		container.addView(surfaceView);
    	}
    	else if(adItem instanceof AdlibNativeBannerI) {
    		container.addView(imageView);
    	}

    	// availableHeight is the height left under the media for the text blocks. For example, a view
    	// height of 1500 minus a video height of 607 leaves 893.
    	int availableHeight = 0;
    	
    	if(this.video) {
    		if(surfaceView != null) {
	    		LogUtil.getInstance().debug(this.getClass(), "video height:" + surfaceView.getLayoutParams().height);
	        	availableHeight = this.displayHeight - surfaceView.getLayoutParams().height;
    		}
    	}
    	else {
    		if(imageView != null) {
	    		LogUtil.getInstance().debug(this.getClass(), "image height:" + imageView.getLayoutParams().height);
	        	availableHeight = this.displayHeight - imageView.getLayoutParams().height;
    		}
    	}
    	
    	// If the media takes the whole height, no text is shown at all.
    	if(availableHeight <= 0) {
    		return;
    	}
    	
    	int textPadding = toPixels(10);
        LinearLayout titleFrame = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams titleFrameParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleFrame.setLayoutParams(titleFrameParams);
        titleFrame.setOrientation(LinearLayout.VERTICAL);
        titleFrame.setPadding(textPadding, textPadding, textPadding, toPixels(10));

        RelativeLayout titleRow = new RelativeLayout(this.getContext());
        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleRow.setLayoutParams(rowParams);
        
        ImageView iconImage = new ImageView(this.getContext());
        // The id only has to be unique inside titleRow, where the RIGHT_OF rule on textColumn
        // refers to it.
        iconImage.setId(1);
        
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(toPixels(40), toPixels(40));
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconImage.setLayoutParams(iconParams);
        titleRow.addView(iconImage);
        
        PlatformManager.getInstance().displayImage(adItem.iconUrl, iconImage);
        
        LinearLayout textColumn = new LinearLayout(this.getContext());

        rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.addRule(RelativeLayout.RIGHT_OF, iconImage.getId());
        rowParams.leftMargin = toPixels(10);
        rowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        
        textColumn.setLayoutParams(rowParams);

        textColumn.setOrientation(LinearLayout.VERTICAL);
        
        TextView adTitle = new TextView(this.getContext());
        adTitle.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The title is cut to one line with an ellipsis, while the description may wrap.
        adTitle.setSingleLine(true);
        adTitle.setEllipsize(TextUtils.TruncateAt.END);
        adTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        adTitle.setTextColor(0xFF222222);
        adTitle.setText(adItem.title);
        adTitle.setPaintFlags(adTitle.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

        textColumn.addView(adTitle);
        
        
        TextView adDesc = new TextView(this.getContext());
        adDesc.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        adDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        adDesc.setTextColor(0xFF939393);
        adDesc.setText(adItem.description);
        textColumn.addView(adDesc);
        
        
        titleRow.addView(textColumn);
        
        titleFrame.addView(titleRow);
        
    	
    	// AT_MOST caps the measured height at availableHeight, so a title block that needs more
    	// comes back equal to it and the >= test below drops it.
    	titleFrame.measure(MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
    	LogUtil.getInstance().debug(this.getClass(), "textFrame.getMeasuredHeight():" + titleFrame.getMeasuredHeight());
    	LogUtil.getInstance().debug(this.getClass(), "availableHeight:" + availableHeight);
    	
    	if(titleFrame.getMeasuredHeight() >= availableHeight) {
    		return;
    	}
    	
    	// For example, 893 free pixels and a 150-pixel title block leave 743 for the body text.
    	int detailAvailableHeight = availableHeight - titleFrame.getMeasuredHeight();
        
        LinearLayout detailFrame = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams detailFrameParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailFrame.setLayoutParams(detailFrameParams);
        
        // setBackground exists only from API 16, so older devices get the same drawable through
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	detailFrame.setBackgroundDrawable(PlatformManager.getInstance().roundedBackground(this.context, 1));
        }
        else {
        	detailFrame.setBackground(PlatformManager.getInstance().roundedBackground(this.context, 1));
        }
        
        
        detailFrame.setOrientation(LinearLayout.VERTICAL);
        detailFrame.setPadding(textPadding, textPadding, textPadding, toPixels(16));
        
        TextView bodyTextView = new TextView(this.getContext());
        bodyTextView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        bodyTextView.setTextColor(0xFF222222);
        bodyTextView.setPadding(0, 0, 0, 0);
        bodyTextView.setText(adItem.bodyText);
        detailFrame.addView(bodyTextView);
        
        detailFrame.measure(MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(detailAvailableHeight, MeasureSpec.AT_MOST));
    	LogUtil.getInstance().debug(this.getClass(), "textFrame2.getMeasuredHeight():" + detailFrame.getMeasuredHeight());
    	LogUtil.getInstance().debug(this.getClass(), "availableHeight:" + detailAvailableHeight);
    	
    	// When the body text does not fit, only the title block is shown. Outside states 0 and 1
    	// it goes above the media at index 0 with rounded style 0; in states 0 and 1 it follows
    	// the media with rounded style 1. When the body fits, the title is placed the same way,
    	// and the body is added after it with rounded style 1.
    	if(detailFrame.getMeasuredHeight() >= detailAvailableHeight) {
    		if(state != 0 && state != 1) {
    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                	titleFrame.setBackgroundDrawable(PlatformManager.getInstance().roundedBackground(this.context, 0));
                }
                else {
                	titleFrame.setBackground(PlatformManager.getInstance().roundedBackground(this.context, 0));
                }
    			
    			container.addView(titleFrame, 0);
    		}
    		else {
    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                	titleFrame.setBackgroundDrawable(PlatformManager.getInstance().roundedBackground(this.context, 1));
                }
                else {
                	titleFrame.setBackground(PlatformManager.getInstance().roundedBackground(this.context, 1));
                }
    			
    			container.addView(titleFrame);
    		}
    	}
    	else {
    		// 상세 설명이 남은 높이에 들어가는 경우
    		if(state != 0 && state != 1) {
    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                	titleFrame.setBackgroundDrawable(PlatformManager.getInstance().roundedBackground(this.context, 0));
                }
                else {
                	titleFrame.setBackground(PlatformManager.getInstance().roundedBackground(this.context, 0));
                }
    			
    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    				detailFrame.setBackgroundDrawable(PlatformManager.getInstance().roundedBackground(this.context, 1));
				}
    			else {
    				detailFrame.setBackground(PlatformManager.getInstance().roundedBackground(this.context, 1));
    			}
    			
    			container.addView(titleFrame, 0);
    		}
    		else {
    			// In states 0 and 1, with the body shown, the title gets a plain white fill
    			// instead of a rounded background.
    			titleFrame.setBackgroundColor(0xFFFFFFFF);
    			
    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    				detailFrame.setBackgroundDrawable(PlatformManager.getInstance().roundedBackground(this.context, 1));
				}
    			else {
    				detailFrame.setBackground(PlatformManager.getInstance().roundedBackground(this.context, 1));
    			}
    			
    			container.addView(titleFrame);
    		}
			// Reached from both state branches, so the body always ends up as the container's last
			// child.
			container.addView(detailFrame);
    	}
    }
    
    /**
     * ImageView that, in states 0 and 1, clips its drawing to the drawn image's bounds, rounding
     * the top two corners by 7 dp and leaving the bottom corners square; in other states it draws
     * like a plain ImageView. The bounds are the drawable's bounds mapped through the image matrix
     * and shifted by the padding, so the clip follows the scaled image rather than the whole view.
     */
    final class RoundedImageView extends ImageView {
		/**
		 * Reused on every draw; clipPath is reset before each use.
		 */
		private RectF bounds = new RectF();
		private Path clipPath = new Path();
		
		public RoundedImageView(Context context) {
			super(context);
		}

		@Override
		public final void onDraw(Canvas canvas) {
			
			if(state == 0 || state == 1) {
		        Drawable drawable = getDrawable();
		        // With no drawable in states 0 and 1, nothing is drawn.
		        if (drawable != null) {
		            bounds.set(drawable.getBounds());
		            getImageMatrix().mapRect(bounds);
		            bounds.offset(getPaddingLeft(), getPaddingTop());
		 
		            clipPath.reset();
		            
		            float cornerRadius = PlatformManager.getInstance().dpToPx(context, 7);
		            
		            // Radius pairs run top-left, top-right, bottom-right, bottom-left, so only the
		            // top corners are rounded.
		            float []outerR = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0} ;
		            clipPath.addRoundRect(bounds, outerR, Path.Direction.CCW);
		 
		            canvas.clipPath(clipPath);
		            super.onDraw(canvas);
		        }
			}
			else {
				super.onDraw(canvas);
			}
	    }
	}
    
    /**
     * Checks that the video is cached and can be set as a data source, returning true only if
     * setDataSource succeeded. It replaces mediaPlayer with a newly registered player;
     * surfaceCreated later replaces that player again with one bound to the surface.
     */
    private boolean setVideoSource() {
    	// A null path or an uncached file returns false without touching the current player.
    	if(videoPath != null && NativeAdManager.getInstance().getCachedFile(videoPath) != null) {
    		boolean success = false;
    		
    		try {
    			if(mediaPlayer != null) {
    				NativeAdManager.getInstance().unregisterPlayer(mediaPlayer);
				}
    			
    			mediaPlayer = new MediaPlayer();
		        
		        NativeAdManager.getInstance().registerPlayer(mediaPlayer);
    			
		        FileInputStream fis = null;
		        
		        try {
			        fis = new FileInputStream(NativeAdManager.getInstance().getCachedFile(videoPath));
			        mediaPlayer.setDataSource(fis.getFD());
			        success = true;
		        }
		        catch(Exception e) {
		        	LogUtil.getInstance().logException(this.getClass(), e);
				}
		        finally {
		        	// The stream is closed whether or not setDataSource threw; errors from close
		        	// are ignored.
		        	try {
		        		if(fis != null)
		        			fis.close();
		        	}
		        	catch(Exception e) {}
		        }
    		}
    		catch(Exception e) {
    			LogUtil.getInstance().logException(this.getClass(), e);
    			success = false;
    		}
    		
    		return success;
    	}
    	
		return false;
    }
    
    @Override
	protected void onAttachedToWindow() {
    	try {
			// An impression request is sent on every attach; any failure is ignored, so attaching
			// always proceeds.
			if(adItem != null && adItem.impressionUrl != null) {
				
				new HttpRequestTask().execute(adItem.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
			}
		} catch (Exception e) {}
    	
		super.onAttachedToWindow();
	}
    
    @Override
	protected void onDetachedFromWindow() {
		// Detaching releases the handler, the player and the views the same way hiding does.
		onHide();
		super.onDetachedFromWindow();
	}
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	// A rotation or other configuration change reruns applyState and layoutAd, so the sizes
    	// follow the new display.
    	onShow();
    	super.onConfigurationChanged(newConfig);
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		LogUtil.getInstance().debug(this.getClass(), "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new progress bar is centered over the ad each time a surface is created; it is hidden
		// once the video is prepared, fails, or setup throws.
		progressBar = new ProgressBar(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(layoutParams);
		progressBar.setVisibility(View.VISIBLE);
		this.addView(progressBar);
		
		LogUtil.getInstance().debug(this.getClass(), "surfaceCreated");
		try {
	        // The player from setVideoSource is unregistered and replaced, since only this new one
	        // is given the surface through setDisplay.
	        NativeAdManager.getInstance().unregisterPlayer(mediaPlayer);
			mediaPlayer = new MediaPlayer();
	        
	        NativeAdManager.getInstance().registerPlayer(mediaPlayer);
	        
	        mediaPlayer.setDisplay(holder);
	        
	        FileInputStream fis = null;
	        
	        try {
		        fis = new FileInputStream(NativeAdManager.getInstance().getCachedFile(videoPath));
		        mediaPlayer.setDataSource(fis.getFD());
	        }
	        catch(Exception e) {
	        	LogUtil.getInstance().logException(this.getClass(), e);
			}
	        finally {
	        	try {
	        		if(fis != null)
	        			fis.close();
	        	}
	        	catch(Exception e) {}
	        }
	        
	        // The video loops, and preparation runs asynchronously; playback starts in onPrepared.
	        mediaPlayer.setLooping(true);
	        mediaPlayer.prepareAsync();
	        
	        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					LogUtil.getInstance().debug(this.getClass(), "MediaPlayer onPrepared");
					// 음소거 상태로 재생
					if(mediaPlayer != null)
						mediaPlayer.setVolume(0, 0);
					mediaPlayer.start();
					progressBar.setVisibility(View.GONE);
				}
	        });
	        
	        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					LogUtil.getInstance().error(this.getClass(), "MediaPlayer onError - what:" + what + ", extra:" + extra);
					progressBar.setVisibility(View.GONE);
					// Returning false leaves the error unhandled, so MediaPlayer goes on to its
					// completion callback, and none is set here.
					return false;
				}
			});
		}
    	catch(Exception e) {
    		// If setup throws, the spinner is hidden so it does not stay on screen.
    		progressBar.setVisibility(View.GONE);
    		LogUtil.getInstance().logException(this.getClass(), e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtil.getInstance().debug(this.getClass(), "surfaceDestroyed");
		
		// Only the spinner is hidden here; the player is left as it is.
		progressBar.setVisibility(View.GONE);
	}

    @Override
    public final boolean checkValidation(Object param){
    	
    	try {
	    	this.adJson = (JSONObject) param;
	    	
    		this.adItem = NativeAdManager.getInstance().parseAd(this.adJson);
    		
    		FrameLayout.LayoutParams containerLayoutParams = null;
    		
    		// Same container sizing as in layoutAd, applied before the media view is added.
    		if(state == 3) {
    			containerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	}
        	else {
        		containerLayoutParams = new FrameLayout.LayoutParams(displayWidth, displayHeight);
        	}
    		
        	containerLayoutParams.gravity = Gravity.CENTER;
        	container.setLayoutParams(containerLayoutParams);
    		
    		if(adItem instanceof AdlibNativeBannerV) {
    			this.video = true;
    			
    			videoPath = ((AdlibNativeBannerV)adItem).videoUrl;
    			adType = ((AdlibNativeBannerV)adItem).expandType;
    			
    			if(setVideoSource() == false) {
    				onHide();
    				return false;
    			}
    			
    			int surfaceWidth = displayWidth;
    			// 16:9 로 사이즈 조정
    			int surfaceHeight = surfaceWidth * 9 / 16;
    			
    			FrameLayout.LayoutParams mediaLayoutParams = new FrameLayout.LayoutParams(displayWidth, surfaceHeight);
    			mediaLayoutParams.gravity = Gravity.CENTER;
    			
    			// The SurfaceView is created only once and reused by later calls, with this object
    			// as its holder callback.
    			if(surfaceView == null) {
    				surfaceView = new SurfaceView(context);
    				surfaceView.getHolder().addCallback(this);
    				// Surface Transparent
    				surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
    				// Surfaceview를 윈도우 최상단에 그린다.
    				surfaceView.setZOrderOnTop(true);
    				surfaceView.setLayoutParams(mediaLayoutParams);
    				container.addView(surfaceView);
    			}
    			
    			layoutAd();
    			
    			return true;
    		}
    		else if(adItem instanceof AdlibNativeBannerI) {
    			this.video = false;
    			
    			// A fresh RoundedImageView is made on every call, so load callbacks for an older
    			// view no longer match imageView.
    			this.imageView = new RoundedImageView(getContext());
    			this.imageView.setBackgroundColor(Color.TRANSPARENT);
        		int imageWidth = displayWidth;
        		// image 사이즈
        		int imageHeight = imageWidth * adItem.imageHeight / adItem.imageWidth;
        		this.imageView.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
        		
        		imageLoaded = false;
    			
    			if(this.imageView != null) {
    				container.addView(this.imageView);

    				// loading time check
    				handler = new Handler();
    				// The 2-second check only logs a slow load; it neither cancels nor retries it.
    				handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(imageLoaded == false) {
								LogUtil.getInstance().debug(this.getClass(), "Imageview loading time is delayed.");		
							}
						}
					}, 2000);
    				PlatformManager.getInstance().displayImage(((AdlibNativeBannerI)adItem).imageUrl, this.imageView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
    					@Override
    					public void onLoadingStarted(String imagUri, View view) {}
    					
    					@Override
    					public void onLoadingFailed(String imagUri, View view, FailReason failReason) {
    						LogUtil.getInstance().debug(this.getClass(), "onLoadingFailed - imagUri : " + imagUri + ", failReason : " + failReason.getType());
    					}
    					
    					@Override
    					public void onLoadingComplete(String imagUri, View view, Bitmap loadedImage) {
    						LogUtil.getInstance().debug(this.getClass(), "onLoadingComplete - imagUri : " + imagUri + ", loadedImage : " + loadedImage);
    						if(loadedImage != null) {
    							try {
    								// layoutAd runs only for the view still held in imageView, so
    								// a late result for a replaced or destroyed view changes
    								// nothing; an exception from layoutAd is swallowed.
    								if(imageView != null && imageView == view) {
	    								imageLoaded = true;
	    								layoutAd();
    								}
    							}
    							catch(Exception e) {
    								return;
    							}
    						}
    					}
    					
    					@Override
    					public void onLoadingCancelled(String imagUri, View view) {
    						LogUtil.getInstance().debug(this.getClass(), "onLoadingCancelled - imagUri : " + imagUri);
    					}
    				});
    				
    				return true;
    			}
    		}
    		else {
    			
    			// Ad types other than video and image are rejected.
    			return false;
    		}
    	}
    	catch(Exception e) {
    		return false;
    	}
    	
    	return false;
    }
    
    @Override
    public final void onShow() {
    	// The sizes must be updated first because layoutAd reads displayWidth and displayHeight.
    	super.applyState();
    	layoutAd();
    }
    
    @Override
    public final void onHide() {
		// Failures are swallowed so a partial cleanup does not throw; the progress bar is
		// destroyed after the try, so it is removed even when an earlier step fails.
		try {
			if(handler != null) {
				// Drops the pending 2-second load check so it cannot run after the ad is hidden.
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
			
			if(mediaPlayer != null) {
		        NativeAdManager.getInstance().unregisterPlayer(mediaPlayer);
			}

			PlatformManager.getInstance().destroyView(surfaceView);
			
			PlatformManager.getInstance().destroyView(container);
			
			// The pending image load is cancelled before the view is destroyed, and imageView is
			// nulled so the load callback's view check no longer matches.
			if(this.imageView != null) {
				PlatformManager.getInstance().cancelImage(this.imageView);
				PlatformManager.getInstance().destroyView(this.imageView);
				this.imageView = null;
			}
			
		} catch (Exception e) {
		}
		
		PlatformManager.getInstance().destroyView(progressBar);
    }
}

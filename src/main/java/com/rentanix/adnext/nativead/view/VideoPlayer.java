/*
 * Plays one native video ad inline. A VideoView sits inside a container that stays hidden until
 * the first frame renders, with a poster, replay and landing buttons, a spinner, an equalizer mark
 * and a fullscreen button layered over it. The PlayState field is the shared state. play(),
 * pause(), stop(), the button clicks and the MediaPlayer callbacks change it, and updateViews()
 * shows or hides every overlay to match. setData must run before play(), since playback paths
 * dereference banner. The resume point is stored per ad xid in NativeAdManager, and a 500 ms timer
 * both tracks it and sends a progress report when playback reaches banner.reportTime.
 */
package com.rentanix.adnext.nativead.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.rentanix.adnext.AdlibVideoPlayer;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rentanix.adnext.nativead.AdlibInAppLandingListener;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.FileDownloader;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.HttpRequestTask.HttpMethod;
import com.rentanix.adnext.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class VideoPlayer extends RelativeLayout {
	
	/**
	 * Lifecycle states. READY holds only before the first load, LOADING covers preparing or
	 * seeking, STOP follows an error or stop(), and COMPLETE follows the end of the video.
	 */
	enum PlayState {
		READY, LOADING, PLAY, PAUSE, STOP, COMPLETE;
	}
	
	AdlibNativeBannerV banner;
	
	/**
	 * READY and STOP are the states in which playVideo() loads the file with setVideoPath; in any
	 * other state it resumes the already loaded video.
	 */
	PlayState state = PlayState.READY;

	public VideoView videoView;
	ImageView poster;
	RelativeLayout videoContainer;
	/**
	 * Resume point, loaded from NativeAdManager in play() and refreshed by each timer tick while
	 * playing.
	 */
	int position = 0;	//milisecond
	/**
	 * Stays -1 until onPrepared reads the real length; play() and pause() treat duration <= 0 as
	 * unknown, so an unprepared video is never judged complete.
	 */
	int duration = -1;	//milisecond
	
	LinearLayout buttonLayout = null;
	
	private ImageView replayButton = null;		//replay (or play) button
	private ImageView landingButton = null;		//hot button
	
	private ProgressBar loadingIndicator;	//로딩 표시
	private EqualizerView equalizer;		//재생 표시
	
	private RelativeLayout fullPlayButton;
	private ImageView fullPlayIcon;
	
	private Timer progressTimer;
	private TimerTask progressTask;
	
	/**
	 * When true, updateViews() leaves the fullscreen button and the equalizer untouched.
	 */
	private boolean interstitial = false;

	/**
	 * When set, landing clicks are handed to this listener instead of being opened through
	 * PlatformManager.
	 */
	AdlibInAppLandingListener listener;
	
	public void setInterstitial(boolean interstitial) {
		this.interstitial = interstitial;
	}

	/**
	 * constructor
	 * @param context
	 */
	public VideoPlayer(Context context, AdlibInAppLandingListener listener) {
		super(context);
		this.listener = listener;

		this.setBackgroundColor(Color.BLACK);
		
		//video view
		RelativeLayout.LayoutParams vLayout = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
												LayoutParams.WRAP_CONTENT);
		vLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		videoView = new VideoView(this.getContext());
		videoView.setLayoutParams(vLayout);
		
        try {
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                	LogUtil.getInstance().debug(this.getClass(), "MediaPlayer onPrepared");
                	if(!poster.isShown()) {
                		poster.setVisibility(View.VISIBLE);
                	}
                	// Audio starts muted: both channels are set to zero on every prepare.
                	mediaPlayer.setVolume(0, 0);
                	//after 'prepared'
                	mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer mp, int what, int extra) {
				            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				            	if(!videoContainer.isShown()) {
				            		videoContainer.setVisibility(View.VISIBLE);
				            	}
				            	if(poster.isShown()) {
				            		poster.setVisibility(View.INVISIBLE);
				            	}
				            }
							return false;
						}
                	});
                	duration = mediaPlayer.getDuration();
                	
                	
                	// Resumes only when the saved point lies before the end. For example, position
                	// 12000 with duration 30000 starts playback and seeks to 12 s, while position
                	// 30000 goes to COMPLETE and rewinds to 0 without playing.
                	if(position < duration) {
                    	mediaPlayer.start();
                		mediaPlayer.seekTo(position);
                		state = PlayState.PLAY;
                		updateViews();
                		//output impression
                		final String reportUrl = banner.impressionUrl;
                		if(reportUrl != null) {
                			if(!NativeAdManager.getInstance().isImpressionSent(reportUrl)) {
								Handler handler = new Handler() {
									public void handleMessage(Message msg) {
										if(msg.what == 2) {
											NativeAdManager.getInstance().setImpressionState(reportUrl, "ok");
										}
									}
								};
                				new HttpRequestTask(handler).execute(reportUrl, null, HttpMethod.GET);
                			}
                		}
                	} else {
                		state = PlayState.COMPLETE;
                		mediaPlayer.seekTo(0);
                		updateViews();
                		stopProgressTimer();
                	}
                	
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            	
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Setting STOP means the next playVideo() reloads the file with setVideoPath;
					// returning false keeps VideoView's own error handling.
					state = PlayState.STOP;
					updateViews();
					return false;
				}
			});
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {          
                @Override
                public void onCompletion(final MediaPlayer mediaPlayer) {
                    LogUtil.getInstance().debug(this.getClass(), "MediaPlayer onCompletion");
                    state = PlayState.COMPLETE;
                    // Resetting to 0 makes the next play() or replay start from the beginning.
                    position = 0;
                    updateViews();
                    
                    //output complete
                    if(state.equals(PlayState.COMPLETE)) {
                        // The timer is stopped first so no later tick reports. reportProgress
                        // still sends only if this second count exceeds the last one reported for
                        // the ad.
                        stopProgressTimer();
                    	// The end is reported as the whole duration, so the report says complete=Y.
                    	reportProgress((int)TimeUnit.MILLISECONDS.toSeconds(duration));
                    }
                }
            });

        } catch (final Exception e) {
        	LogUtil.getInstance().logException(this.getClass(), e);
        }
		
		//video container
		RelativeLayout.LayoutParams vcLayout = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
												LayoutParams.WRAP_CONTENT);
		vcLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoContainer = new RelativeLayout(this.getContext());
		videoContainer.setLayoutParams(vcLayout);
		videoContainer.setVisibility(View.INVISIBLE);
		videoContainer.addView(videoView);
		this.addView(videoContainer);
		
        // One-shot listener: after the first layout it pins videoView to the container's measured
        // pixel size, then removes itself so later layouts keep that size.
        ViewTreeObserver vto = videoView.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                public void onGlobalLayout() { 
                	int videoContainerWidth = videoContainer.getWidth();
                	int videoContainerHeight = videoContainer.getHeight();
                    RelativeLayout.LayoutParams vLayout = 
            				new RelativeLayout.LayoutParams(videoContainerWidth,
            												videoContainerHeight);
                    vLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    videoView.setLayoutParams(vLayout);
                    videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
                } 
            });        
        //poster
		poster = new ImageView(this.getContext());
		// This is the same LayoutParams object as the container's, so changing it affects both
		// views.
		poster.setLayoutParams(vcLayout);		//video container와 동일한 레이아웃
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.addView(poster);
		
		/**
		 * 비디오 재생, 완료 버튼 - 처음엔 보이지 않음(View.INVISIBLE)
		 */
		//button layout
		RelativeLayout.LayoutParams blLayout = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
												LayoutParams.WRAP_CONTENT);
		blLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		buttonLayout = new LinearLayout(this.getContext());
		buttonLayout.setLayoutParams(blLayout);
		buttonLayout.setVisibility(View.INVISIBLE);
		
		//play or replay button
		int buttonSize = (int)this.dpToPx(50);
		LinearLayout.LayoutParams rLayout = new LinearLayout.LayoutParams(buttonSize , buttonSize);
		rLayout.rightMargin = (int)this.dpToPx(40);
		replayButton = new ImageView(this.getContext());
		replayButton.setLayoutParams(rLayout);
		
		replayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// From COMPLETE the replay restarts at 0 and pings the replay URL; otherwise it
				// resumes from the saved point. After pause() and LOADING, playVideo() finds a
				// non-READY, non-STOP state and therefore starts and seeks rather than reloading.
				if(state.equals(PlayState.COMPLETE)) {
					//종료된 후 리플레이
					position = 0;
					if(banner != null) {
						final String rep = banner.videoReplayUrl;
						if(rep != null) {
							new HttpRequestTask().execute(rep, null, HttpMethod.GET);
						}
					}
				} else {	//pause 시 (플레이 상태로 변경)
					position = NativeAdManager.getInstance().getPosition(banner.xid);
				}
				pause();
				state = PlayState.LOADING;
				updateViews();
				playVideo();
			}
		});
		buttonLayout.addView(replayButton);
		
		//landing button
		LinearLayout.LayoutParams lbLayout = new LinearLayout.LayoutParams(buttonSize , buttonSize);
		landingButton = new ImageView(this.getContext());
		landingButton.setLayoutParams(lbLayout);
		landingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a listener, the built landing URL is passed on, falling back to the raw
				// clickUrl when the build returns null or empty; without one, PlatformManager
				// opens it. Any exception sends onLanding(null) to the listener, if there is one.
				try {
					if(listener != null) {
						String clickUrl = PlatformManager.getInstance().buildLandingUrl(getContext(), banner.clickUrl, banner.mediaKey, 1, 4, 2);
						if(clickUrl != null && !clickUrl.equals("")) {
							listener.onLanding(clickUrl);
						} else {
							listener.onLanding(banner.clickUrl);
						}
					} else {
						PlatformManager.getInstance().openLandingUrl(getContext(), banner.clickUrl, banner.mediaKey, 2, 4, 2);
					}
				}
				catch(Exception e) {
					if(listener != null) {
						listener.onLanding(null);
					}
				}
			}
		});
        PlatformManager.getInstance().displayImage("assets://adnext/native_btn_landing.png", landingButton);
		buttonLayout.addView(landingButton);
		this.addView(buttonLayout);
		
		/**
		 * 로딩 표시 - 초기엔 보이지 않음(View.INVISIBLE)
		 */
		RelativeLayout.LayoutParams lLayout = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
												LayoutParams.WRAP_CONTENT);
		lLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		loadingIndicator = new ProgressBar(this.getContext());
		loadingIndicator.setLayoutParams(lLayout);
		this.addView(loadingIndicator);
		
		/**
		 * 재생 표시
		 */
		int indicatorSize = (int)this.dpToPx(14);
		int indicatorMargin = (int)this.dpToPx(2);
		RelativeLayout.LayoutParams ePlayLayout =
				new RelativeLayout.LayoutParams(indicatorSize, indicatorSize - indicatorSize / 4);	//height : width - width/4
		ePlayLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ePlayLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ePlayLayout.rightMargin = indicatorMargin;
		ePlayLayout.bottomMargin = indicatorMargin;
		equalizer = new EqualizerView(this.getContext());
		equalizer.setLayoutParams(ePlayLayout);
		this.addView(equalizer);
		
		/**
		 * 전체화면 아이콘
		 */
		int fullPlayButtonSize = (int)this.dpToPx(40);
		int iconSize = (int)this.dpToPx(20);
		int iconMargin = (int)this.dpToPx(2);
		RelativeLayout.LayoutParams fullBtnLayout =
				new RelativeLayout.LayoutParams(fullPlayButtonSize, fullPlayButtonSize);
		fullBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		fullBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		fullPlayButton = new RelativeLayout(this.getContext());
		fullPlayButton.setLayoutParams(fullBtnLayout);
		fullPlayButton.setVisibility(View.INVISIBLE);
		fullPlayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands the ad over to the AdlibVideoPlayer activity. video_length is sent only
				// with the main videoUrl; when that is empty, fallbackVideoUrl is sent without a
				// length. The expand tracking ping fires only after the activity has started, and
				// failures are only logged.
				try {
					Intent intent = new Intent(getContext(), AdlibVideoPlayer.class); 
					Bundle bundle = new Bundle(); 
					bundle.putString("xid", banner.xid);
					String playUrl = banner.videoUrl;
					if(playUrl != null && !playUrl.equals("")) {
						bundle.putInt("video_length", banner.videoLength);
					} else {
						playUrl = banner.fallbackVideoUrl;
					}
					bundle.putString("play_url", playUrl);
					bundle.putString("clk_url", banner.clickUrl);
					bundle.putString("v_report_url", banner.videoReportUrl);
					bundle.putString("v_replay_url", banner.videoReplayUrl);
					bundle.putString("mediaKey", banner.mediaKey);
					bundle.putString("btnText", banner.buttonText);
					bundle.putInt("inventory", 4);
					intent.putExtras(bundle); 
					getContext().startActivity(intent);
					
	                if(banner.expandTrackingUrl != null) {
	                	new HttpRequestTask().execute(banner.expandTrackingUrl, null, HttpMethod.GET);
	                }
				}
				catch(Exception e) {
					LogUtil.getInstance().debug(VideoPlayer.this.getClass(), "Expand Video : Error - " + e);
				}
			}
		});
		this.fullPlayIcon = new ImageView(this.getContext());
		RelativeLayout.LayoutParams fullIconLayout =
				new RelativeLayout.LayoutParams(iconSize, iconSize);
		fullIconLayout.setMargins(iconMargin, iconMargin, 0, 0);
		fullIconLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		fullIconLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		fullPlayIcon.setLayoutParams(fullIconLayout);
		PlatformManager.getInstance().displayImage("assets://adnext/native_full_play.png", fullPlayIcon);
		fullPlayButton.addView(fullPlayIcon);
		this.addView(fullPlayButton);
		// Applies the READY state, so the spinner, the fullscreen button and the button row all
		// start hidden.
		updateViews();
	}
	
	/**
	 * Binds the ad. The listener is registered under the ad's xid, and the poster is loaded from
	 * the path of the cached video file; a failed or cancelled load sets the poster to GONE. The
	 * trailing pause() stops a view that was already playing, while in READY it does nothing.
	 */
	public void setData(AdlibNativeBannerV banner) {
		this.banner = banner;
		if(banner.xid != null && listener != null) {
			NativeAdManager.getInstance().registerLandingListener(banner.xid, listener);
		}
		String imageUrl = NativeAdManager.getInstance().getCachedFile(banner.videoUrl);
		imageUrl = "file://" + imageUrl;
		PlatformManager.getInstance().displayImage(imageUrl, poster, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if(poster != null) {
					poster.setVisibility(View.GONE);
				}
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if(poster != null) {
					poster.setVisibility(View.GONE);
				}
			}
		});
		pause();
	}
	
	//비디오 재생
	final void playVideo() {
		
		LogUtil.getInstance().debug(this.getClass(), "title : " + banner.title);
		
		if(videoView == null) {
			return;
		}
		
		if(isCached()) {
			String playUrl = NativeAdManager.getInstance().getCachedFile(banner.videoUrl);
			if(playUrl != null) {
				if(state.equals(PlayState.READY) || state.equals(PlayState.STOP)) {
					//최초 재생
					state = PlayState.LOADING;
					videoView.setVideoPath(playUrl);
				} else {
					state = PlayState.PLAY;
					videoView.start();
					videoView.seekTo(position);
				}
			} else {
				state = PlayState.STOP;
			}
			updateViews();
		} else {
			//try download, then play... loop
			FileDownloader download = new FileDownloader();
			download.downloadWithHandler(banner.videoUrl, new Handler() {
				public void handleMessage(android.os.Message msg) {
					switch(msg.what) {
					case 2 :
						playVideo();
						break;
					case -2 :
						state = PlayState.STOP;
						updateViews();
						break;
					}
				}
			});
		}
	
		// Reached on every path past the null check, including while a download is still running;
		// the tick does nothing unless state is PLAY.
		startProgressTimer();
	}
	
	/**
	 * 플레이
	 */
	public final void play() {
		// Calls made while LOADING or PLAY only make sure the timer runs.
		if(!state.equals(PlayState.LOADING) && !state.equals(PlayState.PLAY)) {
			//캐싱이 아닌데 wifi only인 경우 처리
			if(!isCached()) {
				// When the config is wifi-only, there is no wifi and the video is not cached, the
				// view stops at PAUSE without downloading anything.
				if(PlatformManager.getInstance().config.isWifiOnly()) {
					if(!PlatformManager.getInstance().isWifiConnected(getContext())) {
						state = PlayState.PAUSE;
						updateViews();
						return;
					}
				}
			}
			position = NativeAdManager.getInstance().getPosition(banner.xid);
			// Plays when the end is unknown or not yet reached, or after STOP. For example, with
			// duration 30000 and a saved point of 30000, it shows COMPLETE and the replay button
			// instead.
			if(state.equals(PlayState.STOP) || duration <= 0 || duration > position) {
				if(videoView != null) {
					// READY and STOP are kept so that playVideo() reloads the path; any other
					// state becomes LOADING and is resumed.
					if(!state.equals(PlayState.READY) && !state.equals(PlayState.STOP)) {
						state = PlayState.LOADING;
					}
					playVideo();
				}
			} else {
				state = PlayState.COMPLETE;
				updateViews();
			}
		} else {
			startProgressTimer();
		}
	}
	
	public final void pause() {
		// LOADING becomes PAUSE with no player call. PLAY, PAUSE and STOP stop the timer, but they
		// save, report and change state only while the video is actually playing; READY and
		// COMPLETE are left alone.
		switch(state) {
		case READY :
			break;
		case LOADING :
			state = PlayState.PAUSE;
			break;
		case PLAY :
		case PAUSE :
		case STOP :
			//Handler 멈춤
			stopProgressTimer();
			if(videoView == null) {
				return;
			}
			
            if(videoView.isPlaying()) {
            	int curPosition = videoView.getCurrentPosition();
            	// A current position of 12500 ms is saved as is and reported as 12 s; a position
            	// of 0 is neither saved nor reported.
            	if(curPosition > 0) {
            		NativeAdManager.getInstance().savePosition(banner.xid, curPosition);
            		
                	//----------output progress.-------------//
                	int currentTime = (int)TimeUnit.MILLISECONDS.toSeconds(curPosition);
					reportProgress(currentTime);
            	}
            	// The state becomes PAUSE while the end is unknown or ahead, and COMPLETE once the
            	// current position has reached the duration.
            	if(duration <= 0 || duration > curPosition) {
            		state = PlayState.PAUSE;
            	} else {
            		state = PlayState.COMPLETE;
            	}
            	
            	if(videoView.isPlaying()) {
            		videoView.pause();
            	}
                
                updateViews();
            }
			break;
		case COMPLETE :
			break;
		}
	}
	
	/**
	 * 중지
	 */
	public final void stop() {
		// Runs after pause(), then forces STOP without refreshing the overlays, so the next play()
		// reloads the file from its path.
		pause();
		if(videoContainer!= null) {
			videoContainer.setVisibility(View.INVISIBLE);
		}
		state = PlayState.STOP;
	}
	
	public final void release() {
		// The player is stopped and the container hidden, but state is kept as it was.
		stopProgressTimer();
		if(videoView != null) {
			videoView.stopPlayback();
		}
		if(videoContainer!= null) {
			videoContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 상태공개
	 */
	final void updateViews() {	
		// Does nothing until the constructor has created these overlays.
		if(loadingIndicator == null || equalizer == null || buttonLayout == null) {
			return;
		}
		loadingIndicator.setVisibility(state.equals(PlayState.LOADING)?View.VISIBLE:View.INVISIBLE);

		if(!interstitial) {
			// In non-interstitial mode, the fullscreen button and the equalizer animation follow
			// the PLAY state only.
			fullPlayButton.setVisibility(state.equals(PlayState.PLAY)?View.VISIBLE:View.INVISIBLE);
			
			if(state.equals(PlayState.PLAY)) {
				equalizer.startAnimation();
			} else if(equalizer.animating){
				equalizer.stopAnimation();
			}
		}
		
		
		
		// The button row appears only in COMPLETE, and only after the image load reports complete,
		// failed or cancelled. Each callback checks the state again, since it may have changed
		// while the image was loading.
		if(!state.equals(PlayState.COMPLETE)) {
			buttonLayout.setVisibility(View.INVISIBLE);
			return;
		}
		
		String buttonImageUri = state.equals(PlayState.COMPLETE) ? "assets://adnext/native_btn_replay.png" :
												 		 "assets://adnext/native_btn_play.png";
        
		PlatformManager.getInstance().displayImage(buttonImageUri, replayButton, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if(state.equals(PlayState.COMPLETE)) {
					buttonLayout.setVisibility(View.VISIBLE);
				}
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if(state.equals(PlayState.COMPLETE)) {
					buttonLayout.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if(state.equals(PlayState.COMPLETE)) {
					buttonLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * exposure completion
	 * @param currentTime
	 */
	private void reportProgress(int currentTime) {
		if(videoView != null) {
			//----------완료보고 처리------------
			final String completeUrl = banner.videoReportUrl;
			// The field duration is in milliseconds; this local copy holds the same length in
			// seconds.
			int duration = (int)TimeUnit.MILLISECONDS.toSeconds(this.duration);

			//이전에 보고된 타임과 비교 저장
			int prevTime = NativeAdManager.getInstance().getReportedProgress(banner.xid);
			
			if(prevTime < currentTime) {
				NativeAdManager.getInstance().setReportedProgress(banner.xid, currentTime);

				String reportUrl = null;
				//Report API url에 쿼리스트링이 없는 경우
				if(completeUrl.indexOf("?") < 0) {
					reportUrl = completeUrl + "?time=" + currentTime 
							 		 + "&duration=" + duration
							 		 + "&complete=" + (duration <= currentTime ? "Y" : "N");
				} else {
					//Report API url의 마지막에 쿼리스트링이 있는 경우
					reportUrl = completeUrl + "&time=" + currentTime 
							 		 + "&duration=" + duration
							 		 + "&complete=" + (duration <= currentTime ? "Y" : "N");
					
				}
				new HttpRequestTask().execute(reportUrl, null, HttpMethod.GET);
			}
		}		
	}
	
	/**
	 * start timer
	 */
	private void startProgressTimer() {
		// The null check on progressTask keeps at most one timer alive. Ticks run every 500 ms on
		// the Timer's thread and are posted to the main looper, where VideoView is read.
		if(progressTask == null) {
			progressTask = new TimerTask() {
				public void run() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if(state.equals(PlayState.PLAY) && videoView != null) {
								int currentPosition = videoView.getCurrentPosition();
								if(currentPosition > 0) {
									position = currentPosition;
									int currentTime = (int)TimeUnit.MILLISECONDS.toSeconds(videoView.getCurrentPosition());
									// With reportTime 5, the ticks at 5.0 s and 5.5 s both match,
									// but reportProgress sends only once; the first tick past 5 s
									// stops the timer. If playback starts past reportTime, the
									// first tick stops it.
									if(currentTime == banner.reportTime) {
										reportProgress(currentTime);
									} else if(banner.reportTime < currentTime) {
										//완료보고 끝났으므로 타이머 중지
										stopProgressTimer();
									}
								}
							}
						}
					});
				}
			};
	            
			progressTimer = new Timer();
			progressTimer.schedule(progressTask, 0, 500);	
		}
	}
	
	/**
	 * cancel timer
	 */
	final void stopProgressTimer() {
    	try {
			if(progressTimer != null) {
				progressTimer.cancel();
				progressTimer.purge();
				progressTimer = null;
			}
			
			if (progressTask != null) { 
				progressTask = null;
			}
    	} catch (final Exception e) {
    		LogUtil.getInstance().logException(this.getClass(), e);
    	}
	}
	
	/**
	 * Scales by densityDpi / 160; for example, 40 dp at 480 dpi becomes 120 px.
	 */
	private float dpToPx(float dip){
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int densityDpi = displayMetrics.densityDpi;
	    return dip * (densityDpi / 160f);
	}
	
	/**
	 * True only when banner and videoUrl are set and the cache lookup that also checks the
	 * expected videoLength returns a path.
	 */
	private boolean isCached() {
		if(banner != null && banner.videoUrl != null) {
			if(NativeAdManager.getInstance().getCachedFile(banner.videoUrl, banner.videoLength) != null) {
				return true;
			}
		}
		return false;
	}
	
	// 가로, 세로 전환시 borderwidth, height 갱신. 500 정도 딜레이 필요.
	@Override
	protected void onConfigurationChanged(Configuration newConfig){
		
		Runnable run = new Runnable()
		{
			@Override
			public void run() {
				// Fits a box with a width-to-height ratio of 1.78 inside the view. For 1920 by
				// 1080, the height is 1920 / 1.78 = 1078, which fits. For 1000 by 500, 561 is too
				// tall, so the height becomes 500 and the width 890.
				if(videoView == null) return;
				//fill parent 비율 정리
				int layoutWidth = getWidth();
				int layoutHeight = getHeight();
				if(layoutWidth <= 0 || layoutHeight <= 0) {
					return;
				}
				
				int videoWidth = layoutWidth;
                int videoHeight = (int)(videoWidth / 1.78f);

                if(videoHeight > layoutHeight) {
                	videoHeight = layoutHeight;
                	videoWidth = (int)(videoHeight * 1.78f);
                }
                if(videoWidth <= 0 || videoHeight <= 0) {
                	return;
                }

                ViewGroup.LayoutParams videoViewParams = videoView.getLayoutParams();
                videoViewParams.width = videoWidth;
                videoViewParams.height = videoHeight;
                videoView.setLayoutParams(videoViewParams);
			}
		};
		
		this.postDelayed(run, 500);
		
		// The runnable was only posted, so it runs after this call returns.
		super.onConfigurationChanged(newConfig);
	}

}

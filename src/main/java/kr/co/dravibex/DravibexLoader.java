/*
 * Loads and plays ads through the Dravibex base class. loadAd makes this object the base's
 * dravibexListener, so every callback passes through here before being forwarded to adListener.
 * When periodic reload is enabled for VIRTUAL ads, a received ad or a transient failure arms a
 * one-shot Timer. Its task posts to timeoutHandler, which requests the VIRTUAL ad again for
 * currentId. pauseAd and resumeAd must be called in pairs, because resumeNeeded set by pauseAd is
 * what lets resumeAd reload BANNER and FLOATING ads.
 */
package kr.co.dravibex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.rentanix.adnext.AdError;
import com.rentanix.adnext.platform.PlatformManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps Dravibex, forwards its callbacks to adListener, and for VIRTUAL ads can schedule a periodic
 * reload.
 */
public class DravibexLoader extends Dravibex implements DravibexAdListener {
	private boolean resumeNeeded = false;
	protected boolean vrTestMode = false;
	private DravibexAdListener adListener;
	protected boolean virtualFallback = false;
	
	protected Timer timer;
	protected TimerTask timerTask;
	/**
	 * A Handler built without a Looper binds to the creating thread's Looper. The reload therefore
	 * runs on that thread rather than on the Timer's thread.
	 */
	private Handler timeoutHandler = new Handler() {
		public final void handleMessage(Message msg) {
			// VIRTUAL 광고를 다시 요청한다
			if(currentId == null || context == null) return;
			
			// The type is forced to VIRTUAL, because only VIRTUAL ads schedule this message.
			dravibexType = DravibexConstans.DravibexType.VIRTUAL;
			loadAd(currentId, dravibexType);
		}
		
	};
	
	public DravibexLoader(Context context, DravibexAdListener adListener) {
		super(context);
		initFlags();
		this.adListener = adListener;
	}
	
	public DravibexLoader(Context context, DravibexAdListener adListener, FrameLayout rootView) {
		super(context, rootView);
		
		initFlags();
		this.adListener = adListener;
	}
	
	/**
	 * This runs after the super constructor, so these values replace whatever the base class set.
	 */
	private void initFlags() {
		flickerViewEnabled = false;
		autoManaged = false;
	}
	
	@Override
	public void setAdListener(DravibexAdListener listener) {
		this.adListener = listener;
	}
	
	public boolean isVRTestMode() {
		return this.vrTestMode;
	}
	
	public void setVRTestMode(boolean b) {
		this.vrTestMode = b;
	}
	
	public void setAutoPlay(boolean mode) {
		this.autoPlay = mode;
	}
	
	public void addFlickerView(Context context) {
		this.flickerViewEnabled = true;
	}
	
	public void waitingForDownload(boolean on) {
		this.waitForDownload = on;
	}
	
	/**
	 * 음소거/음소거해제 한다
	 * 
	 * @param mute	on/off
	 */
	@Override
	public void mediaMute(boolean mute) {
		super.mediaMute(mute);
	}
	
	/* 광고 요청 */
	/**
	 * FLOATING 광고를 요청한다.
	 * 
	 * @param dravibexId	dravibexId
	 * @param align		LEFT/RIGHT
	 */
	public void loadFloatingAd(String dravibexId, DravibexConstans.FloatingAlign align) {
		if(align != null)
			this.align = align.name();
		else
			this.align = DravibexConstans.FloatingAlign.LEFT.name();
		// Each call resets position and scale to these defaults, overwriting values from an
		// earlier five-argument call.
		this.floatingPosX = 0.3f;
		this.floatingPosY = 0.3f;
		this.floatingScale = 1.5f;
		loadAd(dravibexId, DravibexConstans.DravibexType.FLOATING);
	}
	
	/**
	 * FLOATING 광고를 요청한다.
	 * 
	 * @param dravibexId	dravibexId
	 * @param align		LEFT/RIGHT
	 * @param scale		0.7 ~ 3.0
	 * @param posX		0.0 ~ 1.0
	 * @param posY		0.0 ~ 1.0
	 */
	public void loadFloatingAd(String dravibexId, DravibexConstans.FloatingAlign align, float scale, float posX, float posY) {
		if(align != null)
			this.align = align.name();
		else
			this.align = DravibexConstans.FloatingAlign.LEFT.name();
		// Out-of-range values are ignored and the field keeps its previous value. For example,
		// scale 5.0 after the simple overload leaves the scale at 1.5.
		if(posX>=0.0f && posX<=1.0f) this.floatingPosX = posX;
		if(posY>=0.0f && posY<=1.0f) this.floatingPosY = posY;
		if(scale>=0.7f && scale<=3.0f) this.floatingScale = scale;
		
		loadAd(dravibexId, DravibexConstans.DravibexType.FLOATING);
	}
	
	/**
	 * BANNER 광고를 요청한다.
	 * 
	 * @param dravibexId	dravibexId
	 */
	public void loadBannerAd(String dravibexId) {
		this.align = "BOTTOM";
		loadAd(dravibexId, DravibexConstans.DravibexType.BANNER);
	}
	
	/**
	 * VIRTUALCONTENTS 광고를 요청한다.
	 * 
	 * @param dravibexId		dravibexId
	 * @param position	Virtual 정보
	 */
	public void loadVirtualAd(String dravibexId, DravibexConstans.VRAlign position) {
		if(position != null) this.align = position.getValue();
		else this.align = DravibexConstans.VRAlign.DEFAULT.getValue();
		loadAd(dravibexId, DravibexConstans.DravibexType.VIRTUAL);
	}
	
	/**
	 * VIRTUALCONTENTS 광고를 요청한다.
	 * 
	 * @param dravibexId		dravibexId
	 * @param position	Virtual 정보
	 * @param periodicReload	주기적 재요청 사용 유무
	 */
	public void loadVirtualAd(String dravibexId, DravibexConstans.VRAlign position, boolean periodicReload) {
		// The flag stays set for later two-argument loadVirtualAd calls, since that overload never
		// resets it.
		this.virtualFallback = periodicReload;
		this.loadVirtualAd(dravibexId, position);
	}
	
	@Override
	public void loadAd(String dravibexId, DravibexConstans.DravibexType type) {
		// Setting this before each request ensures reload scheduling and clearing happen here
		// before the outer listener hears anything.
		dravibexListener = this;
		super.loadAd(dravibexId, type);
	}
	
	/**
	 * 광고 진행을 resume 한다.
	 */
	public void resumeAd() {
		super.onResume();
		if(resumeNeeded) {
			// Only BANNER or FLOATING ads with a non-empty id are requested again. resumeNeeded is
			// cleared either way, so a second resumeAd does nothing.
			if (this.currentId != null && !this.currentId.equals("") && dravibexType != null && (dravibexType==DravibexConstans.DravibexType.BANNER || dravibexType==DravibexConstans.DravibexType.FLOATING))
				this.loadAd(this.currentId, this.dravibexType);
			resumeNeeded = false;
		}
	}
	
	/**
	 * 광고 진행을 일시 정지한다.
	 */
	public void pauseAd() {
		super.onPause();
		resumeNeeded = true;
		
		// A stopped ad, or any type other than BANNER or FLOATING, is destroyed, which also
		// cancels a pending reload. BANNER and FLOATING ads are only halted, so resumeAd can
		// reload them.
		if(stopped || !(dravibexType==DravibexConstans.DravibexType.BANNER || dravibexType==DravibexConstans.DravibexType.FLOATING))
			destroyAd();
		else
			this.setRunning(false);
	}
	
	/**
	 * 광고 진행을 중단한다.
	 */
	public void destroyAd() {
		super.release();
		this.cancelTimeout();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * 광고를 렌더링한다.
	 * 
	 * @param rootView	renderingView
	 */
	public void play(FrameLayout rootView) {
		// Playing before the ad is ready reports DRAVIBEX_NOT_READY_FOR_PLAY and leaves rootView
		// unchanged.
		if(! readyToPlay) {
			if(adListener!=null) adListener.onFailedToReceiveAd(AdError.DRAVIBEX_NOT_READY_FOR_PLAY);
			return;
		}	
		this.rootView = rootView;
		super.startPlay();
	}

	
	@Override
	public void onReceiveAd() {
		// Success also arms the timer, so a VIRTUAL ad is refreshed every configured interval.
		if(virtualFallback && dravibexType==DravibexConstans.DravibexType.VIRTUAL)
			scheduleTimeout(PlatformManager.getInstance().config.getVirtualReloadMinutes());
		if (adListener != null) adListener.onReceiveAd();
	}
	
	@Override
	public void onFailedToReceiveAd(AdError reason) {
		if(virtualFallback && dravibexType==DravibexConstans.DravibexType.VIRTUAL) {
			// With periodic reload, a missing pak, no ad or a network error schedules a retry, and
			// any other error clears the ad. Without it, the ad is cleared unless waitForDownload
			// is set.
			if(reason.equals(AdError.DRAVIBEX_NO_PAK) ||
					(reason.equals(AdError.NO_AD) || reason.equals(AdError.NETWORK_ERROR)))
				scheduleTimeout(PlatformManager.getInstance().config.getVirtualReloadMinutes());
			else
				super.clearAd();
		} else if (!waitForDownload) {
			super.clearAd();
		}
		// The outer listener is told of every failure, including those that will be retried.
		if (adListener != null) adListener.onFailedToReceiveAd(reason);
	}
	
	@Override
	public void onReceivedInteraction(String location) {
		if (adListener != null) adListener.onReceivedInteraction(location);
	}
	
	@Override
	public void onChangeStatus(DravibexConstans.AdStatus status) {
		if (adListener != null) adListener.onChangeStatus(status);
	}
	
	@Override
	public void onReceiveEvent(DravibexConstans.AdEvent event) {
		if (adListener != null) adListener.onReceiveEvent(event);
	}
	
	private void scheduleTimeout(int minutes) {
		// Cancelling first keeps at most one reload pending. Because cancelTimeout nulls
		// timerTask, a fresh task is always built here, which is needed since a TimerTask cannot
		// be scheduled twice.
		this.cancelTimeout();
		
		if (timerTask == null) {
			timerTask = new TimerTask() {
				@Override
				public final void run() {
					timeoutHandler.sendEmptyMessage(0);
				}
			};
		}
		
		timer = new Timer();
		int waitMillis;
		// A non-positive interval becomes 5 minutes, so 5 gives 300000 ms. Test mode waits 20000
		// ms whatever the interval.
		if(minutes <= 0) minutes = 5;
		waitMillis = vrTestMode ? 20000 : (minutes)*60*1000;
		timer.schedule(timerTask, waitMillis);
	}
	
	private void cancelTimeout() {
		try {
			if (timer != null) {
				// cancel drops the scheduled task and ends the timer's thread. Any exception is
				// only logged.
				timer.cancel();
				timer.purge();
				timer = null;
			}
			if (timerTask != null) {
				timerTask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

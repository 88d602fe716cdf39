/*
 * Drives one 3D ad from request to playback. loadAd checks the engine through DravibexService,
 * requests the ad with DravibexAdLoader and keeps its pak path; startPlay then builds a
 * DravibexViewLoader in rootView to play it. readyToPlay turns true only once a pak path has
 * arrived, and a new loadAd or clearAd clears it. Engine contents events are posted to the main
 * thread and mapped onto DravibexAdListener calls, and every failure goes through onFailed.
 */
package kr.co.dravibex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.rentanix.adnext.AdError;
import com.rentanix.adnext.dravibex.AdListener;
import com.rentanix.adnext.dravibex.DravibexAdLoader;
import com.rentanix.adnext.platform.PlatformManager;

import org.json.JSONObject;

/**
 * Loads a Dravibex ad by id and type and plays it in a DravibexViewLoader inside rootView. Every
 * callback goes to dravibexListener on the main thread.
 */
public class Dravibex {
	Context context;
	FrameLayout rootView;
	String currentId;
	DravibexConstans.DravibexType dravibexType;
	DravibexAdListener dravibexListener;
	boolean flickerViewEnabled = true;
	boolean autoManaged = true;
	boolean autoPlay = false;
	boolean waitForDownload = false;
	String align;
	/**
	 * Size and position are handed to the view loader in startPlay for every type, not only
	 * FLOATING.
	 */
	float floatingPosX = 0.3f, floatingPosY = 0.3f, floatingScale = 1.5f;
	/**
	 * Set by release and cleared by startPlay.
	 */
	boolean stopped = false;
	boolean readyToPlay = false;

	/**
	 * Kept here so that a view loader built later by startPlay starts with the same mute state.
	 */
	private boolean mediaMuted = false;
	private String pakPath;
	private DravibexViewLoader viewLoader;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public Dravibex(Context context) {
		this.context = context;
	}

	public Dravibex(Context context, FrameLayout rootView) {
		this.context = context;
		this.rootView = rootView;
	}

	public void setAdListener(DravibexAdListener listener) {
		this.dravibexListener = listener;
	}

	public void mediaMute(boolean mute) {
		mediaMuted = mute;
		if (viewLoader != null) {
			viewLoader.setMediaMute(mute);
			// The running contents are told too, as "sound" with "off" or "on".
			viewLoader.notifyContents("sound", mute ? "off" : "on");
		}
	}

	/**
	 * The engine must be in place (its download is started otherwise); the ad is then requested
	 * from xgapping's request_url with the id and the type name.
	 */
	public void loadAd(String dravibexId, DravibexConstans.DravibexType type) {
		currentId = dravibexId;
		dravibexType = type;
		readyToPlay = false;

		// When the engine is not in place, load starts its download and this ad fails with
		// DRAVIBEX_NO_ENGINE; a later loadAd passes once the engine file reaches the configured
		// length.
		if (!DravibexService.getInstance().load(context)) {
			onFailed(AdError.DRAVIBEX_NO_ENGINE);
			return;
		}

		Uri.Builder b = PlatformManager.getInstance().buildBaseQuery(context);
		b.appendQueryParameter("id", dravibexId);
		b.appendQueryParameter("type", type.getValue());

		DravibexAdLoader loader = new DravibexAdLoader(context);
		loader.adListener = new AdListener() {
			@Override
			public void onError(int errcode) {
				// Only a network error keeps its own code; every other code is reported as NO_AD.
				onFailed(errcode == AdError.NETWORK_ERROR.getErrorCode() ? AdError.NETWORK_ERROR : AdError.NO_AD);
			}

			@Override
			public void onAdsLoaded(JSONObject json) {
				pakPath = json.optString("pak_path");
				// A response without a pak path fails with DRAVIBEX_NO_PAK and leaves readyToPlay
				// false.
				if (pakPath.equals("")) {
					onFailed(AdError.DRAVIBEX_NO_PAK);
					return;
				}
				readyToPlay = true;
				if (dravibexListener != null) dravibexListener.onReceiveAd();
				// With autoPlay the ad plays right after onReceiveAd; otherwise startPlay has to
				// be called separately.
				if (autoPlay) startPlay();
			}
		};
		loader.request(b);
	}

	public void onResume() {
		if (viewLoader != null) viewLoader.onResume();
	}

	public void onPause() {
		if (viewLoader != null) viewLoader.onPause();
	}

	void setRunning(boolean running) {
		if (running) onResume();
		else onPause();
	}

	/**
	 * Ends the ad for good by marking it stopped and tearing down its view; both close events come
	 * here.
	 */
	void release() {
		stopped = true;
		clearAd();
	}

	/**
	 * Replaces any playing ad with a new engine view filling rootView.
	 */
	void startPlay() {
		if (rootView == null) {
			onFailed(AdError.DRAVIBEX_NO_PARENT_VIEW);
			return;
		}
		// Any earlier view is destroyed first, so this object keeps at most one engine view in
		// rootView.
		destroyView();
		stopped = false;
		viewLoader = new DravibexViewLoader(context);
		viewLoader.setContentsType(dravibexType, currentId, floatingScale, floatingPosX, floatingPosY);
		viewLoader.setMediaMute(mediaMuted);
		viewLoader.setDravibexListener(new DravibexViewListener() {
			@Override
			public void onTrigger(final DravibexConstans.ContentsEvent event) {
				// the watchdog reports from a timer thread, and CONTENTS_ACTION's value is shared
				final String value = event.getValue();
				// Posting keeps every listener call on the main thread, whichever thread the event
				// came from.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						onContentsEvent(event, value);
					}
				});
			}
		});
		rootView.addView(viewLoader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		viewLoader.loadEngine(currentId, null);
		// loadEngine has reported a device without OpenGL ES 2.0; loadAd checked the engine file
		if (!viewLoader.isReady()) return;
		// Contents are initialised and then shown from the pak path stored by a successful loadAd.
		viewLoader.initContents();
		viewLoader.showContents(pakPath, "");
	}

	void clearAd() {
		readyToPlay = false;
		destroyView();
	}

	private void destroyView() {
		// The view is destroyed, its views released and then detached; clearing viewLoader makes
		// repeated calls do nothing.
		if (viewLoader != null) {
			viewLoader.onDestroy();
			viewLoader.releaseViews();
			if (rootView != null) rootView.removeView(viewLoader);
			viewLoader = null;
		}
	}

	private void onContentsEvent(DravibexConstans.ContentsEvent event, String value) {
		// With no listener every event is dropped, close included, so release is skipped as well.
		if (dravibexListener == null) return;
		switch (event) {
			case LOADING_COMPLETE:
				dravibexListener.onChangeStatus(DravibexConstans.AdStatus.PLAYING);
				break;
			case PLAY_COMPLETE:
				dravibexListener.onReceiveEvent(DravibexConstans.AdEvent.PLAY_COMPLETE);
				break;
			case CONTENTS_EXPAND_START:
				dravibexListener.onReceiveEvent(DravibexConstans.AdEvent.EXPAND_START);
				break;
			case CONTENTS_EXPAND_COMPLETE:
				dravibexListener.onReceiveEvent(DravibexConstans.AdEvent.EXPAND_COMPLETE);
				break;
			case CONTENTS_ACTION:
				dravibexListener.onReceivedInteraction(value);
				break;
			case CLOSE_BUTTON:
			case CONTENTS_CLOSE:
				// Both close events release the ad before CLOSED is reported, so the listener sees
				// the view already gone.
				release();
				dravibexListener.onChangeStatus(DravibexConstans.AdStatus.CLOSED);
				break;
			case FORCE_CLOSE_NO_ENGINE:
				onFailed(AdError.DRAVIBEX_NO_ENGINE);
				break;
			case ERROR_UNSUPPORTED_OPENGL:
				onFailed(AdError.DRAVIBEX_UNSUPPORTED_3D);
				break;
			case FORCE_CLOSE_CONTENTS_ERROR:
				onFailed(AdError.DRAVIBEX_NO_PAK);
				break;
			case ERROR_DLL_1:
				onFailed(AdError.GPPING_ERROR_ENGINE_LOAD_1);
				break;
			case ERROR_DLL_2:
				onFailed(AdError.GPPING_ERROR_ENGINE_LOAD_2);
				break;
			case ERROR_DLL_3:
				onFailed(AdError.GPPING_ERROR_ENGINE_LOAD_3);
				break;
			case ERROR_DLL_4:
				onFailed(AdError.GPPING_ERROR_ENGINE_LOAD_4);
				break;
			// An engine error that closes the contents is reported the same way as engine load
			// error 9.
			case FORCE_CLOSE_ENGINE_ERROR:
			case ERROR_DLL_9:
				onFailed(AdError.GPPING_ERROR_ENGINE_LOAD_9);
				break;
			// Loading and play requests, replay, gyro, mic and VR events are not forwarded.
			default:
				break;
		}
	}

	/**
	 * Reporting a failure leaves any view in place; only release or clearAd removes it.
	 */
	private void onFailed(AdError reason) {
		if (dravibexListener != null) dravibexListener.onFailedToReceiveAd(reason);
	}
}

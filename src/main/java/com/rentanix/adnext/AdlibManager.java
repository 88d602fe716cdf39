/*
 * Runs one ad placement on Android. Lifecycle hooks start and stop the banner refresh and
 * interstitial timers. onAdEvent stores the server schedule in preferences ("sch", "isch"), and
 * loadAds, loadSizedAds and the interstitial and dynamic-ad chains parse it later. Interstitials
 * take two paths: showNextInterstitial walks the "isch" platform keys and moves to the next key
 * whenever a request reports -1, while a preload path fetches a config JSON that showInterstitial
 * launches in AdlibDialogActivity if it is under ten minutes old. Dynamic banner and interstitial
 * views walk only "7"/"711" keys the same way, and repeating Timers drive banner refresh and
 * interstitial preloading. Shared state such as context, config, adIndex, dynamicIndex and
 * secondaryHandler lives in fields, and the lifecycle hooks and schedule parsing synchronize on
 * this.
 */
package com.rentanix.adnext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adnext.dlg.AdlibDialogAd;
import com.rentanix.adnext.dlg.AdlibDialogAdListener;
import com.rentanix.adnext.dlg.DialogItem;
import com.rentanix.adnext.dlg.DialogManager;
import com.rentanix.adnext.dravibex.DravibexManager;
import com.rentanix.adnext.nativead.AdlibInAppLandingListener;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.dynamic.DynamicAdTask;
import com.rentanix.adnext.platform.interstitial.InterstitialRequest;
import com.rentanix.adnext.platform.interstitial.InterstitialDialogRequest;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialNative;
import com.rentanix.adnext.platform.interstitial.match.AdlibIntersMatchParentDravibex;
import com.rentanix.adnext.platform.interstitial.match.AdlibIntersMatchParentNativeVideo;
import com.rentanix.adnext.platform.interstitial.match.AdlibIntersMatchParentSmart;
import com.rentanix.adnext.platform.nativeads.AdlibNativeAdListener;
import com.rentanix.adnext.platform.nativeads.AdlibNativeImageAdListener;
import com.rentanix.adnext.platform.nativeads.AdlibNativeLoader;
import com.rentanix.adnext.platform.nativeads.NativeImageAdCallback;
import com.rentanix.adnext.util.LogUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdlibManager extends AdlibManagerCore {

	/**
	 * scheduleReady starts false, so requestDynamicAdWithListener answers "Error Schdule" until
	 * onAdEvent has run at least once.
	 */
	public AdlibManager() {
		scheduleReady = false;
	}

	/**
	 * Presets the key without calling startAds, unlike setAdlibKey, which starts ads when the key
	 * changes.
	 */
	public AdlibManager(String adlibKey) {
		scheduleReady = false;
		this.adlibKey = adlibKey;
	}

	@Override
	public void setAdlibKey(String adlibKey) {
		// A null key is ignored, leaving the current key and any running ads as they are.
		if (adlibKey == null) {
			return;
		}
		// Only a first or changed key restarts ads, so setting the same key twice does not show
		// the start dialog or start interstitial again.
		if (this.adlibKey == null || !this.adlibKey.equals(adlibKey)) {
			this.adlibKey = adlibKey;
			startAds(context);
		}
	}

	@Override
	protected final void startAds(Context context) {
		
		// The start dialog is requested before the cached config for this key is loaded, and the
		// start interstitial after it.
		PlatformManager.getInstance().showStartDialog(this, context);
		PlatformManager.getInstance().loadCachedConfig(context, adlibKey, this);
		PlatformManager.getInstance().showStartInterstitial(this, context);
		// getShowDelay is in seconds and is scaled to milliseconds; with a delay of 30, the
		// preload timer starts here only if an interstitial was shown less than 30000 ms ago.
		if (wasRecentlyShown((long)(PlatformManager.getInstance().config.getShowDelay()*1000))) {
			startInterstitialTimer();
		}
    	
    }
	@Override
	public void onPause(Context context) {
		// Holds the same lock as onResume, onDestroy, loadAds and loadSizedAds, so pause work
		// never interleaves with them.
		synchronized (this) {
			try {
				
				this.loaded = true;
				this.paused = true;
				pauseSubViews();
    			
    			// The exit dialog and exit interstitial are attempted only when the Activity is
    			// finishing, not on an ordinary pause.
    			if (context instanceof Activity && ((Activity)context).isFinishing()) {
    				PlatformManager dialogPlatform = PlatformManager.getInstance();
    				// Each exit step has its own catch, so an exception from the dialog step does
    				// not stop the interstitial step below.
    				try {
    					if (dialogPlatform.isCurrentCore(this) && ((Activity)context).isFinishing()) {
    						boolean shown = showDialogIfReady(context, "@exit");
    						LogUtil.getInstance().debug(dialogPlatform.getClass(), "showEndDialog : " + shown);
    					}
    				} catch (Exception e) {}
    				
    				PlatformManager intersPlatform = PlatformManager.getInstance();
    				try {
    					if (intersPlatform.isCurrentCore(this) && ((Activity)context).isFinishing()) {
    						boolean shown = false;
    						// The "@exit" interstitial is tried only when DialogManager allows the
    						// "@exit" position; otherwise shown stays false.
    						if (DialogManager.getInstance().canShow("@exit")) {
    							shown = showInterstitial("@exit");
    							LogUtil.getInstance().debug(intersPlatform.getClass(), "showEndInterstitialAd : " + shown);
    						}
    						// The dravibex exit ad runs when no "@exit" interstitial was configured
    						// and also when showing one returned false.
    						if (!shown) {
    							// fall back to the dravibex exit ad
    							PlatformManager.reset();
    							DravibexManager.getInstance().showExitAd(context);
    						}
    					}
    				} catch (Exception e) {}
    			}
    			// Banner refresh is cancelled on every pause, finishing or not; onResume brings it
    			// back through refreshAds and startBannerTimer, while the interstitial timer keeps
    			// running and its task returns early while paused is set.
    			cancelRefresh();
    			cancelBannerTimer();
	    	} catch (Exception e) {
	    		// Any failure in the pause steps is logged only when debug logging is on, and the
	    		// method returns normally.
	    		LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
			}
		}
	}
	@Override
	public void onResume(Context context) {
		synchronized (this) {
			try {
				// The ad surface is attached before any state changes, so the refresh started
				// below has a root to draw into.
				addSurfaceToRoot();
				
				this.loaded = false;
				
				// The banner timer restarts only after a real pause; on a first resume it stays
				// off until refreshDynamicBannerView sets a size, because startBannerTimer returns
				// early while the size is zero.
				if (this.paused) {
					startBannerTimer();
				}
				
				this.paused = false;
				
				resumeSubViews();
				
				
				// The context is replaced before refreshAds, so the watchdog and later requests
				// use the resumed Activity.
				this.context = context;
				refreshAds();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				try {
					cancelInterstitialTimer();
					destroyAdsContainer();
				} catch (Exception ex) {
					LogUtil.getInstance().logExceptionIfDebug(getClass(), ex);
				}
			} catch (Exception e) {
				LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
			}
		}
	}
	
	
	@Override
	public void onResume(Context context, Handler handler) {
		synchronized (this) {
			try {
				addSurfaceToRoot();
				
				this.loaded = false;
				this.errorHandler = handler;
				
				resumeSubViews();
				
				this.context = context;
				refreshAds();
				cancelBannerTimer();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				try {
					cancelInterstitialTimer();
					cancelBannerTimer();
					destroyAdsContainer();
				} catch (Exception ex) {
					LogUtil.getInstance().logExceptionIfDebug(getClass(), ex);
				}
			} catch (Exception e) {
				LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
			}
		}
	}
	
	@Override
	public void onDestroy(Context context) {
		synchronized (this) {
			try {
				// Both timers are cancelled and banner size and refresh seconds are zeroed, so
				// startBannerTimer does nothing until refreshDynamicBannerView sets them again.
				cancelInterstitialTimer();
				destroyAdsContainer();
				this.context = null;
				cancelBannerTimer();
				bannerWidth = 0;
				bannerHeight = 0;
				dynamicRefreshSeconds = 0;
				eventHandler = null;
				
				// This manager is released from PlatformManager so it no longer counts as the
				// current core for exit dialogs and interstitials.
				PlatformManager.getInstance().releaseCore(this);
				
				// The native loader's pending items, listeners, callback and loading flag are
				// cleared before the reference is dropped; a later loadNativeAd then builds a new
				// loader.
				if (nativeAds != null) {
					AdlibNativeLoader loader = nativeAds;
					if (loader.pendingItems != null) {
						loader.pendingItems.clear();
						loader.pendingItems = null;
					}
					loader.requestCallback = null;
					loader.adListener = null;
					loader.imageAdListener = null;
					loader.loading = false;
					nativeAds = null;
				}
			} catch (Exception e) {
				LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
			}
		}
	}
	
	/**
	 * locked is set by loadInterstitialSchedule when no "isch" schedule was stored; after
	 * onAdEvent stores one, this replays the interstitial chain with the autoRefresh and loading
	 * values of the call that found the schedule missing.
	 */
	private void applyPendingSchedule() {
		if (locked) {
			locked = false;
			
			loadInterstitialSchedule();
			showNextInterstitial(autoRefresh, loading);
		}
	}
	
	private void loadInterstitialSchedule() {
		// "isch" holds a JSON array of platform keys in request order; for example ["3","7","711"]
		// gives platformKeys 3, 7, 711.
		String intersSchedule = PlatformManager.getInstance().getStringPref(context, "isch", adlibKey);
		
		if (intersSchedule != null && !intersSchedule.equals("") ) {
			// The old keys are cleared only when a non-empty schedule exists; on malformed JSON
			// the list keeps whatever elements were added before the failing one.
			platformKeys.clear();
			
			try {
				JSONArray setting = new JSONArray(intersSchedule);
        		for(int i=0; i<setting.length(); i++) {
        			platformKeys.add(setting.getString(i));
        		}
			} catch (JSONException e) {
				;
			}
		} else {
			// With no schedule the list is left untouched and locked marks a pending request for
			// applyPendingSchedule.
			locked = true;
		}
	}
	
	@Override
    protected final void refreshAds() {
		
		// A watchdog thread is started only when a container exists and none is already running,
		// so repeated resumes do not stack threads.
		if (adsContainer != null && watchdog == null)
		{
			try{
    			// For platforms "-100", "7" and "711" the pending nextRequestTime is kept; any
    			// other platform, or a null currentPlatform whose exception is caught, resets it
    			// to 0.
    			if (currentPlatform.equals("-100") || currentPlatform.equals("7") || currentPlatform.equals("711")) {
				} else {
					nextRequestTime = 0;
				}
    		} catch (Exception e) {
    			nextRequestTime = 0;
    		}
			watchdog = new WatchdogThread();
			watchdog.start();
		}
    }
	
	/**
	 * Parses once per schedule. pagesLoaded blocks a re-parse until onAdEvent clears it. Any
	 * parse failure returns without setting the flag, so the next call tries again.
	 */
	@Override
	protected final void loadAds() {
		synchronized (this) {
			if (pagesLoaded) {
				return;
			}
			
			String settings = PlatformManager.getInstance().getStringPref(context, "sch", adlibKey);
						
			if (settings == null) {
				return;
			}
			
			JSONObject dict = null;
			try {
				// Unparsable stored settings return without setting pagesLoaded, so the next call
				// parses again.
				dict = new JSONObject(settings);
			} catch (JSONException e1) {
				return;
			}
			
			
			try {
	    		JSONArray setting = dict.getJSONArray("setting");
	    		if(setting != null) {
	    			pageIndex = 0;
	    			nextRequestTime = 0;
	    			failStreak = 0;
	    			
	    			pages.clear();
	    			
	    			// With "optimization" equal to "Y", a page for platform "7" lasting 20 seconds
	    			// is put first; a missing "optimization" key throws and returns without
	    			// setting pagesLoaded.
	    			if (dict.getString("optimization").equals("Y")) {
	    				Page ownPage = new Page();
	    				ownPage.platformKey = "7";
	    				ownPage.delaySeconds = 20;
	    				pages.add(ownPage);
	    			}
	    			
	                for(int i=0; i<setting.length(); i++) {
	                	JSONObject page_value = setting.getJSONObject(i);
	                	
	    				Page page = new Page();
	    				
	    				page.platformKey = page_value.get("aid").toString();
	    				// "sec" is parsed as a double and truncated, so "12.9" becomes a 12-second
	    				// page.
	    				page.delaySeconds = (int)Double.parseDouble(page_value.get("sec").toString());
	    				
	    				pages.add(page);
	                }
	    		}
			} catch (Exception e) {
				return;
			}
			
			if (adsContainer != null) {
				// The container is told the page count after parsing, including any optimization
				// page.
				adsContainer.setAdsCount(pages.size());
			}
			
			this.pagesLoaded = true;
		}
		
		return;
	}
	
	@Override
	protected final void loadSizedAds() {
		synchronized (this) {
			if (pagesLoaded) {
				return;
			}
			
			String settings = PlatformManager.getInstance().getStringPref(context, "sch", adlibKey);
						
			if (settings == null) {
				return;
			}
			
			JSONObject dict = null;
			try {
				dict = new JSONObject(settings);
			} catch (JSONException e1) {
				return;
			}
			
			
			try {
	    		JSONArray setting = dict.getJSONArray("setting");
	    		if(setting != null) {
	    			pageIndex = 0;
	    			nextRequestTime = 0;
	    			failStreak = 0;
	    			
	    			pages.clear();	
	    			
	                for(int i=0; i<setting.length(); i++) {
	                	JSONObject page_value = setting.getJSONObject(i);
	                	String aid = page_value.getString("aid");
	                	if (aid.equals("7") || aid.equals("711")) {
		    				Page page = new Page();
		    				
		    				page.platformKey = aid;
		    				page.delaySeconds = (int)Double.parseDouble(page_value.get("sec").toString());
		    				
		    				pages.add(page);
	                	}
	                }
	    		}
			} catch (Exception e) {
				return;
			}
			
			if (adsContainer != null) {
				adsContainer.setAdsCount(pages.size());
			}
			
			this.pagesLoaded = true;
		}
		
		return;
	}

	/**
	 * Looks up the dialogs for position amc and opens only the first that passes four checks in
	 * order: version condition, show count below maxCount, random draw at most ratio, and a ready
	 * dialog; with ratio 30 a draw of 1 to 30 passes.
	 */
	public final boolean showDialogIfReady(Context context, String amc) {
		boolean result = false;
		
		ArrayList<DialogItem> items = DialogManager.getInstance().getDialogs(amc);
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				DialogItem item = items.get(i);
				String id = item.id;
				
				if (matchesVersionCondition(item.condition)) {
					
					// The show count is stored per dialog id in preferences and is raised by
					// openDialog, so maxCount caps the total shows of that dialog.
					if (DialogManager.getShowCount(context, id) < item.maxCount) {
						if (randomPercent() <= item.ratio) {
							if (AdlibConfig.getInstance().isDialogReady(item.id)) {
								openDialog(item.id);
								result = true;
								break;
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * key not nil
	 */
	private static boolean matchesVersionCondition(String key) {
		boolean result = false;
		
		String op = key.substring(0, 1);
		
		if (op.equals("x")) {
			result = true;
		} else if (op.equals("<")) {
			String SDKVersion = key.substring(2);
			int targetSDKVersion = -1;
			try {
				targetSDKVersion = Integer.parseInt(SDKVersion);
			} catch (Exception e) {}
			
			if (AdlibConfig.getInstance().versionCode <= targetSDKVersion) {
				result = true;
			}
		} else if (op.equals(">")) {
			String SDKVersion = key.substring(2);
			int targetSDKVersion = -1;
			try {
				targetSDKVersion = Integer.parseInt(SDKVersion);
			} catch (Exception e) {}
			
			if (AdlibConfig.getInstance().versionCode >= targetSDKVersion) {
				result = true;
			}
		} else if (op.equals("=")) {
			String SDKVersion = key.substring(1);
			int targetSDKVersion = -1;
			try {
				targetSDKVersion = Integer.parseInt(SDKVersion);
			} catch (Exception e) {}
			
			if (AdlibConfig.getInstance().versionCode == targetSDKVersion) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * amc here is a dialog id; nothing happens without a context.
	 */
	private void openDialog(String amc) {
		if (context == null) {
			return;
		}
		
		// The show count is raised before the activity is started.
		DialogManager.getInstance().increaseShowCount(context, amc);
		
		Bundle bundle = new Bundle();
		bundle.putString("type", "dialog");
		bundle.putString("did", amc);
		
		Intent intent = new Intent(context, AdlibDialogActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
		
	private static int randomPercent() {
		// Returns 1 to 100 inclusive, so a test of draw <= ratio always passes at ratio 100 and
		// never at ratio 0.
		return (new Random()).nextInt(100) + 1;
	}
	
	/**
	 * Each loadFullInterstitialAd overload restarts the chain at the first key, reloads the keys
	 * from "isch" and requests the first usable platform.
	 */
	public void loadFullInterstitialAd(Context c) {
		this.adIndex = 0;
		autoRefresh = true;
		loading = false;
		
		loadInterstitialSchedule();
		showNextInterstitial(true, false);
	}
	
	public void loadFullInterstitialAd(Context c,Handler handler) {
		this.adIndex = 0;
		this.secondaryHandler = handler;
		autoRefresh = true;
		loading = false;
		// The handler is registered with PlatformManager under this.toString(), the same string
		// showInterstitial sends as the "amc" extra.
		PlatformManager.getInstance().registerHandler(this.toString(), this.secondaryHandler);
		loadInterstitialSchedule();
		showNextInterstitial(true, false);
	}

	public void loadFullInterstitialAd(Context c, boolean loading) {
		this.adIndex = 0;
		autoRefresh = true;
		this.loading = loading;
		loadInterstitialSchedule();
		showNextInterstitial(true, loading);
	
	}
	
	public void loadFullInterstitialAd(Context c, boolean loading, Handler handler) {
		this.adIndex = 0;
		this.secondaryHandler = handler;
		autoRefresh = true;
		this.loading = loading;
		PlatformManager.getInstance().registerHandler(this.toString(), this.secondaryHandler );
		loadInterstitialSchedule();
		showNextInterstitial(true, loading);
	}

	
	/**
	 * Maps a platform key to a class name through AdlibConfig and reflectively finds its public
	 * loadInterstitial(Context, Handler, String); a null return makes showNextInterstitial move on
	 * to the next key.
	 */
	private Method findInterstitialLoader(String platform) {
		String adpName = AdlibConfig.getInstance().getPlatform(platform);
		// An empty class name with a secondary handler reports a bind error and returns at once;
		// without a handler, Class.forName fails and the method ends with the "Empty" report,
		// which needs a handler to be sent.
		if (adpName.isEmpty() && this.secondaryHandler != null) {
			this.secondaryHandler.sendMessage(Message.obtain(this.secondaryHandler, -1, "[SubAdlibAdView BindPlatform Error] " + AdlibConfig.getPlatformName(platform)));
			
			return null;
		}
		
		try {
			Class<?> clazz = Class.forName(adpName);
			Class<?>[] params = new Class<?>[3];
			params[0] = Context.class;
			params[1] = Handler.class;
			params[2] = String.class;
			
			try {
				return clazz.getMethod("loadInterstitial", params);
			} catch (NoSuchMethodException e) {
				LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
			}
		} catch (ClassNotFoundException e) {
			LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
		}
		
		// Any class or method lookup failure reports "[SubAdlibAdView Empty]" with the platform
		// name.
		if (this.secondaryHandler != null ) {
			this.secondaryHandler.sendMessage(Message.obtain(this.secondaryHandler, -1, "[SubAdlibAdView Empty] " + AdlibConfig.getPlatformName(platform)));
		}
		
		return null;
	}
		
	
	protected final void showNextInterstitial(boolean isFull, boolean isLoading) {
		Method loader = null;
		
		String platform = null;

		// skip platforms that are not drawn or cannot be loaded
		while (true) {
			int count = platformKeys.size();
			// With no keys or all keys used up the method returns silently; locked stays as
			// loadInterstitialSchedule left it, so an empty schedule can still be replayed by
			// applyPendingSchedule.
			if (count <= 0) {
				return;
			}
			if (adIndex >= count) {
				return;
			}
			
			this.locked = false;
			
			platform = platformKeys.get(adIndex);
			
			// Key "7" is drawn against the interstitial ratio: with ratio 40, a draw of 73 skips
			// to the next key and a draw of 25 uses it.
			if (platform.equals("7")) {
				int draw = randomPercent();
				int ratio = PlatformManager.getInstance().config.getInterstitialRatio();
				
				if (draw > ratio) {
					adIndex += 1;
				} else {
					loader = null;
					break;
				}
			} else if (platform.equals("711")) {
				loader = null;
				break;
			} else {
				loader = findInterstitialLoader(platform);
				if (loader != null) {
					break;
				}
				adIndex += 1;
			}
		}
		
		// The no-argument Handler constructor binds to the current thread's Looper, so this method
		// must run on a thread that has one.
		Handler mIntersTask = new Handler() { public final void handleMessage(android.os.Message msg) {
			String message = (String) msg.obj;
			switch (msg.what) {
			case 1:
			{
				
				if (secondaryHandler != null) {
					secondaryHandler.sendMessage(Message.obtain(secondaryHandler, 1, message));
					return;
				}
			}
				break;
			// INTERSTITIAL_CLOSED is passed on only once, and the secondary handler is dropped after it.
			case INTERSTITIAL_CLOSED:
			{
				if (secondaryHandler != null) {
					secondaryHandler.sendMessage(Message.obtain(secondaryHandler, INTERSTITIAL_CLOSED, message));
					secondaryHandler = null;
				}
			}
				break;
			// Because adIndex was advanced after the request was sent, the recursive call tries
			// the next key; with keys ["3","7"], a failure of "3" leaves adIndex 1, below 2, so no
			// INTERSTITIAL_FAILED is sent and "7" is tried.
			case -1:
			{
				LogUtil.getInstance().info(getClass(), "DID_ERROR : " + message);
				if (secondaryHandler != null ) {
					secondaryHandler.sendMessage(Message.obtain(secondaryHandler, -1, message));
					// When the last key has failed, INTERSTITIAL_FAILED tells the listener the chain is
					// exhausted.
					if (adIndex >= platformKeys.size()) {
						secondaryHandler.sendEmptyMessage(INTERSTITIAL_FAILED);
						secondaryHandler = null;
					}
				}
				// The chain continues even when no secondary handler is set.
				showNextInterstitial(isFull, isLoading);
			}
			return;
			}
		}};
		
		// When context is null, adIndex is not advanced, so the same key is tried again on the
		// next call.
		if (context == null) {
			return;
		}
		
		try {
			if (platform.equals("7")) {
				InterstitialDialogRequest intersRequest = new InterstitialDialogRequest(context, this, false);
				intersRequest.request(mIntersTask, isFull, isLoading);
			} else if(platform.equals("711")) {
				InterstitialDialogRequest intersRequest = new InterstitialDialogRequest(context, this, true);
				intersRequest.request(mIntersTask, isFull, isLoading);
			} else {
				// The reflective loader receives this manager, the callback handler and the key;
				// an exception from the request is only logged, and the index still advances.
				loader.invoke(this, context, mIntersTask, getAdlibKey());
			}
		} catch (Exception e) {
			LogUtil.getInstance().info(getClass(), "[mIntersTask] nextInterstitial : " + e);
		}
		
		// Advancing after sending the request lets the -1 callback resume at the following key.
		adIndex += 1;
	}
	
	/**
	 * enabled = true turns on periodic preloading and the ten-minute expiry in
	 * isLoadedInterstitial.
	 */
	public void requestInterstitial() {
		this.enabled = true;
		startInterstitialTimer();
	}

	public void requestInterstitial(Handler handler) {
		// One-shot preload: enabled = false disables the timer restarts and makes
		// isLoadedInterstitial ignore the config's age.
		this.enabled = false;
		this.handler = handler;
		
		Handler mIntersTask = new Handler() { public final void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// On success the fetched config becomes the one showInterstitial launches and the
				// handler is kept for later use; on failure both are cleared.
				config = (JSONObject) msg.obj;				
				if (AdlibManager.this.handler != null) {
					AdlibManager.this.handler.sendMessage(Message.obtain(AdlibManager.this.handler, 1, "ADLIBr"));
					return;
				}
				break;
			case -1:
				config = null;
				if (AdlibManager.this.handler != null) {
					AdlibManager.this.handler.sendMessage(Message.obtain(AdlibManager.this.handler, -1, "ADLIBr"));
				}
				AdlibManager.this.handler = null;
				break;
			}
		}};
		
		if (context == null) {
			return;
		}
		InterstitialRequest intersRequest = new InterstitialRequest(context, this, false);
		intersRequest.requestAd(mIntersTask);
	}
	private void cancelInterstitialTimer() {
		// Stops the preload timer and drops its task, so startInterstitialTimer can schedule a
		// fresh one.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		refreshTask = null;
	}
	/**
	 * Reports ready only with a context, a network and a stored config. With enabled false, any
	 * stored config counts; otherwise a config older than 600000 ms is discarded, so one fetched
	 * 11 minutes ago returns false.
	 */
	public boolean isLoadedInterstitial() {
		if (context == null) {
			return false;
		}
		
		if (PlatformManager.getInstance().hasNetworkInfo(context) == false) {
			return false;
		}
		
		if (config == null) {
			return false;
		}
		
		//pre request
		if (enabled == false) {
			return true;
		}
		
		long oldTime = 0;
		try {
			// A missing "adDate" leaves oldTime 0, so the elapsed time is the whole epoch time and
			// the config is treated as stale.
			oldTime = config.getLong("adDate");
		} catch (Exception e) {;}
		if (new Date().getTime() - oldTime > 10*60*1000) {
			config = null;
			return false;
		}
		return true;
	}

	/**
	 * Registers the preload handler under this.toString() + "_preload" and shows with an empty
	 * level, which skips the daily limit.
	 */
	public boolean showInterstitial() {
		if (handler != null) {
			PlatformManager.getInstance().registerHandler(this.toString()+"_preload", handler);
		}
		
		return showInterstitial("");
	}

	public void showInterstitial(Handler handler) {
		this.handler = handler;
		PlatformManager.getInstance().registerHandler(this.toString()+"_preload", this.handler);
		
		// Sends -1 to the handler whenever nothing could be shown.
		if (!showInterstitial()) {
			if (this.handler != null) {
				this.handler.sendEmptyMessage(-1);
			}
		}
	}
	
	public boolean showInterstitial(String level) {
		// The attempt time is stored before any check, so wasRecentlyShown counts even attempts
		// that show nothing.
		PlatformManager.getInstance().setLongPref(context, "showInterstitial_date", getAdlibKey(), new Date().getTime());
		
		// The daily limit applies only to the "@start" and "@exit" positions.
		if (level != null && (level.equals("@start") || level.equals("@exit"))) {
			if (!canShowInterstitialToday()) {
				return false;
			}
		}
		
		if (!isLoadedInterstitial()) {
			// With no config at all and a non-exit level, an enabled manager restarts the preload
			// timer to fetch one; a null level skips this.
			if (config == null && level != null && !level.equals("@exit")) {
				if (enabled) {
					startInterstitialTimer();
				}
			}
			return false;
		}
		
		int adMode = 0;
		JSONObject innerConfig = null;
		try {
			adMode = config.getInt("adMode");
			// Only these ad modes carry an "adData" object to pass to the activity; other modes
			// send null data.
			if (adMode == 31 || adMode == 11 || adMode == 41 || adMode == 21) {
				innerConfig = config.getJSONObject("adData");
			}
		} catch (Exception e) {}
		
		try {
			if (enabled && handler != null) {
				handler.sendMessage(Message.obtain(handler, 1, "ADLIBr"));
			}
			
			if (context instanceof Activity) {
				// The config is cleared before launching, so the same ad cannot be launched twice
				// and the next show needs a new preload.
				config = null;
				
				if (level != null && !level.equals("@exit")) {
					if (enabled) {
						startInterstitialTimer();
					}
				}
				
				// The activity gets the position, the manager's toString() as "amc", the key, the
				// ad mode and the ad data as a JSON string.
				Bundle bundle = new Bundle();
				bundle.putString("type", "interstitial");
				bundle.putBoolean("isFull", true);
				bundle.putString("position", level);
				bundle.putString("amc", this.toString());
				bundle.putBoolean("preload", true);
				bundle.putString("mediaKey", getAdlibKey());
				bundle.putInt("adMode", adMode);
				bundle.putString("data", (innerConfig!=null)?(innerConfig.toString()):null);

				Intent intent = new Intent(context, AdlibDialogActivity.class);
				intent.putExtras(bundle);
				((Activity)context).startActivity(intent);
				
				return true;
			}
		} catch (Exception e) {
			;
		}
		// A non-Activity context or any exception while launching ends here with false.
		return false;
	}
	
	public void requestAdDialog(Handler event) {
		// Fetches a backfill config for the dialog ad; event receives 1 on success and -1 on
		// failure.
		Handler mIntersTask = new Handler() { public final void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				backfillConfig = (JSONObject)msg.obj;
				
				if (event != null) {
					event.sendEmptyMessage(1);
					return;
				}
				break;
			case -1:
				backfillConfig = null;
				if (event != null) {
					event.sendEmptyMessage(-1);
				}
				break;
			}
		}};
		
		if (context == null) {
			return;
		}
		InterstitialRequest intersRequest = new InterstitialRequest(context, this, true);
		intersRequest.requestAd(mIntersTask);
	}
	
	public void showAdDialog(String title, String message, String button) {
		showAdDialog(title, message, button, null, null);
	}
	
	/**
	 * Reuses one AdlibDialogAd. adMargin, when given, is read as left, top, right, bottom,
	 * padding; a shorter array throws inside the guarded block, so {10,20,10,20} sets the four
	 * margins and leaves padding unchanged.
	 */
	public void showAdDialog(String title, String message, String button, final int[] adMargin, AdlibDialogAdListener dialogAdListener) {
    	try {
    		if (dialogAd == null) {
    			dialogAd = new AdlibDialogAd(context);
    		}
    		
    		dialogAd.title = title;
    		dialogAd.message = message;
    		dialogAd.buttonText = button;
    		dialogAd.setCancelable(false);
    		dialogAd.setCanceledOnTouchOutside(false);
        	
        	// Backfill is used only in portrait. There it is consumed whether used or not, and a
        	// missing config or one older than ten minutes leaves oldTime 0 or stale, so the
        	// dialog shows without backfill. In landscape backfillConfig is kept.
        	if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    			int mode = 0;
    			Object data = null;
    			
    			long oldTime = 0;
    			try {
        			mode = backfillConfig.getInt("adMode");
        			data = backfillConfig.get("adData");
    				
        			oldTime = backfillConfig.getLong("adDate");
        		} catch (Exception e) {}
    			this.backfillConfig = null;
    			
    			if (new Date().getTime() - oldTime > 10*60*1000) {
    				dialogAd.setBackfill(0, null, null);
    			} else {
    				dialogAd.setBackfill(mode, data, getAdlibKey());
    			}
        	} else {
        		dialogAd.setBackfill(0, null, null);
        	}
        	
        	try {
	        	if (adMargin != null) {
	        		dialogAd.marginLeft = adMargin[0];
	        		dialogAd.marginTop = adMargin[1];
	        		
	        		dialogAd.marginRight = adMargin[2];
	        		dialogAd.marginBottom = adMargin[3];
	        		
	        		dialogAd.padding = adMargin[4];
	        	}
        	} catch (Exception ex) {
        		;
        	}
        	
        	dialogAd.adListener = dialogAdListener;
        	dialogAd.show();
    	} catch (Exception e) {
    		;
    	}
	}
	
	/**
	 * True only for a backfill config whose "adDate" is at most 600000 ms old; a missing date
	 * returns false.
	 */
	public boolean isAvailableAdDialog() {
		if (backfillConfig != null) {
			long oldTime = 0;
			try {
				oldTime = backfillConfig.getLong("adDate");
				return new Date().getTime() - oldTime <= 10*60*1000;
			} catch (Exception e1) {
				return false;
			}
		} else {
			return false;
		}
	}
	
	
	/**
	 * Stores the raw schedule with a "now" timestamp, but only if "setting" parses as an array.
	 * Missing "inters" clears the interstitials. A changed "dlg" campaign triggers an update, and
	 * otherwise the cached one is reloaded. The method always clears pagesLoaded so pages get
	 * re-parsed, and it releases any pending interstitial load.
	 */
	@Override
	public final void onAdEvent(String response) {
		try {
			JSONObject dict = new JSONObject(response);
			// A "now" timestamp is added before the schedule is stored.
			dict.put("now", new Date().getTime());
			
			String settings = dict.toString();
			
			// Parsing "setting" as an array checks the schedule before anything is stored; if it
			// fails, no preferences change but the flags below are still reset.
			JSONArray setting = new JSONArray(dict.getString("setting"));
			
			PlatformManager.getInstance().setStringPref(context, "sch", adlibKey, settings);
			
			try {
				// "isetting" is optional; when missing, the previously stored "isch" schedule
				// stays.
				String intersSchedule = dict.getString("isetting");				
				PlatformManager.getInstance().setStringPref(context, "isch", adlibKey, intersSchedule);
			} catch (Exception e) {
				;
			}
			
			try {
				// A missing "inters" clears DialogManager's interstitials with an empty string.
				String dInters = dict.getString("inters");
				DialogManager.getInstance().setInterstitials(dInters);
				
			} catch (Exception e) {
				DialogManager.getInstance().setInterstitials("");
			}
			
			try {
        		String newDlg = dict.getString("dlg");
        		
        		if (!newDlg.equals("")) {
        			AdlibConfig.getInstance().serverUrl = dict.getString("dlg_url");
        			
        			String oldDlg = PlatformManager.getInstance().getStringPref(context, "campaign", adlibKey);
        			boolean updated = true;
        			// An empty stored campaign counts as changed, so the first non-empty "dlg"
        			// always fetches the dialog list.
        			if (!oldDlg.equals("")) {
        				updated = !newDlg.equals(oldDlg);
        			}
        			
        			if (updated) {
        				//update dlg
        				AdlibConfig.getInstance().fetchDialogList(adlibKey, newDlg);
        			} else {
        				DialogManager.getInstance().updateDialogs(context, adlibKey, false);
        			}
        		}
        	} catch (Exception e) {
        		;
        	}
        	
		} catch (Exception e) {
			;
		}
		
		// These run even when the response was unparsable, so the next loadAds re-reads "sch" and
		// any interstitial load waiting on locked is replayed.
		pagesLoaded = false;
		scheduleReady = true;
		applyPendingSchedule();
	}
	
	public void loadNativeAd(AdlibNativeAdListener adListener) {
		// Defaults to all content types.
		loadNativeAd(AdlibConfig.ContentType.ALL, adListener);
	}
	public void loadNativeAd(AdlibConfig.ContentType type, AdlibNativeAdListener adListener) {
		// The loader is created lazily on first use and reused until onDestroy drops it.
		if (nativeAds == null) {
			nativeAds = new AdlibNativeLoader(context, this);
		}
		nativeAds.requestDone = false;
		nativeAds.queryNativeInventory(type, adListener);
	}
	
	/**
	 * Lets the caller preset requestDone, which the other overloads reset to false.
	 */
	public void loadNativeAd(boolean requestDone, AdlibConfig.ContentType type, AdlibNativeAdListener adListener) {
		if (nativeAds == null) {
			nativeAds = new AdlibNativeLoader(context, this);
		}
		nativeAds.requestDone = requestDone;
		nativeAds.queryNativeInventory(type, adListener);
	}
	
	/**
	 * Image-only request: it starts only when the loader is not already loading, clears adListener
	 * so only the image listener receives results, and routes a synchronous load failure to the
	 * callback as error -1.
	 */
	public void loadNativeAd(AdlibNativeImageAdListener imageAdListener) {
		if (nativeAds == null) {
			nativeAds = new AdlibNativeLoader(context, this);
		}
		nativeAds.requestDone = false;
		AdlibNativeLoader loader = nativeAds;
		LogUtil.getInstance().debug(loader.getClass(), "------------query native inventory-----------");
		if (!loader.loading) {
			loader.loading = true;
			if (loader.manager != null) {
				// The key is refreshed from the manager before each request, so a key changed by
				// setAdlibKey is used.
				loader.adlibKey = loader.manager.getAdlibKey();
			}
			loader.nativeRequest.mediaKey = loader.adlibKey;
			loader.adListener = null;
			loader.imageAdListener = imageAdListener;
			loader.requestCallback = new NativeImageAdCallback(loader);
			loader.nativeRequest.listener = loader.requestCallback;
			try {
				loader.nativeRequest.load(AdlibConfig.ContentType.IMAGE);
			} catch (Exception e) {
				LogUtil.getInstance().logException(loader.getClass(), e);
				loader.requestCallback.onError(-1);
			}
		}
	}
	
	private void startInterstitialTimer() {
		
		// Any existing timer is cancelled first, so a call always restarts the schedule and resets
		// requestTime.
		cancelInterstitialTimer();
		if (refreshTimer != null) {
			return;
		}
		
		this.requestTime = new Date().getTime();
		
		refreshTask = new TimerTask() { 
			@Override
			public final void run() {
				// Timer ticks run off the main thread and post the check to the main Looper, where
				// the request handlers are created.
				if (context == null) {
					return;
				}
				
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public final void run() {
						
						
						// getRequestDelay is in seconds. Within that window after requestTime
						// every tick preloads; afterwards a tick preloads only if an interstitial
						// was shown within the same window. With a 60-second delay, a tick at 90
						// seconds preloads only if the last show attempt was under 60 seconds ago.
						long time = PlatformManager.getInstance().config.getRequestDelay() * 1000;
						boolean isPauseInterstitial = paused;
						boolean isContinued = false;
						if (new Date().getTime() < requestTime + time) {
							isContinued = true;
						} else {
							isContinued = wasRecentlyShown(time);
						}
						
						LogUtil.getInstance().info(getClass(), "[mIntersTask] isPauseInterstitial : " + isPauseInterstitial + ", isContinued : " + isContinued);
						// Ticks do nothing while paused, so a paused Activity keeps the timer but
						// makes no requests.
						if (isPauseInterstitial || !isContinued) {
							return;
						}
						
						AdlibManager.preloadInterstitial(AdlibManager.this);
					}
				});
			}
		};
		
		refreshTimer = new Timer();
		
		// The first tick runs at once, then every getRefreshInterval seconds; Timer.schedule
		// throws IllegalArgumentException if the period is not positive.
		intersRefreshSeconds = PlatformManager.getInstance().config.getRefreshInterval();
		
		refreshTimer.schedule(refreshTask, 0 , intersRefreshSeconds*1000);
	}
	
	private boolean wasRecentlyShown(long time) {
		// True only when a show attempt was stored and is younger than time ms; with the last
		// attempt at 1000, now 20000 and time 30000, the result is true.
		try {
			long now = new Date().getTime();
			long showInterstitial_date = PlatformManager.getInstance().getLongPref(context, "showInterstitial_date", getAdlibKey());
			if (showInterstitial_date > 0 && now-showInterstitial_date < time) {
				return true;
			}
		} catch (Exception e) {;}
		return false;
	}

	public final boolean canShowInterstitialToday() {
		// Only with the daily limit on: a stored "inters_display_date" of eight characters equal
		// to today's local yyyyMMdd date blocks the show; any other value allows it.
		if (PlatformManager.getInstance().config.isDailyLimited() == true) {
	    	String rDate = PlatformManager.getInstance().getStringPref(context, "inters_display_date", getAdlibKey());
			if (rDate != null && rDate.length() == 8) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				if (rDate.equals(sdf.format(new Date()))) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	public void requestInterstitialView(Handler event) {
		requestInterstitialViewInternal(false, event);
	}

	public void requestInterstitialView(boolean isFull, Handler event) {
		requestInterstitialViewInternal(isFull, event);
	}
	
	/**
	 * Builds a view only for ad mode 11 (native) or 21 (exchange); other modes, failed validation
	 * or any exception send -1 to event, and success sends the view as the message object.
	 */
	private void requestInterstitialViewInternal(boolean isFull, Handler event) {
		Handler mIntersTask = new Handler() { public final void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
			{	
				JSONObject config = (JSONObject) msg.obj;
				
				boolean success = false;
				AdlibInterstitialView adView = null;
				
				try
				{
					int adMode = config.getInt("adMode");
					JSONObject adData = null;
					if (adMode == 31 || adMode == 11 || adMode == 21 ) {
						adData = config.getJSONObject("adData");
					}
					switch (adMode) {
					case 11: //adlib native
						adView = new AdlibAdInterstitialNative(context, getAdlibKey());
						adView.setLayoutMode(false,false);
						break;	
					case 21: //adlib exchange
						adView = new AdlibAdInterstitialExchange(context, getAdlibKey());
						adView.setLayoutMode(false,true);
						break;
					}
					
					if (adView != null) {
						if (adView.checkValidation(adData)) {
							adView.onShow();
							success = true;
						}
					}
				} catch (Exception e) {
					LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
				}
				
				if (success) {
					Message message = Message.obtain(event, 1, adView);
					event.sendMessage(message);
				} else {
					Message message = Message.obtain(event, -1);
					event.sendMessage(message);
				}
			}
				break;
				
			case -1:
			{
				Message message = Message.obtain(event, -1);
				event.sendMessage(message);
			}
				break;
			}
		}};
		
		if (context == null) {
			return;
		}
		// The request asks for size 0 by 0.
		InterstitialRequest intersRequest = new InterstitialRequest(context, this, true, isFull);
		intersRequest.requestAdWithSize(mIntersTask, 0, 0);
	}
	
	
	public void requestIntersMatchParent(boolean isFull, Handler event, int width, int height) {
		requestIntersMatchParent(isFull, event, width, height, null);
	}
	
	/**
	 * Like requestInterstitialViewInternal, but also builds mode 31 views, passes event and the
	 * landing listener to the view, and marks the request as a preload with the caller's size.
	 */
	public void requestIntersMatchParent(boolean isFull, Handler event, int width, int height, final AdlibInAppLandingListener inAppBrowser) {
		Handler mIntersTask = new Handler() { public final void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
			{	
				JSONObject config = (JSONObject) msg.obj;
				
				boolean success = false;
				AdlibIntersMatchParent adView = null;
				
				try
				{
					int adMode = config.getInt("adMode");
					JSONObject adData = null;
					if (adMode == 31 || adMode == 11 || adMode == 21 ) {
						adData = config.getJSONObject("adData");
					}
					switch (adMode) {
					case 11: //adlib native
						adView = new AdlibIntersMatchParentNativeVideo(context, getAdlibKey());
						break;
					case 21: //adlib exchange
						adView = new AdlibIntersMatchParentSmart(context, getAdlibKey());
						break;
					case 31: //adlib dravibex
						adView = new AdlibIntersMatchParentDravibex(context, getAdlibKey());
						break;
					default:
						break;
						
					}
					
					if (adView != null) {
						if (adView.checkValidation(adData)) {
							adView.setIntersHandler(event);
							adView.setInAppLandingListener(inAppBrowser);
							success = true;
						}
					}
					
				} catch (Exception e) {
					LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
				}
				
				if (success) {
					Message message = Message.obtain(event, 1, adView);
					event.sendMessage(message);
				} else {
					Message message = Message.obtain(event, -1);
					event.sendMessage(message);
				}
			}
				break;
				
			case -1:
			{
				Message message = Message.obtain(event, -1);
				event.sendMessage(message);
			}
				break;
			}
		}};
		
		if (context == null) {
			return;
		}
		InterstitialRequest intersRequest = new InterstitialRequest(context, this, false, isFull);
		intersRequest.preload = true;
		intersRequest.requestAdWithSize(mIntersTask, width, height);
	}
	
	/**
	 * Mode 1 selects the banner schedule and banner ratio.
	 */
	public void loadDynamicBannerView(int width, int height, Handler event) {
		this.requestDynamicAdWithListener(1, width, height, event, null);
	}
	
	public void loadDynamicBannerView(int width, int height, Handler event, AdlibInAppLandingListener inAppBrowser) {
		this.requestDynamicAdWithListener(1, width, height, event, inAppBrowser);
	}
	
	/**
	 * Mode 2 selects the interstitial schedule and interstitial ratio.
	 */
	public void loadDynamicIntersView(int width, int height, Handler event) {
		this.requestDynamicAdWithListener(2, width, height, event, null);	
	}

	public void loadDynamicIntersView(int width, int height, Handler event, AdlibInAppLandingListener inAppBrowser) {
		this.requestDynamicAdWithListener(2, width, height, event, inAppBrowser);
	}

	
	private void requestDynamicAdWithListener(int mode, int width, int height, Handler event, AdlibInAppLandingListener inAppBrowser) {
		
		// A schedule must have arrived through onAdEvent and a context must exist; otherwise event
		// gets -1 "Error Schdule".
		if (scheduleReady == false || context == null) {
			if (event != null) {
				event.sendMessage(Message.obtain(event, -1, "Error Schdule"));
			}
			return;
		}
		
		// Each request restarts the fall-through at the first dynamic key.
		dynamicIndex = 0;
		
		loadDynamicSchedule(mode);
		showNextDynamicAd(mode, width, height, event, inAppBrowser);
		
	}
	
	private void loadDynamicSchedule(int mode) {
		// Mode 1 reads the "aid" values from the "setting" array in "sch"; mode 2 reads the plain
		// "isch" array. Only "7" and "711" are kept, so ["3","711","7"] becomes ["711","7"]. If
		// the pref is missing, the previous key list stays.
		String intersSchedule = PlatformManager.getInstance().getStringPref(context, ((mode==1)?("sch"):("isch")), adlibKey);
		
		if (intersSchedule == null) {
			return;
		}
		
		JSONArray setting = null;
		try {
			if ( mode==1 ) {
				dynamicBannerKeys.clear();
				JSONObject jsonArrayData = new JSONObject(intersSchedule);
				setting = jsonArrayData.getJSONArray("setting");
			} else if (mode==2) {
				dynamicIntersKeys.clear();
				setting = new JSONArray(intersSchedule);
			}

			for(int i=0; i<setting.length(); i++) {
				if (mode == 1) 
				{
					
					JSONObject page_value = setting.getJSONObject(i);
					String platform = page_value.get("aid").toString();
					if ( platform != null) {
						
						if (platform.equals("7") || platform.equals("711")) {
							this.dynamicBannerKeys.add(platform);
						}
					}
				} else if ( mode == 2) {	
					String platformKey = setting.getString(i);
					if (platformKey != null) {
						if (platformKey.equals("7") || platformKey.equals("711") ) {
							this.dynamicIntersKeys.add(platformKey);
						}
					}
				}
			}
		} catch (JSONException e) {
			// A JSON error clears the list for that mode, so showNextDynamicAd ends with "Error
			// Schdule".
			if (mode==1) {
				dynamicBannerKeys.clear();
			}else if (mode == 2) {
				dynamicIntersKeys.clear();
			}
			return;
		}
		
	}
	
	/**
	 * Walks the dynamic keys from dynamicIndex. Key "7" is drawn against the mode's ratio and
	 * skipped when the draw is higher. Each "711" task is marked as testMode. Only one task is
	 * requested per call; its -1 reply calls this again at the next index, and running out of keys
	 * sends "Error Schdule".
	 */
	private void showNextDynamicAd(final int mode, final int width, final int height, final Handler event, final AdlibInAppLandingListener inAppBrowser) {
		int size = (mode==2)?(this.dynamicIntersKeys.size()):(this.dynamicBannerKeys.size());
		
		while ( dynamicIndex >= 0 && dynamicIndex < size && size > 0 ) {
			
			Handler handler = new Handler() { public final void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					if (event != null) {
						Message message = Message.obtain(msg);
						event.sendMessage(message);
						return;
					}
					break;
					
				case -1:
					// size is the count when the handler was made; when the failed key was the
					// last, event gets "Fail Ad" instead of a recursive call.
					if (size <= dynamicIndex) {
						if (event != null) {
							event.sendMessage(Message.obtain(event, -1, "Fail Ad"));
							return;
						}
						break;
					}
					showNextDynamicAd(mode, width, height, event, inAppBrowser);
					break;
				}
			}};
			
			String platform = (mode==2) ? (this.dynamicIntersKeys.get(dynamicIndex)) : (this.dynamicBannerKeys.get(dynamicIndex));

			if (size <= 0 || platform == null) {
				if (event != null) {
					event.sendMessage(Message.obtain(event, -1, "Error Schdule"));
				}
				return;
			}
			
			// The index advances before the request, so a -1 reply resumes at the following key.
			dynamicIndex++;
			if (platform.equals("7")) {
				int draw = randomPercent();
				int ratio = (mode==2) ? (PlatformManager.getInstance().config.getInterstitialRatio()) : (PlatformManager.getInstance().config.getBannerRatio());
				
				if (draw > ratio) {
					continue;
				}
			}
			
			boolean overlay = platform.equals("711");
			DynamicAdTask task = new DynamicAdTask(context, this, mode, width, height);
			task.testMode = overlay;
			task.inAppLandingListener = inAppBrowser;
			task.requestAd(handler);
			
			return;
		}
		
		if (event != null) {
			event.sendMessage(Message.obtain(event, -1, "Error Schdule"));
		}
	}
	
	/**
	 * A single ratio-gated request with no schedule fall-through.
	 */
	public void requestDynamicBannerView(int width, int height, Handler event) {
		if (context == null) {
			return;
		}
		
		requestDynamicAdInternal(1, width, height, event);
	}
	
	/**
	 * Stores size, interval and handler for the repeating banner request; an interval under 10
	 * seconds becomes 10 in startBannerTimer.
	 */
	public void refreshDynamicBannerView(int width, int height, int dropInSeconds, Handler insideEvent) {
		if (context == null) {
			return;
		}
		this.bannerWidth = width;
		this.bannerHeight = height;
		this.dynamicRefreshSeconds = dropInSeconds;
		this.eventHandler = insideEvent;
		
		startBannerTimer();
	}
	
	public void requestDynamicIntersView(int width, int height, Handler event) {
		if (context == null) {
			return;
		}
		
		requestDynamicAdInternal(2, width, height, event);
	}
	
	/**
	 * Unless testMode is set, the draw must not exceed the mode's ratio: with banner ratio 70, a
	 * draw of 85 sends -1 "ADLIBr" and no request is made.
	 */
	private void requestDynamicAdInternal(int mode, int width, int height, Handler event) {
		if (context == null) {
			return;
		}
		
		boolean isInters = (mode == 2);
		
		int draw = randomPercent();
		int ratio = (isInters)?(PlatformManager.getInstance().config.getInterstitialRatio()):(PlatformManager.getInstance().config.getBannerRatio());
		
		if (!testMode && draw > ratio) {
			if (event != null) {
				event.sendMessage(Message.obtain(event, -1, "ADLIBr"));
			}
			return;
		}
		
		DynamicAdTask task = new DynamicAdTask(context, this, mode, width, height);
		task.testMode = testMode;
		task.inAppLandingListener = null;
		task.requestAd(event);
	}
	/**
	 * Needs a positive size and restarts any existing timer. The first request fires at once, then
	 * every dynamicRefreshSeconds; a value of 5 is raised to 10, giving a 10000 ms period. The
	 * mode comes from bannerMode.
	 */
	private void startBannerTimer() {
		if ( bannerWidth <=0 || bannerHeight <= 0) {
			return;
		}
		
		if (dynamicRefreshSeconds < 10) {
			dynamicRefreshSeconds = 10;
		}
		
		cancelBannerTimer();
		
		timerTask = new TimerTask() { public final void run() {
			if (context == null) {
				return;
			}
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public final void run() {
					requestDynamicAdInternal(bannerMode, bannerWidth, bannerHeight, eventHandler);
				}
			});
		}};
		
		timer = new Timer();
		timer.schedule(timerTask, 0, dynamicRefreshSeconds*1000);
	}
	
	/**
	 * Stops the banner timer and drops its task, so onPause and onDestroy leave no banner requests
	 * running.
	 */
	private void cancelBannerTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		timerTask = null;
	}
	
	/**
	 * Reports -1 with the daily-limit text to the secondary handler, if any, and logs it.
	 */
	public final void showBackfill() {
		if (secondaryHandler != null) {
			secondaryHandler.sendMessage(Message.obtain(secondaryHandler, -1, "The first interstitial ad of today was already used." ));
		}
		LogUtil.getInstance().info(getClass(), "DID_ERROR : The first interstitial ad of today was already used.");
		
	}

	// requests a new interstitial unless a preloaded one is still fresh
	static void preloadInterstitial(AdlibManager manager) {
		// A config at most 600000 ms old ends the call; a stale one, or one without "adDate", is
		// cleared before a new request.
		if (manager.config != null) {
			long oldTime = 0;
			try {
				oldTime = manager.config.getLong("adDate");
			} catch (Exception e) {;}
			if (new Date().getTime() - oldTime <= 10*60*1000) {
				return;
			}
			manager.config = null;
		}
		
		// The result goes to InterstitialPreloadHandler, and no request is made without a context.
		InterstitialPreloadHandler mIntersTask = new InterstitialPreloadHandler(manager);
		if (manager.context != null) {
			InterstitialRequest intersRequest = new InterstitialRequest(manager.context, manager, false);
			intersRequest.requestAd(mIntersTask);
		}
	}
}

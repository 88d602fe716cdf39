/*
 * Drives one banner slot through a waterfall of ad sources, trying one source type code at a time
 * until one delivers an ad or the list runs out. query() reads the media key, drops pending view
 * refs, builds the type list if needed and starts at index 0. loadAd() adds a child view for the
 * current code and starts the matching loader. Each loader's listener either hands the ad to the
 * pending view, moving its weak ref into a prev* field, or removes that view and calls
 * tryNextAd(). The querying flag blocks a new query until failed() or onAdResult() clears it, and
 * lifecycle calls reach only the prev* views.
 */
package com.rentanix.adnext.platform.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.rentanix.adnext.AdlibManagerCore;
import com.rentanix.adnext.SubAdlibAdViewCore;
import com.rentanix.adnext.ads.AdData;
import com.rentanix.adnext.exad.AdLoadListener;
import com.rentanix.adnext.exad.AdLoader;
import com.rentanix.adnext.exad.AdRequester;
import com.rentanix.adnext.dravibex.AdListener;
import com.rentanix.adnext.dravibex.DravibexAdLoader;
import com.rentanix.adnext.dravibex.DravibexManager;
import com.rentanix.adnext.nativead.NativeAdListener;
import com.rentanix.adnext.nativead.NativeAdLoader;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adnext.platform.AdConstants;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.banner.ads.AdlibAdBannerExchange;
import com.rentanix.adnext.platform.banner.ads.AdlibAdBannerDravibex;
import com.rentanix.adnext.platform.banner.ads.AdlibAdBannerNative;
import com.rentanix.adnext.platform.banner.ads.AdlibAdBannerRtb;
import com.rentanix.adnext.rtb.RtbAdLoader;
import com.rentanix.adnext.rtb.RtbManager;
import com.rentanix.adnext.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * <pre>
 *
 * AdlibAdBanner Ad Banner
 *
 * </pre>
 */
public class AdlibAdBanner extends SubAdlibAdViewCore {

	/**
	 * Set only by the constructors that take a manager; the one- and two-argument constructors
	 * leave this, manager and all four loaders null, so query() on them finds no key and fails.
	 */
	private Context hostContext;

	private AdlibManagerCore manager;

	/**
	 * Width and height both above zero select a fixed-size exchange banner; otherwise the row is
	 * 50 dp high and the source order comes from test mode or the platform.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Fetched again on each query() and copied into all four loaders before any request starts.
	 */
	private String adKey;
	private boolean houseAd;

	private NativeAdLoader nativeLoader;
	private AdLoader exchangeLoader;
	private DravibexAdLoader dravibexLoader;
	private RtbAdLoader rtbLoader;

	/**
	 * Position in adTypes of the source now being tried; query() resets it to 0 and tryNextAd()
	 * advances it.
	 */
	private int adIndex = 0;
	/**
	 * buildAdList() may replace this list with the platform's, so it can become null and is
	 * null-checked before use.
	 */
	private ArrayList<String> adTypes = new ArrayList<String>();
	
	/**
	 * True from the start of query() until failed() or onAdResult(); while set, further query()
	 * calls return at once.
	 */
	private boolean querying = false;

	/**
	 * Each of these four refs holds the view added for the current attempt until its loader
	 * answers; on success it moves to the matching prev* field and is set to null.
	 */
	private WeakReference<AdlibAdBannerExchange> exchangeRef;
	private WeakReference<AdlibAdBannerNative> nativeRef;
	private WeakReference<AdlibAdBannerDravibex> dravibexRef;
	private WeakReference<AdlibAdBannerRtb> rtbRef;

	// views whose ads have been delivered and are currently shown
	private WeakReference<AdlibAdBannerExchange> prevExchangeRef;
	private WeakReference<AdlibAdBannerNative> prevNativeRef;
	private WeakReference<AdlibAdBannerDravibex> prevDravibexRef;
	private WeakReference<AdlibAdBannerRtb> prevRtbRef;
	
	public AdlibAdBanner(Context context) {
		super(context);
	}

	public AdlibAdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Auto-sized banner: width and height stay 0, so the type list comes from test mode or the
	 * platform order.
	 */
	public AdlibAdBanner(Context context, AdlibManagerCore manager,boolean houseAd) {
		super(context);
		this.hostContext = context;
		this.manager = manager;
		this.houseAd = houseAd;
		
		this.width = 0;
		this.height = 0;
		
		initLoaders();
	}

	/**
	 * Fixed-size banner: the size is passed to the exchange view and to its loader's sized
	 * request.
	 */
	public AdlibAdBanner(Context context, AdlibManagerCore manager, int width, int height,boolean houseAd) {
		super(context);
		this.hostContext = context;
		this.manager = manager;
		this.houseAd = houseAd;
		
		this.width = width;
		this.height = height;
		
		initLoaders();
	}

	
	/**
	 * Resets the waterfall, builds the type list and creates one loader per source, each with a
	 * listener wired back into this banner; manager must be non-null here because its testMode is
	 * read.
	 */
	private void initLoaders() {
		adIndex = 0;
		buildAdList();
		
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		
		//native
		nativeLoader = new NativeAdLoader(hostContext);
		nativeLoader.houseAd = houseAd;
		// In test mode the native, dravibex and rtb loaders get adType 1, while the exchange
		// loader always uses its platform mode.
		if(manager.testMode) nativeLoader.adType = 1;
		else nativeLoader.adType = AdConstants.SDK_NATIVE_AD_MODE;
		nativeLoader.listener = new NativeAdListener()	{
			@Override
			public void onError(int error) {
				// getClass() here returns the anonymous listener's class, not AdlibAdBanner.
				LogUtil.getInstance().info(getClass(), "NB-onError:"+error);
				try{
					// nativeRef may be null at this point; the resulting exception is swallowed so
					// the waterfall still advances.
					removeView(nativeRef.get());
				}catch (Exception e){}
				
				tryNextAd();
			}
			@Override
			public void onAdsLoaded(JSONObject ad) {
				NativeAdManager.getInstance();
				AdlibNativeCommon nativeAd = NativeAdManager.parseAd(ad);
				LogUtil.getInstance().info(getClass(), "NB-onAdsLoaded:"+nativeAd.toString());
				try {
					// The pending ref becomes the shown one before loadAd; if the view has already
					// been collected, get() returns null and the caught exception moves on to the
					// next type.
					prevNativeRef = nativeRef;
					nativeRef = null;
					prevNativeRef.get().loadAd(nativeAd);
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
					tryNextAd();
				}
			}
			@Override
			public void onNativeAdLoaded(JSONObject ad) {}
			@Override
			public void onAdSkipped() {}
			@Override
			public void onAdsCount(int count) {}
		};
		
		
		//exchange
		exchangeLoader = new AdLoader(hostContext);
		exchangeLoader.adType = AdConstants.SDK_EXCHANGE_AD_MODE;
		exchangeLoader.houseAd = houseAd;
		exchangeLoader.listener = new AdLoadListener()	{
			@Override
			public void onError(int error) {
				LogUtil.getInstance().info(getClass(), "EB-onError:"+error);
				try{
					removeView(exchangeRef.get());
				}catch (Exception e){}
				tryNextAd();
			}

			@Override
			public void onAdsLoaded(JSONObject ad) {
				LogUtil.getInstance().info(getClass(), "EB-onAdsLoaded:"+ad);
				try{
					prevExchangeRef = exchangeRef;
					exchangeRef = null;
					// A failure while building AdData from the JSON also lands in the catch and
					// tries the next type.
					AdData adData = new AdData(ad);
					prevExchangeRef.get().loadAd(adData);
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
					tryNextAd();
				}
			}
		};
		
		//dravibex
		dravibexLoader = new DravibexAdLoader(hostContext);
		dravibexLoader.houseAd = houseAd;
		if(manager.testMode) dravibexLoader.adType = 1;
		else dravibexLoader.adType = AdConstants.SDK_DRAVIBEX_AD_MODE;
		dravibexLoader.adListener = new AdListener() {
			@Override
			public void onError(int error) {
				LogUtil.getInstance().info(getClass(), "GB-onError:"+error);
				try{
					// Unlike the other onError handlers, this one also drops the dravibex ref, so
					// it cannot be moved to prevDravibexRef later.
					if(dravibexRef != null){
						if(dravibexRef.get() != null) removeView(dravibexRef.get());
						dravibexRef.clear();
						dravibexRef = null;
					}
				}catch (Exception e){}
				
				tryNextAd();
			}

			@Override
			public void onAdsLoaded(JSONObject ad) {
				LogUtil.getInstance().info(getClass(), "GB-onAdsLoaded:"+ad);
				// remove the views of previously shown ads
				try{
					// Each prev* ref is removed from the layout, cleared and nulled in its own try
					// block, so a failure with one kind still lets the others be removed.
					if(prevExchangeRef != null){
						if(prevExchangeRef.get() != null) removeView(prevExchangeRef.get());
						prevExchangeRef.clear();
						prevExchangeRef = null;
					}
				}
				catch(Exception e){
					LogUtil.getInstance().logErrorIfDebug(AdlibAdBanner.this.getClass(), "Failed to remove ExchangeAD : "+e);
				}

				try{
					if(prevNativeRef != null){
						if(prevNativeRef.get() != null) removeView(prevNativeRef.get());
						prevNativeRef.clear();
						prevNativeRef = null;
					}
				}
				catch(Exception e){
					LogUtil.getInstance().logErrorIfDebug(AdlibAdBanner.this.getClass(), "Failed to remove NativeAD : "+e);
				}

				try{
					if(prevDravibexRef != null){
						if(prevDravibexRef.get() != null) removeView(prevDravibexRef.get());
						prevDravibexRef.clear();
						prevDravibexRef = null;
					}
				}
				catch(Exception e){
					LogUtil.getInstance().logErrorIfDebug(AdlibAdBanner.this.getClass(), "Failed to remove DravibexAD : "+e);
				}

				try{
					if(prevRtbRef != null){
						if(prevRtbRef.get() != null) removeView(prevRtbRef.get());
						prevRtbRef.clear();
						prevRtbRef = null;
					}
				}
				catch(Exception e){
					LogUtil.getInstance().logErrorIfDebug(AdlibAdBanner.this.getClass(), "Failed to remove ApplovinAD : "+e);
				}
				
				try{
					// Only after the new dravibex ad is loaded are the older views dropped, so the
					// previous banner stays on screen until this point. The other banner views
					// drop the older views themselves once their ad shows (detachOthers).
					prevDravibexRef = dravibexRef;
					dravibexRef = null;
					
					// If the pending view is gone, the catch tries the next type, but by then all
					// earlier shown views have already been removed.
					prevDravibexRef.get().loadAd(ad);
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
					tryNextAd();
				}
			}
		};
		
		//rtb
		rtbLoader = new RtbAdLoader(hostContext);
		rtbLoader.houseAd = houseAd;
		if(manager.testMode) rtbLoader.adType = 1;
		else rtbLoader.adType = AdConstants.SDK_RTB_AD_MODE;
		rtbLoader.listener = new NativeAdListener()	{
			@Override
			public void onError(int error) {
				LogUtil.getInstance().info(getClass(), "RB-onError:"+error);
				try{
					// Same error handling as the native listener: remove the pending rtb view if
					// there is one, then advance.
					removeView(rtbRef.get());
				}catch (Exception e){}
				
				tryNextAd();
			}
			@Override
			public void onAdsLoaded(JSONObject ad) {
				// Same hand-over as the native listener, with RtbManager parsing the ad into the
				// common native form.
				RtbManager.getInstance();
				AdlibNativeCommon rtbAd = RtbManager.parseAd(ad);
				LogUtil.getInstance().info(getClass(), "RB-onAdsLoaded:"+rtbAd.toString());
				try {
					prevRtbRef = rtbRef;
					rtbRef = null;
					prevRtbRef.get().loadAd(rtbAd);
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
					tryNextAd();
				}
			}
			@Override
			public void onNativeAdLoaded(JSONObject ad) {}
			@Override
			public void onAdSkipped() {}
			@Override
			public void onAdsCount(int count) {}
		};
		
	}

	/**
	 * Rebuilds adTypes from scratch; it is called once at construction and again by query() only
	 * when the list is empty.
	 */
	private void buildAdList(){
		adTypes.clear();

		// A fixed size always forces the single exchange type "20", and test mode forces the
		// native type "10". Otherwise the platform list replaces adTypes, and it may come back
		// empty.
		if (width > 0 && height > 0) adTypes.add("20");
		else if(manager.testMode) adTypes.add("10");
		else adTypes = PlatformManager.getInstance().getBannerOrder();
		
		// An empty or null list is only skipped for logging here; query() checks again and fails.
		if(adTypes == null || adTypes.size() == 0){
			return;
		}
		
		LogUtil.getInstance().debug(getClass(), "adlibAdList:"+adTypes.size());
		for(int i = 0; i < adTypes.size(); i++){
			LogUtil.getInstance().debug(getClass(), "adlibAdList["+i+"]:"+adTypes.get(i));
		}
	}
	
	@Override
	public void query() {
		LogUtil.getInstance().debug(getClass(), "------------query banner-----------");

		// Guard against overlapping queries: a second query() while one is running does nothing.
		if(querying) return;
		querying = true;

		adIndex = 0;
		//media key
		if(manager != null) adKey = manager.getAdlibKey();
		// With no manager or no key there is nothing to request, so failed() clears querying and
		// reports at once.
		if(adKey == null	){
			failed();
			return;
		}

		nativeLoader.mediaKey = adKey;
		exchangeLoader.mediaKey = adKey;
		dravibexLoader.mediaKey = adKey;
		rtbLoader.mediaKey = adKey;
		
		// Pending views from an earlier attempt lose their refs but stay in the layout; the prev*
		// refs for the shown ad are kept so it stays visible.
		if(nativeRef != null){
			nativeRef.clear();
			nativeRef = null;
		}
		
		if(exchangeRef != null){
			exchangeRef.clear();
			exchangeRef = null;
		}

		if(dravibexRef != null){
			dravibexRef.clear();
			dravibexRef = null;
		}

		if(rtbRef != null){
			rtbRef.clear();
			rtbRef = null;
		}
		
		// The list is rebuilt only when empty, so a platform order fetched by an earlier query is
		// reused.
		if(adTypes == null || adTypes.size() ==0){
			buildAdList();
		}
		
		if(adTypes == null || adTypes.size() ==0){
			failed();
		}else{
			queryAd();
			
			// Starts the waterfall at the first entry; later entries are reached only through
			// tryNextAd().
			loadAd(adIndex);
		}
	}
	
	private void loadAd(int index){
		try {
			int heightDp;
			// Example: a 320x100 banner gets a 100 dp row, an auto-sized one 50 dp, and dpToPx
			// converts that to pixels for the full-width layout params.
			if(width > 0 && height > 0) heightDp = height;
			else heightDp = 50;
			PlatformManager.getInstance();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PlatformManager.dpToPx(hostContext, heightDp));
			
			// Each entry in adTypes is parsed as an int and picks one banner kind: 10 native, 20
			// exchange, 30 dravibex, 40 rtb. A non-numeric entry throws, is caught below and fails
			// the whole query instead of moving on to the next type.
			switch (Integer.parseInt(adTypes.get(index))) {
				case 10:
					// get() is checked right after the view is created and wrapped; a null there
					// fails the query rather than trying the next type.
					nativeRef = new WeakReference<AdlibAdBannerNative>(new AdlibAdBannerNative(this, hostContext, adKey));
					if (nativeRef.get() != null) {
						nativeRef.get().setLayoutParams(lp);
						// Views start INVISIBLE and are added before the request, so the layout
						// keeps its place. The dravibex view is left visible.
						nativeRef.get().setVisibility(INVISIBLE);
						addView(nativeRef.get());
						nativeLoader.load();
					}else failed();
					break;
				case 20:
					// The sized view and the sized request are used only when width and height are
					// both non-zero.
					if(width == 0 || height == 0) exchangeRef = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, hostContext, adKey));
					else exchangeRef = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, hostContext, adKey, width, height));
					
					if (exchangeRef.get() != null) {
						exchangeRef.get().setLayoutParams(lp);
						exchangeRef.get().setVisibility(INVISIBLE);
						addView(exchangeRef.get());
						if(width == 0 || height == 0) exchangeLoader.load(1);
						else exchangeLoader.loadSized(1, width, height);
					}else failed();
					break;
				case 30:
					dravibexRef = new WeakReference<AdlibAdBannerDravibex>(new AdlibAdBannerDravibex(this, hostContext, adKey));
					if (dravibexRef.get() != null) {
						dravibexRef.get().setLayoutParams(lp);
						addView(dravibexRef.get());
						dravibexLoader.requestAd(1);
					}else failed();
					break;
				case 40:
					rtbRef = new WeakReference<AdlibAdBannerRtb>(new AdlibAdBannerRtb(this, hostContext, adKey));
					if (rtbRef.get() != null) {
						rtbRef.get().setLayoutParams(lp);
						rtbRef.get().setVisibility(INVISIBLE);
						addView(rtbRef.get());
						rtbLoader.loadAd(3, 1);
					}else failed();
					break;
				// An unknown numeric code fails the whole query without trying the remaining
				// types.
				default:
					failed();
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			failed();
		}
	}
	
	@Override
	public void clearAdView() {
		// Child ad views are removed before the superclass clears its own state.
		removeAllViews();

		super.clearAdView();
	}
	
	@Override
	public void failed() {
		// Clearing querying first lets the next query() run after a failure.
		querying = false;
		
		super.failed();
	}
	
	// Moves on to the next ad type in the list, or fails when none is left.
	public final void tryNextAd(){
		// Posting to the main looper runs the next load on the UI thread after the current
		// callback returns. Example: with adTypes [10, 20] at index 0, an error loads index 1; a
		// second error finds 1 not below 1 and calls failed().
		new Handler(Looper.getMainLooper()).post(new Runnable()	{
			@Override
			public void run() {
				if (adIndex < adTypes.size() - 1) {
					adIndex++;
					loadAd(adIndex);
				} else {
					failed();
				}
			}
		});

	}
	
	/**
	 * Only the three named animation types start an animation; any other type, or no manager,
	 * leaves the view as is.
	 */
	public final void animateView(View view) {
		if (manager == null)
			return;

		if (manager.animationType == AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT) {
			// Slides the view in from one parent width to the left over 300 ms and keeps it at the
			// end position.
			TranslateAnimation trans = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f);
			trans.setDuration(300);
			trans.setFillAfter(true);
			view.startAnimation(trans);
		} else if (manager.animationType == AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT) {
			// Mirror of the slide above, entering from one parent width to the right.
			TranslateAnimation trans = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f);
			trans.setDuration(300);
			trans.setFillAfter(true);
			view.startAnimation(trans);
		} else if (manager.animationType == AdlibManagerCore.AdlibAnimationType.ROTATE) {
			// Scales the width from 1 to 0 about the view's centre (type 1 is RELATIVE_TO_SELF);
			// with two reverse repeats it runs 1 to 0, back to 1 and to 0 again, 200 ms each, and
			// fillAfter false restores the full view.
			ScaleAnimation rotate = new ScaleAnimation(1.f, 0.f, 1.f, 1.f, 1,
					0.5f, 1, 0.5f);
			rotate.setRepeatCount(2);
			rotate.setRepeatMode(Animation.REVERSE);
			rotate.setDuration(200);
			rotate.setFillAfter(false);
			view.startAnimation(rotate);
		}
	}
	
	/**
	 * adOwner values map to refresh times: 1 exchange, 2 native, 3 dravibex, 4 rtb. Any other value
	 * keeps the current refresh interval, but gotAd() is still called.
	 */
	public final void onAdResult(int adOwner) {
		// Clearing querying here lets the next refresh start a new query.
		querying = false;
		if(manager != null){
			if(adOwner == 1){
				manager.setRefreshSeconds(manager.platformSettings.getExchangeRefreshTime());
			}else if(adOwner == 3){
				manager.setRefreshSeconds(manager.platformSettings.getDravibexRefreshTime());
			}else if(adOwner == 2){
				manager.setRefreshSeconds(manager.platformSettings.getNativeRefreshTime());
			}else if(adOwner == 4){
				manager.setRefreshSeconds(manager.platformSettings.getRtbRefreshTime());
			}
		}
		
		gotAd();
	}
	
	/*******************************
	 * 	public
	 * *****************************/
	public final void reloadManager(){
		// Asks the manager to reset its next refresh time; does nothing without a manager.
		if(manager != null) manager.resetNextTime();
	}
	
	/*******************************
	 * 	lifecycle
	 * *****************************/
	@Override
	public void onPause() {
		try{
			// Only views that have shown an ad get lifecycle calls; an exception in one call skips
			// the calls after it.
			if(prevDravibexRef != null && prevDravibexRef.get() != null) prevDravibexRef.get().onPause();
			
			if(prevNativeRef != null && prevNativeRef.get() != null) prevNativeRef.get().onPause();
			
			if(prevExchangeRef != null && prevExchangeRef.get() != null) prevExchangeRef.get().onPause();	
			
			if(prevRtbRef != null && prevRtbRef.get() != null) prevRtbRef.get().onPause();	
			
		} catch(Exception ignore){
		}		
	}

	@Override
	public void onResume() {
		try{
			// Resumes the shown views in the same order as onPause.
			if(prevDravibexRef != null && prevDravibexRef.get() != null) prevDravibexRef.get().onResume();
			
			if(prevNativeRef != null && prevNativeRef.get() != null) prevNativeRef.get().onResume();
			
			if(prevExchangeRef != null && prevExchangeRef.get() != null) prevExchangeRef.get().onResume();			
			
			if(prevRtbRef != null && prevRtbRef.get() != null) prevRtbRef.get().onResume();	
			
		} catch(Exception ignore){
		}
	}
	
	@Override
	public void onDestroy() {
		try{
			//clear the references
			if(prevNativeRef != null){
				prevNativeRef.clear();
				prevNativeRef = null;
			}
			
			if(prevExchangeRef != null){
				prevExchangeRef.clear();
				prevExchangeRef = null;
			}
			
			if(prevDravibexRef != null){
				prevDravibexRef.clear();
				prevDravibexRef = null;
			}
			
			if(prevRtbRef != null){
				prevRtbRef.clear();
				prevRtbRef = null;
			}

			// Pending views are released too, so a loader answering after destroy finds no view to
			// fill.
			if(nativeRef != null){
				nativeRef.clear();
				nativeRef = null;
			}
			
			if(exchangeRef != null){
				exchangeRef.clear();
				exchangeRef = null;
			}

			if(dravibexRef != null){
				dravibexRef.clear();
				dravibexRef = null;
			}
			
			if(rtbRef != null){
				rtbRef.clear();
				rtbRef = null;
			}
			
		}catch(Exception ignore){
		}
		
		// Each loader's listener is nulled before its manager is released, so the loaders no
		// longer hold references back into this banner.
		try{
			if(dravibexLoader != null){
				dravibexLoader.adListener = null;
				DravibexManager.getInstance().release();
			}

			if(nativeLoader != null){
				nativeLoader.listener = null;
				NativeAdManager.getInstance().release();
			}

			if(exchangeLoader != null){
				exchangeLoader.listener = null;
				AdRequester.getInstance().release();
			}

			if(rtbLoader != null){
				rtbLoader.listener = null;
				RtbManager.getInstance().release();
			}
		}catch(Exception ignore){
		}
	}
	
}

/*
 * Requests one interstitial ad by walking an ordered list of source codes, with one loader per
 * source, and reports the first usable result to a handler. The constructors build the list and
 * all four loaders, and each loader's listener feeds the shared tryNextAd and onAdLoaded.
 * requestAd or requestAdWithSize fetches the key, gives it to every loader and starts at index 0;
 * each error or rejected result advances adIndex, so sources are tried one after another. Native
 * and RTB results count only when their image or video is already cached, and dravibex results
 * only when an engine path and pak_path exist. The loading flag, cleared by onAdLoaded or
 * onAllFailed, blocks overlapping requests.
 */
package com.rentanix.adnext.platform.interstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.AdlibManagerCore;
import com.rentanix.adnext.exad.AdLoadListener;
import com.rentanix.adnext.exad.AdLoader;
import com.rentanix.adnext.dravibex.AdListener;
import com.rentanix.adnext.nativead.NativeAdListener;
import com.rentanix.adnext.nativead.NativeAdLoader;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adnext.platform.AdConstants;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.rtb.RtbAdLoader;
import com.rentanix.adnext.rtb.RtbManager;
import com.rentanix.adnext.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

/**
 * Tries ad sources in the order of adList: 11 native, 21 exchange, 31 dravibex, 41 RTB. Any loader
 * failure moves to the next entry. The first success sends what = 1 to the handler. An exhausted
 * list sends what = -1.
 */
public final class InterstitialRequest extends BaseInterstitialAd
{
    /**
     * Position in adList of the source being tried; reset to 0 at construction and at the start of
     * each load.
     */
    private int adIndex = 0;
    private Context context;
    private String adlibKey;
    /**
     * Source codes as strings, parsed with Integer.parseInt when tried; outside test mode the
     * field is replaced by the list PlatformManager returns.
     */
    private ArrayList<String> adList = new ArrayList<String>();
    private boolean loading = false;
    private Handler handler = null;

    private AdlibManagerCore adlibManager;
    private boolean noDravibex = false;
    private boolean houseAd = false;
    /**
     * adMode holds the code of the source now being tried and goes into the success message;
     * adWidth and adHeight stay -1 until requestAdWithSize sets them.
     */
    private int adMode = 0, adWidth= -1, adHeight= -1;

    private NativeAdLoader nativeAdLoader;
    private AdLoader exAdLoader;
    private com.rentanix.adnext.dravibex.DravibexAdLoader dravibexAdLoader;
	private RtbAdLoader rtbAdLoader;

    /**
     * Passed to the native loader's requestAd each time the native source is tried.
     */
    public boolean preload = false;

    /**
     * houseAd is always false with this constructor.
     */
    public InterstitialRequest(Context context, AdlibManagerCore adlibManager, boolean noDravibex)
    {
        this.context = context;
        this.adlibManager = adlibManager;
        this.noDravibex = noDravibex;

        // houseAd
        houseAd = false;

        initAdLoaders();

    }

    /**
     * Same as the three-argument constructor, except that every loader receives the caller's
     * houseAd value.
     */
    public InterstitialRequest(Context context, AdlibManagerCore adlibManager, boolean noDravibex, boolean houseAd)
    {
        this.context = context;
        this.adlibManager = adlibManager;
        this.noDravibex = noDravibex;

        // houseAd
        this.houseAd = houseAd;

        initAdLoaders();
    }

    /**
     * adlibManager is read here for testMode, so it must be non-null at construction even though
     * loadAds checks it for null. In test mode every loader gets adType 1 in place of its source's
     * mode constant.
     */
    private void initAdLoaders()
    {
        adIndex = 0;
        buildAdList();

        nativeAdLoader = new NativeAdLoader(this.context);
        nativeAdLoader.houseAd = this.houseAd;
        if (adlibManager.testMode)
        {
        	nativeAdLoader.adType = 1;
        }else {
        	nativeAdLoader.adType = AdConstants.SDK_NATIVE_AD_MODE;
        }

        // For native results, onError and a rejected onAdsLoaded both move on to the next source;
        // the other three callbacks do nothing, so they neither report success nor advance the
        // list.
        nativeAdLoader.listener = new NativeAdListener() {

            @Override
            public void onError(int errcode) {

                LogUtil.getInstance().info(getClass(), "NI-onError:" + errcode);
                tryNextAd();
            }

            @Override
            public void onAdSkipped() {

            }

            @Override
            public void onNativeAdLoaded(JSONObject json) {

            }

            @Override
            public void onAdsCount(int code) {

            }

            @Override
            public void onAdsLoaded(JSONObject json) {
                boolean bResult = false;

                // data check
                try
                {
                    LogUtil.getInstance().info(getClass(), "NI-onAdsLoaded:" + json.toString());

                    NativeAdManager manager = NativeAdManager.getInstance();
                    AdlibNativeCommon adinfo = manager.parseAd(json);

					// A video banner is accepted only if videoUrl is set, a cached file exists and
					// a MediaPlayer accepts that file as its data source; a null videoUrl or a
					// missing cached file leaves bResult false.
					if (adinfo instanceof AdlibNativeBannerV)
					{
						AdlibNativeBannerV ad = (AdlibNativeBannerV) adinfo;

						if (ad.videoUrl != null)
						{
							NativeAdManager nativeAdManager = NativeAdManager.getInstance();
							String filePath = nativeAdManager.getCachedFile(ad.videoUrl);

							if (filePath != null)
							{
								// check if the video file can be played.
								try
								{
									// The player only probes whether the file can be played: it is
									// registered with the manager, given the file descriptor, then
									// unregistered, and it is not started here.
									MediaPlayer mp = new MediaPlayer();
									manager.registerPlayer(mp);

									FileInputStream fis = null;
									try
									{
										nativeAdManager = NativeAdManager.getInstance();
										// The path is looked up again before opening;
										// FileInputStream throws on a null path, and the catch
										// turns that into a rejection.
										filePath = nativeAdManager.getCachedFile(ad.videoUrl);
										fis = new FileInputStream(filePath);

										mp.setDataSource(fis.getFD());
										bResult = true;

									}
									catch(Exception e)
									{
										LogUtil.getInstance().logException(getClass(), e);
									}
									finally
									{
										try
										{
											if(fis != null)
												fis.close();
										}
										catch(Exception e){}
									}

									manager.unregisterPlayer(mp);
								}
								catch(Exception e)
								{
									LogUtil.getInstance().logException(getClass(), e);
								}
							}
						}
					}
					else
					{
						// Any non-video result is cast to the image banner type; another type
						// throws ClassCastException and a null adinfo throws on ad.imageUrl, and
						// both end in tryNextAd.
						AdlibNativeBannerI ad = (AdlibNativeBannerI)adinfo;
						// native의 image file path get
						if(PlatformManager.getInstance().isImageCached(ad.imageUrl))
						{
							bResult = true;
						}
						else
						{
							LogUtil.getInstance().debug(getClass(), "NI : The image file is not saved. -> " + ad.imageUrl);
						}
					}
                }
                catch(Exception e)
                {
                    LogUtil.getInstance().logException(getClass(), e);
                }

                // Exactly one of success or next source runs per callback, whatever was thrown
                // above.
                if(bResult) onAdLoaded(json);
                else tryNextAd();
            }
        };

        exAdLoader = new AdLoader(this.context);
        exAdLoader.houseAd = this.houseAd;
        if (adlibManager.testMode)
        {
        	exAdLoader.adType = 1;
        }else {
        	exAdLoader.adType = AdConstants.SDK_EXCHANGE_AD_MODE;
        }

        // Exchange results are passed on without a content check; only an exception here, such as
        // a null json, moves on to the next source.
        exAdLoader.listener = new AdLoadListener() {

            @Override
            public void onError(int errcode) {

                LogUtil.getInstance().info(getClass(), "EI-onError:" + errcode);

                tryNextAd();
            }

            @Override
            public void onAdsLoaded(JSONObject json) {
                try
                {
                    LogUtil.getInstance().info(getClass(), "EI-onAdsLoaded:" + json.toString());

                    onAdLoaded(json);
                }
                catch (Exception e)
                {
                    LogUtil.getInstance().logException(getClass(), e);
                    tryNextAd();
                }
            }
        };

        dravibexAdLoader = new com.rentanix.adnext.dravibex.DravibexAdLoader(this.context);
        dravibexAdLoader.houseAd = this.houseAd;
        if (adlibManager.testMode)
        {
        	dravibexAdLoader.adType = 1;
        }else {
        	dravibexAdLoader.adType = AdConstants.SDK_DRAVIBEX_AD_MODE;
        }

        // Dravibex results need a non-null engine zip path and a pak_path entry; json.getString
        // throws JSONException when pak_path is missing, which counts as not ready.
        dravibexAdLoader.adListener = new AdListener() {

            @Override
            public void onError(int errcode) {

                LogUtil.getInstance().info(getClass(), "GI-onError:" + errcode);

                tryNextAd();
            }

            @Override
            public void onAdsLoaded(JSONObject json) {
                boolean isReady = false;

                try
                {
                    LogUtil.getInstance().info(getClass(), "GI-onAdsLoaded:" + json);

                    // 엔진 유무를 확인한다.
                    String a_ver  = AdlibConfig.getInstance().getEngineZipPath();

                    LogUtil.getInstance().debug(getClass(),"i ver >>> " + Integer.toString(1127));
                    LogUtil.getInstance().debug(getClass(),"i path >>> " + a_ver);
                    LogUtil.getInstance().debug(getClass(),"i pakpath >>> " + json.getString("pak_path"));

                    if(a_ver != null && json.getString("pak_path") != null)
                    	isReady = true;
                }
                catch(Exception e)
                {
                    LogUtil.getInstance().logException(getClass(), e);
                }

                if(isReady) onAdLoaded(json);
                else tryNextAd();
            }
        };

        // RTB
        rtbAdLoader = new RtbAdLoader( this.context );
        rtbAdLoader.houseAd = this.houseAd;
        if (adlibManager.testMode)
		{
        	rtbAdLoader.adType = 1;
		}else {
			rtbAdLoader.adType = AdConstants.SDK_RTB_AD_MODE;
		}
        // RTB results are parsed by RtbManager but checked the same way as native ones, with the
        // video cache lookup and the player probe going through NativeAdManager.
        rtbAdLoader.listener = new NativeAdListener() {

            @Override
            public void onError(int errcode) {

                LogUtil.getInstance().info(getClass(), "RI-onError:" + errcode);
                tryNextAd();
            }

            @Override
            public void onAdSkipped() {

            }

            @Override
            public void onNativeAdLoaded(JSONObject json) {

            }

            @Override
            public void onAdsCount(int code) {

            }

            @Override
            public void onAdsLoaded(JSONObject json) {
                boolean bResult = false;

                try
                {
                    LogUtil.getInstance().info(getClass(), "RI-onAdsLoaded:" + json.toString());

                    RtbManager rtbManager = RtbManager.getInstance();
                    AdlibNativeCommon adinfo = rtbManager.parseAd(json);

	                if (adinfo instanceof AdlibNativeBannerV)
	                {
		                AdlibNativeBannerV ad = (AdlibNativeBannerV) adinfo;

		                if (ad.videoUrl != null)
		                {
			                NativeAdManager nativeAdManager = NativeAdManager.getInstance();
			                String filePath = nativeAdManager.getCachedFile(ad.videoUrl);

			                if (filePath != null)
			                {
				                // check if the video file can be played.
				                try
				                {
					                MediaPlayer mp = new MediaPlayer();
					                nativeAdManager.registerPlayer(mp);

					                FileInputStream fis = null;
					                try
					                {
						                nativeAdManager = NativeAdManager.getInstance();
						                filePath = nativeAdManager.getCachedFile(ad.videoUrl);

						                fis = new FileInputStream(filePath);

						                mp.setDataSource(fis.getFD());
						                bResult = true;

					                }
					                catch (Exception e)
					                {
						                LogUtil.getInstance().logException(getClass(), e);
					                }
					                finally
					                {
						                try
						                {
							                if (fis != null)
								                fis.close();
						                }
						                catch (Exception e)
						                {
						                }
					                }

					                nativeAdManager.unregisterPlayer(mp);
				                }
				                catch (Exception e)
				                {
					                LogUtil.getInstance().logException(getClass(), e);
				                }
			                }
		                }
	                }
	                else
	                {
		                AdlibNativeBannerI ad = (AdlibNativeBannerI) adinfo;
		                // native의 image file path get
		                if (PlatformManager.getInstance().isImageCached(ad.imageUrl))
		                {
			                bResult = true;
		                }
		                else
		                {
			                LogUtil.getInstance().debug(getClass(), "RI : The image file is not saved. -> " + ad.imageUrl);
		                }
	                }
                }
                catch(Exception e)
                {
                    LogUtil.getInstance().logException(getClass(), e);
                }

                if(bResult) onAdLoaded(json);
                else tryNextAd();
            }
        };
    }

    /**
     * Test mode tries only codes 11 and 21 in random order, for example [21, 11], which asks the
     * exchange source first; otherwise the order comes from PlatformManager.
     */
    private void buildAdList()
    {
        adList.clear();

        if (adlibManager.testMode)
        {
            adList.add("11");
            adList.add("21");
            Collections.shuffle(adList);
        }
        else
        {
            adList = PlatformManager.getInstance().getInterstitialOrder();
        }

        // ArrayList.remove(Object) takes out only the first matching entry, so a list holding "31"
        // twice keeps one.
        if (noDravibex)
        {
            // Removes the dravibex source (code 31) when dravibex is disabled for this request
            // object.
            adList.remove("31");
        }

        if (adList != null && adList.size() != 0)
        {
            LogUtil.getInstance().debug(getClass(), "InterstitialPreRequest adlibAdList:" + adList.size());

            for (int i = 0; i < adList.size(); i++)
            {
                LogUtil.getInstance().debug(getClass(), "InterstitialPreRequest adlibAdList[" + i + "]:" + adList.get(i));
            }
        }
    }

    /**
     * Ignored while a load is running. A size set by an earlier requestAdWithSize stays in adWidth
     * and adHeight, so the exchange source keeps requesting that size.
     */
    public void requestAd(Handler handler)
    {
        if (loading) return;
        loading = true;
        this.handler = handler;

        // query
        loadAds();
    }

    // 풀팝 사이즈 지원용
    public void requestAdWithSize(Handler handler, int width, int height)
    {
        // Only a width and a height both above 0 switch the exchange source to loadSized; the
        // other sources ignore the size.
        if (loading) return;
        loading = true;
        this.handler = handler;
        adWidth = width;
        adHeight = height;

        // query
        loadAds();
    }

    private void loadAds()
    {
        LogUtil.getInstance().debug(getClass(), "------------query (Interstitial View) -----------");

        if (adlibManager != null)
        {
            adlibKey = adlibManager.getAdlibKey();
        }

        // Without a manager the key from an earlier load is reused; a null key ends the request
        // with the failure message.
        if (adlibKey == null)
        {
            onAllFailed();
            return;
        }

        // The key is given to all four loaders on every load, so a key change in the manager
        // reaches each of them.
        nativeAdLoader.mediaKey = adlibKey;
        exAdLoader.mediaKey = adlibKey;
        dravibexAdLoader.mediaKey = adlibKey;
        rtbAdLoader.mediaKey = adlibKey;
        // The list is rebuilt only when it is null or empty, so a list built earlier, including a
        // shuffled test order, is reused across requests.
        if(adList == null || adList.size() == 0){
        	buildAdList();
        }
        if (adList == null || adList.size() == 0)
        {
            onAllFailed();
            return;
        }
        else
        {
            // Every load starts again from the first source, whatever index the previous load
            // reached.
            adIndex = 0;
            requestAdAt(adIndex);
        }
    }

    private void requestAdAt(int listIndex)
    {
        try
        {
            // A non-numeric entry throws NumberFormatException and, like an unknown code in the
            // default branch, ends the whole request instead of trying the next source.
            adMode = Integer.parseInt(adList.get(listIndex));
            switch (adMode)
            {
                case 11:
                    nativeAdLoader.requestAd(preload);
                    break;

                case 21:

                    // 풀팝 사이즈 지원용
                    if(adWidth > 0 && adHeight > 0)
                    {
                        exAdLoader.loadSized(2, adWidth, adHeight);
                    }
                    else
                    {
                        exAdLoader.load(2);
                    }
                    break;

                case 31:
                    dravibexAdLoader.requestAd(2);
                    break;
                case 41:
	                rtbAdLoader.loadAdIfEnabled();
                    break;
                default:
                    onAllFailed();
                    break;

            }

        }
        catch(Exception e)
        {
            LogUtil.getInstance().logException(getClass(), e);
            onAllFailed();
        }
    }

    public void tryNextAd()
    {
        // Moves on only while entries remain: with three entries, failures at index 0 and 1 lead
        // to tries at 1 and 2, and a failure at 2 sends -1.
        if(adIndex < adList.size() -1)
        {
            adIndex++;
            requestAdAt(adIndex);
        }
        else
        {
            onAllFailed();
        }
    }

    public void onAdLoaded(Object data)
    {
        // Cleared before sending, so a new request made from the handler is accepted.
        loading = false;

        try
        {
            // With a null handler, or when building the message throws, nothing is sent, but
            // loading is already cleared.
            if (handler != null)
            {
                // The message object holds adMode (the code that succeeded, for example 21), the
                // loader's JSON as adData, and adDate in milliseconds since the epoch.
                JSONObject dataObj = new JSONObject();
                dataObj.put("adMode", adMode);
                dataObj.put("adData", data);
                dataObj.put("adDate", (new Date()).getTime());

                handler.sendMessage(Message.obtain(handler, 1, dataObj));
            }
        }catch(Exception e){

        }
    }

    private void onAllFailed()
    {
        // Reached from loadAds and requestAdAt as well as after the last source, so what = -1 can
        // also mean a missing key or an unusable list entry.
        loading = false;

        if (handler != null)
        {
            handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
        }
    }
}

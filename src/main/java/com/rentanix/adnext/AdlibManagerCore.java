/*
 * Runs a banner ad rotation for an app screen. onCreate performs one-time, process-wide setup on
 * the first manager: device id, GAID or fallback id, user agent, image cache and carrier name. It
 * then calls startAds when a key is already set. A WatchdogThread loop ticks about once a second,
 * calling loadAds or loadSizedAds and then requestNextPage. requestNextPage walks the pages list
 * and posts each due platform key to messageHandler. On the handler's thread, processAdEvent turns
 * the key into a sub view, caches it and queries it. Failures are counted in the static
 * failStreak; a full round of failures sends BANNER_FAILED, delays the next request and shows the
 * backfill view.
 */
package com.rentanix.adnext;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rentanix.adnext.dlg.AdlibDialogAd;
import com.rentanix.adnext.dlg.DialogManager;
import com.rentanix.adnext.platform.AdConstants;
import com.rentanix.adnext.platform.PlatformConfig;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.GaidFetchTask;
import com.rentanix.adnext.platform.banner.AdlibAdBanner;
import com.rentanix.adnext.platform.nativeads.AdlibNativeLoader;
import com.rentanix.adnext.util.LogUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Adlib 광고 관리 클래스.
 * 
 */
public abstract class AdlibManagerCore {

    /**
     * 광고 에러.
     */
    public static final int DID_ERROR = -1;

    /**
     * 광고 성공.
     */
    public static final int DID_SUCCEED = 1;
    
    /**
     * 광고 클릭.
     */
    public static final int DID_CLICK = 2;
    
    /**
     * 플랫폼 바인딩 연속 실패 횟수
     */
    public static int failStreak = 0;
    
    /**
     * 배너 광고 실패
     */
    public static final int BANNER_FAILED = -2;
    
    /**
     * 전면 광고 실패
     */
    public static final int INTERSTITIAL_FAILED = 8526;
    
    /**
     * 전면 광고 닫힘
     */
    public static final int INTERSTITIAL_CLOSED = 8527;
    
    /**
     * 전면 광고 보여줌
     */
    public static final int INTERSTITIAL_SHOWED = 8528;
    
	/**
	 * Set by onCreate. The container setters return early while it is null, and addSurfaceToRoot
	 * casts it to Activity.
	 */
	protected Context context = null;
    protected String adlibKey;
    
    /**
     * 배너 애니메이션.
     */
    public AdlibAnimationType animationType = AdlibAnimationType.NONE;

    /**
     * 테스트 모드 여부.
     */
	public boolean testMode = false;
    
    
    protected Handler handler = null;
    protected Handler secondaryHandler = null;
    
    protected boolean enabled = false;
    
    /**
     * "-100" marks that no platform is current. requestNextPage and processAdEvent skip a key
     * equal to this, except "7" and "711", and destroyAdsContainer resets it to "-100".
     */
    protected String currentPlatform = "-100";
    /**
     * Recorded by processAdEvent just before the chosen sub view is queried.
     */
    protected String lastPlatform = "-100";
    
    protected AdlibAdViewContainer adsContainer = null;
    
    /**
     * Seconds between refreshes used by scheduleNext; 0 makes it fall back to currentDelay, the
     * delay of the last page dispatched.
     */
    protected int refreshSeconds = 0;
    /**
     * Index of the next page to dispatch; requestNextPage wraps it back to 0 after the last page.
     */
    protected int pageIndex = 0;
    /**
     * Wall-clock time in milliseconds before which requestNextPage does nothing; 0 makes the next
     * call proceed at once.
     */
    protected long nextRequestTime = 0;    
    /**
     * Delay of the last dispatched page in milliseconds (delaySeconds * 1000).
     */
    protected long currentDelay = 0;
    /**
     * Seconds to wait after every page in a round has failed; setBannerFailDelayTime keeps it at 1
     * or more.
     */
    protected long bannerFailDelay = 10;    
    protected View backfillView = null;
    /**
     * When true, binding a container passes pages.size() to setAdsCount.
     */
    protected boolean pagesLoaded = false;
    
    /**
     * Rotation order of platform keys and their delays, cycled by requestNextPage.
     */
    protected ArrayList<Page> pages = new ArrayList<Page>();        
    
    protected ArrayList<String> platformKeys = new ArrayList<String>();
    protected int adIndex = -1;
    protected ArrayList<String> dynamicBannerKeys = new ArrayList<String>();
    protected ArrayList<String> dynamicIntersKeys = new ArrayList<String>();
    protected int dynamicIndex = -1;
    
    protected Timer timer = null;
    protected TimerTask timerTask = null;
    
    protected int bannerMode = 1;
    protected int retryAttempts = 0;
    protected int refreshCount = 0;
    protected int dynamicRefreshSeconds = 0;
    
    protected Handler eventHandler = null;
    
    protected boolean paused = false;

    /**
     * Every sub view created so far, whether made from a class name or a built-in key; pause,
     * resume and destroy walk this list.
     */
    protected ArrayList<SubAdlibAdViewCore> subViews = new ArrayList<SubAdlibAdViewCore>();
    /**
     * Cache for the built-in keys ("7", "711", "-1"), so each key gets one view per manager.
     */
    protected Hashtable<String, SubAdlibAdViewCore> viewsByKey = new Hashtable<String, SubAdlibAdViewCore>();
    
    protected Handler errorHandler = null;
    /**
     * Receives error reports as what -1 with a text object, and BANNER_FAILED when a whole round
     * fails.
     */
    protected Handler adsHandler = null;

    protected boolean autoRefresh = true;
    protected boolean loading = false;
    protected boolean scheduleReady = false;
    protected int intersRefreshSeconds = 600;    

    protected JSONObject config = null;

    protected Timer refreshTimer = null;
    protected TimerTask refreshTask = null;    
    
    protected long requestTime = 0;
    protected JSONObject backfillConfig = null;

    /**
     * When both bannerWidth and bannerHeight are non-zero, the sized load and sized banner paths
     * are used; the unsized container setters reset both to 0.
     */
    protected int bannerWidth = 0;
    protected int bannerHeight = 0;
    
    /**
     * When false, requestNextPage calls cancelRefresh once the page index wraps back to 0, so the
     * list is requested only one round.
     */
    protected boolean refreshBanners = true;

    /**
     * FIFO mode
     */
    protected boolean fifo = false;
    
    protected String bannerKeyText = null;    
    protected AdlibDialogAd dialogAd = null;
    protected AdlibNativeLoader nativeAds = null;
    
    /**
     * 네트워크 오류로 인한 연속 실패 횟수
     */
    private int consecutiveFailures = 0;
    
    /**
     * The polling thread that drives requestNextPage; cancelRefresh interrupts it and clears this
     * reference.
     */
    protected WatchdogThread watchdog;
    
    protected boolean locked = false;
    protected boolean loaded = false;
    
    public PlatformConfig platformSettings = new PlatformConfig();

    protected boolean gatherGaid = true;
    
	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that builds the
	 * manager. Platform dispatch and backfill handling therefore run there rather than on the
	 * watchdog thread. Any exception from processAdEvent is swallowed.
	 */
	private Handler messageHandler = 
		new Handler() {
	
		@Override
		public final void handleMessage(Message msg) {
			try {
				// Turns the message code back into a key string, e.g. 711 sent by requestNextPage
				// becomes "711" again.
				final String key = Integer.toString(msg.what);
				processAdEvent(key);
			} catch(Exception exception) {
			}
		}
	};
    
    /**
     * 광고 애니메이션 타입.
     */
    public enum AdlibAnimationType {
    	NONE,
    	SLIDE_LEFT_TO_RIGHT,
    	SLIDE_RIGHT_TO_LEFT,
    	ROTATE
    }
    
    /**
     * Page.
     */
    public final class Page {
    	/**
    	 * Platform key dispatched when this page comes up, and how many seconds to wait before the
    	 * next page.
    	 */
    	public String platformKey = "";
    	public int delaySeconds = 0;
    	protected Page() {}
    }
    
    /**
     * Adlib Adview별 key값 바인딩.
     * @param key Adlib Key.
     */
    public abstract void setAdlibKey(String key);
    
    /**
     * Adlib Key 반환
     * @return Adlib Key.
     */
    public String getAdlibKey(){
    	return this.adlibKey;
    }
    
    /**
     * 기본 Adview 생성 후, 필수적으로 호출 되어야 한다. 
     * @param context Context.
     */
    public void onCreate(Context context) {
        // Serialises concurrent onCreate calls on the same manager.
        synchronized (this) {
            try {
                this.context = context;
                AdlibConfig.getInstance().context = context;
                PlatformManager platformManager = PlatformManager.getInstance();

                // Restores a previously stored advertising id so udid is available before any new
                // fetch completes.
                String savedGaid = platformManager.getRawString(context, "gaid");
                if (savedGaid != null && !savedGaid.equals("")) {
                    platformManager.udid = savedGaid;
                }

                // Only the first manager in the process claims currentCore and runs the setup
                // below; later managers skip straight to startAds.
                if (platformManager.currentCore == null) {
                    platformManager.currentCore = this;
                    platformManager.startAdEnabled = true;

                    /* 매니페스트 meta-data 설정 읽기 */
                    if (context != null) {
                        try {
                            // A missing meta-data bundle gives a NullPointerException inside the
                            // inner tries, which is swallowed. configUrl and gaidGathering then
                            // keep their previous values. NoSuchMethodError is caught separately
                            // because it is an Error, not an Exception.
                            Bundle metaData = context.getPackageManager()
                                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                            try {
                                platformManager.configUrl = metaData.getString("ADLIB_GW_URL", AdConstants.CONFIG_URL);
                                LogUtil.getInstance().debug(platformManager.getClass(),
                                        "ADLIB_GW_URL : " + platformManager.configUrl);
                            } catch (NoSuchMethodError error) {
                            } catch (Exception exception) {
                            }
                            try {
                                platformManager.gaidGathering = metaData.getBoolean("ADLIB_GAID_GATHERING", true);
                                LogUtil.getInstance().debug(platformManager.getClass(),
                                        "ADLIB_GAID_GATHERING : " + platformManager.gaidGathering);
                            } catch (NoSuchMethodError error) {
                            } catch (Exception exception) {
                            }
                        } catch (Exception exception) {
                        }
                    }

                    DialogManager.getInstance().prepare();

                    // The flag is set before the work, so the id, GAID, cache-cleaner and config
                    // setup runs at most once per process.
                    if (!PlatformManager.getInstance().configLoaded) {
                        PlatformManager.getInstance().configLoaded = true;

                        /* 단말 식별용 UUID: 파일 -> 환경설정 -> 새로 생성 순으로 구한다 */
                        Md5Hasher deviceIdentifier = Md5Hasher.getInstance();
                        // The device id is looked up in this order: the uuid.dat file, then the
                        // stored "randomUUID" preference, then a freshly generated value.
                        if (deviceIdentifier.deviceId == null) {
                            String storageDirectory = AdlibConfig.getInstance().getCommonDir();
                            boolean restored = false;
                            if (storageDirectory != null) {
                                try {
                                    String savedUuid = AdlibConfig.readFile(storageDirectory + "/uuid.dat");
                                    LogUtil.getInstance().logIfDebug(null, "opendUdidValue : " + savedUuid);
                                    // Only a 32-character value is accepted. Any exception while
                                    // reading or checking the file is swallowed, and the fallbacks
                                    // below run.
                                    if (savedUuid.length() == 32) {
                                        deviceIdentifier.deviceId = savedUuid;
                                        restored = true;
                                    }
                                } catch (Exception exception) {
                                }
                            }
                            if (!restored) {
                                deviceIdentifier.deviceId = PlatformManager.getInstance().getRawString(context, "randomUUID");
                                if (deviceIdentifier.deviceId == null || deviceIdentifier.deviceId.equals("")) {
                                    String randomUuid = UUID.randomUUID().toString();
                                    // A new random UUID is hashed with md5Hex and the result
                                    // stored, so later launches find it in preferences.
                                    deviceIdentifier.deviceId = Md5Hasher.md5Hex(randomUuid);
                                    LogUtil.getInstance().logIfDebug(null, "randomUUIDNew : " + randomUuid);
                                    LogUtil.getInstance().logIfDebug(null,
                                            "randomUUIDNew Md5 : " + deviceIdentifier.deviceId);
                                    PlatformManager.getInstance().setRawString(context, "randomUUID", deviceIdentifier.deviceId);
                                }
                                // Runs whenever the id did not come from the file, so the file is
                                // rewritten with the preference or new value for next time.
                                if (storageDirectory != null) {
                                    AdlibConfig.writeFile(storageDirectory + "/uuid.dat", deviceIdentifier.deviceId);
                                }
                            }
                        }
                        LogUtil.getInstance().logIfDebug(null, "randomUUID : " + deviceIdentifier.deviceId);

                        // With gathering on, the advertising id is fetched asynchronously by
                        // GaidFetchTask; otherwise udid falls back to the device id at once.
                        if (platformManager.gaidGathering) {
                            LogUtil.getInstance().logIfDebug(platformManager.getClass(), Md5Hasher.getInstance().deviceId);
                            new GaidFetchTask(platformManager, context).execute(new Void[0]);
                        } else {
                            platformManager.udid = Md5Hasher.getInstance().deviceId;
                        }

                        new Thread(new CacheCleaner(AdlibConfig.getInstance(), context)).start();
                        AdlibConfig.getInstance().init(context, gatherGaid);
                    }

                    /* User-Agent */
                    try {
                        if (context != null && platformManager.agent == null) {
                            // API 17 and later read the default user agent directly. Older
                            // versions build a temporary WebView to ask it and then destroy it.
                            if (Build.VERSION.SDK_INT >= 17) {
                                platformManager.agent = WebSettings.getDefaultUserAgent(context);
                            } else {
                                WebView webView = new WebView(context);
                                platformManager.agent = webView.getSettings().getUserAgentString();
                                webView.destroy();
                            }
                        }
                    } catch (Exception exception) {
                        LogUtil.getInstance().logException(platformManager.getClass(), exception);
                    }

                    /* 이미지 로더 초기화 */
                    try {
                        // The image loader is configured only once per process, with memory and
                        // disk caching on by default.
                        if (context != null && !com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
                            File cacheDirectory;
                            try {
                                cacheDirectory = new File(PlatformManager.getAdlibDir(context) + "/image");
                                if (!cacheDirectory.exists()) {
                                    cacheDirectory.mkdirs();
                                }
                                // If mkdirs failed or the path is unusable, the cache falls back
                                // to the directory returned by StorageUtils.getCacheDirectory(context, true).
                                if (!cacheDirectory.exists()) {
                                    cacheDirectory = StorageUtils.getCacheDirectory(context, true);
                                }
                            } catch (Exception exception) {
                                cacheDirectory = StorageUtils.getCacheDirectory(context, true);
                            }

                            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
                            optionsBuilder.cacheInMemory(true);
                            optionsBuilder.cacheOnDisk(true);
                            com.nostra13.universalimageloader.core.DisplayImageOptions options = optionsBuilder.build();

                            com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
                            configBuilder.defaultDisplayImageOptions(options);
                            configBuilder.diskCache(
                                    new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDirectory));
                            com.nostra13.universalimageloader.core.ImageLoaderConfiguration configuration =
                                    configBuilder.build();
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(configuration);
                        }
                    } catch (Exception exception) {
                        LogUtil.getInstance().logException(platformManager.getClass(), exception);
                    }

                    /* 통신사 정보 */
                    try {
                        // "phone" is the TELEPHONY_SERVICE name. A failure here only leaves
                        // networkOperatorName unset, and the country codes are logged only.
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                        platformManager.networkOperatorName = telephonyManager.getNetworkOperatorName();
                        LogUtil.getInstance().logIfDebug(platformManager.getClass(),
                                "getNETWORKCountryIso:" + telephonyManager.getNetworkCountryIso());
                        LogUtil.getInstance().logIfDebug(platformManager.getClass(),
                                "getSimCountryIso:" + telephonyManager.getSimCountryIso());
                    } catch (Exception exception) {
                    }
                }

                // Ads start from here only if setAdlibKey already ran before onCreate.
                if (adlibKey != null) {
                    startAds(this.context);
                }
                
            } catch(Exception exception) {
                LogUtil.getInstance().logExceptionIfDebug(getClass(), exception);
            }
        }
    }

    /**
     * setAdlibKey(String key) 호출 후, 광고 요쳥 관련 초기화 함수. 
     * @param context Activity Context.
     */
    protected abstract void startAds(Context context);
    
    /**
     * Activity에서 Resume 함수를 호출해야 한다.
     * @param context Activity Context.
     */
    public abstract void onResume(Context context);
    
    /**
     * Activity에서 Resume 함수를 호출해야 한다.
     * @param context Activity Context.
     * @param eventHandler Event Handler.
     */
    public abstract void onResume(Context context, Handler eventHandler);
    
    /**
     * Activity에서 Pause 함수를 호출해야 한다.
     * @param context Activity Context.
     */
    public abstract void onPause(Context context);
    
    /**
     * Activity에서 OnDestroy 함수를 호출해야 한다.
     * @param context Activity Context.
     */
    public abstract void onDestroy(Context context);
    
    /**
     * 광고를 로딩한다.
     */
    protected abstract void loadAds();
    
    /**
     * 가변적인 사이즈의 광고를 로딩한다.
     */
    protected abstract void loadSizedAds();
    
    /**
     * 새로운 광고를 요청한다. (내부 함수)
     */
    protected abstract void refreshAds();
    
    /**
     * 루트 뷰에 SurfaceView가 없으면 크기 0의 숨겨진 SurfaceView를 추가한다.
     */
    protected final void addSurfaceToRoot() {
        try {
            // Requires the context to be an Activity; otherwise the cast throws and is logged.
            // Only direct children of the content view are checked for a SurfaceView.
            ViewGroup rootView = ((ViewGroup)((Activity) this.context).findViewById(android.R.id.content));
            if (rootView != null) {
                LogUtil.getInstance().dumpViewTree(rootView, "rootView");
                boolean surfaceFound = false;
                for (int index = 0; index < rootView.getChildCount(); index++) {
                    View view = rootView.getChildAt(index);
                    if (view instanceof SurfaceView) {
                        surfaceFound = true;
                        break;
                    }
                }
                if (!surfaceFound) {
                    SurfaceView surfaceView = new SurfaceView(this.context);
                    // Zero size and GONE, so the added surface takes no space and is not visible.
                    surfaceView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                    surfaceView.setVisibility(View.GONE);
                    rootView.addView(surfaceView);
                }
            }            
        } catch(Exception exception) {
            LogUtil.getInstance().logExceptionIfDebug(getClass(), exception);
        }
    }
    
    /**
     * 테스트 모드를 지정한다.
     * @param enable 테스트 모드 여부.
     */
    public void setAdlibTestMode(boolean enable) {
    	this.testMode = enable;
    }
    
    /**
     * 이벤트 수신 함수.
     * @param eventMessage 이벤트 메시지.
     */
    public void onAdEvent(String eventMessage) {
    	
    }
    
    /**
     * Due pages are dispatched in order and the index and next due time advanced. With pages [A
     * delay 10, B delay 20] at time T, A is sent and the next request is due at T+10000. At that
     * point B is sent, the index wraps to 0, and the next is due at T+30000. This runs on the
     * watchdog thread, so the platform key is posted to messageHandler rather than handled here.
     */
    private void requestNextPage() {
		long time = new java.util.Date().getTime();
		
		if (time >= nextRequestTime) {
			int pageIndex = this.pageIndex;
			
			// When the network is down, a failure is counted and the next attempt is retried 5 s
			// later. The watchdog stops after 3 consecutive failures. The backfill is shown on the
			// main thread, because the watchdog calls this from its own thread.
			if(!PlatformManager.getInstance().isNetworkConnected(context)){
    			// A successful connectivity check below resets this count, so only back-to-back
    			// network failures stop the watchdog.
    			consecutiveFailures++;
				nextRequestTime = time + 5000;
				if (adsHandler != null) {
		            adsHandler.sendMessage(Message.obtain(adsHandler,-1,
		                    "Network Error"));
	            }
				messageHandler.post(new Runnable() {
					public void run() {
						onCycleFinished();
					}
				});
    			return;
    		}
			consecutiveFailures = 0;
			
			// With no pages loaded yet, it checks again in 5 seconds.
			if(pages.size() <= pageIndex) {
		        nextRequestTime = time + 5000;
		        return;
		    }
		    
			if(pages.size() > pageIndex) {
				Page page = pages.get(pageIndex);
				currentDelay = page.delaySeconds * 1000;
    	    	
    	        pageIndex++;
    	    	if(pages.size() > pageIndex) {
		            this.pageIndex = pageIndex;
		        } else {
		            this.pageIndex = 0;
		        }
    	    	
    	        nextRequestTime = time + currentDelay;
    	        
            	String next = page.platformKey;
            	String current = this.currentPlatform;

            	// A key equal to the current platform is not re-sent, except "7" and "711". The
            	// page still advances and its delay still applies.
            	if ((!next.equals(current)) || next.equals("7") || next.equals("711")) {
            		if(context != null) {
                		// The key must parse as an int; a non-numeric key throws here. On the
                		// watchdog thread that ends the loop through run's outer catch. With a
                		// null context the page advances but nothing is dispatched.
                		messageHandler.sendEmptyMessage(Integer.parseInt(next));
            		}
            	}
                
    	    	if (!this.refreshBanners && this.pageIndex == 0) {
    	    		this.cancelRefresh();
    	    	}
		    	return;
    	    } else {
                this.pageIndex = 0;
    	    	return;
    	    }
		}
	}
    
    public final void cancelRefresh() {
    	try {
	    	// For "7" and "711" the due time is kept; for any other platform it is cleared. A null
	    	// currentPlatform throws, and the catch clears it too.
	    	if (!this.currentPlatform.equals("7") && !this.currentPlatform.equals("711")) {
	    		this.nextRequestTime = 0;
	    	}
    	} catch(Exception exception) {
    		this.nextRequestTime = 0;
    	}
    	
		// Interrupting wakes the watchdog from sleep so its loop exits; nothing calls
		// requestNextPage periodically until another watchdog runs.
		if (watchdog != null) {
			watchdog.interrupt();
			watchdog = null;
		}
    }
    
    public final void pauseSubViews() {
    	// Forwards the pause to every created sub view, including class-made views not held in
    	// viewsByKey.
    	for (int index=0, count=subViews.size(); index<count; index++) {
        	subViews.get(index).onPause();
        }
    }
    
    public final void resumeSubViews() {
    	for (int index=0, count=subViews.size(); index<count; index++) {
        	subViews.get(index).onResume();
        }
    }
    
    /**
     * The container is detached and its ad views cleared, then every sub view is destroyed.
     * Platform and scheduling state returns to its start values, so a later container binding
     * starts a fresh rotation.
     */
    public void destroyAdsContainer() {
    	if (this.adsContainer != null) {
    		cancelRefresh();

            /* remove parent view from adsContainer */
            ViewGroup group = (ViewGroup)this.adsContainer.getParent();
            if (group != null) {
                group.removeView(this.adsContainer);
            }
            
            /* cleanup adView objects */
            int count = this.adsContainer.subViews.size();
            if (count > 0) {
                for (int index = 0; index < count; index++) {
                    SubAdlibAdViewCore view = this.adsContainer.subViews.get(index);
                    view.clearAdView();
                }
            }
            this.adsContainer.removeAllViews();
            this.adsContainer.subViews.clear();
            
            this.adsContainer = null;
    	}
    	
    	for(int index=0, count=subViews.size(); index<count; index++){
    		SubAdlibAdViewCore aview = subViews.get(index);
    		
    		// Only views flagged ready are removed from their parent, but every view gets
    		// onDestroy.
    		if(aview.ready){
    			ViewGroup group = (ViewGroup)aview.getParent();
    			if(group != null){
    				group.removeView(aview);
    			}
    			aview.ready=false;
    		}
    		aview.onDestroy();
    	}
    	subViews.clear();
    	viewsByKey.clear();

        this.currentPlatform = "-100";
        this.lastPlatform = "-100";
        this.pageIndex = 0;
        this.nextRequestTime = 0;
        this.currentDelay = 0;      
    }
    
    /**
     * A class-made sub view is reused when one of the same class already exists. Otherwise it is
     * built by reflection through its (Context) constructor. Any reflection failure is printed and
     * null is returned, which processAdEvent counts as a failure.
     */
    private SubAdlibAdViewCore createViewByClass(String className){
    	for(int index=0, count=subViews.size(); index<count; index++){
    		SubAdlibAdViewCore aview = subViews.get(index);
    		if(aview.getClass().getName().equals(className)){
    			return aview;
    		}
    	}
    	
    	SubAdlibAdViewCore view = null;
		try {
			view = (SubAdlibAdViewCore)Class.forName(className).getConstructor(Context.class).newInstance(context);
			subViews.add(view);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return view;
    }

    /**
     * "7" and "711" build AdlibAdBanner with false and true respectively. "-1" builds a
     * placeholder whose query does nothing.
     */
    private SubAdlibAdViewCore getOrCreateBanner(String key) {
        if (viewsByKey.containsKey(key)) {
            return viewsByKey.get(key);
        }
        
        SubAdlibAdViewCore view = null;
		try {
			if (key.equals("7")) {
			    view = new AdlibAdBanner(context, this, false);
			}
			if (key.equals("711")) {
			    view = new AdlibAdBanner(context, this, true);
			} else if (key.equals("-1")) {
			    view = new SubAdlibAdViewCore(context) {
	            
	                @Override
	                public final void query() {
	                }
			    
			    };
			}
			
			// For any other key view is still null. Hashtable rejects null values with
			// NullPointerException, the catch prints it, nothing is cached and null is returned.
			viewsByKey.put(key, view);
	        subViews.add(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
    }

    /**
     * Only "7" and "711" have sized banners here; other keys end with null through the same
     * Hashtable path. The cache is keyed by platform key alone, so a cached view keeps the size it
     * was first built with.
     */
    private SubAdlibAdViewCore getOrCreateSizedBanner(String key, int width, int height) {
        if (viewsByKey.containsKey(key)) {
            return viewsByKey.get(key);
        }
        
        SubAdlibAdViewCore view = null;
		try {
			if (key.equals("7")) {
			    view = new AdlibAdBanner(context, this, width, height, false);
			} else if (key.equals("711")) {
			    view = new AdlibAdBanner(context, this, width, height, true);
			}
			
			viewsByKey.put(key, view);
	        subViews.add(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
    }

    /**
     * 광고 Failed 이거나 광고 Delay 가 있을 때 Backfill 치환
     */
    void onCycleFinished() {
    	// The backfill is added only if the container has no child already tagged "adlibBackfill"
    	// and no visible sub ad view.
    	if (adsContainer == null) {
    		return;
    	}
    	
        int adsContainerChildCount = adsContainer.getChildCount();
        
        boolean viewShown = false;
        
        for (int i = 0; i < adsContainerChildCount; i++) {
            View v = adsContainer.getChildAt(i);
            // Child tags must be Strings or null; any other tag type makes this cast throw.
            String tag = (String) v.getTag();
            if ( (tag != null) && (tag.equals("adlibBackfill")) ) {    // already add backfill 
                viewShown = true;
                break;
            }
            
            if ( (v instanceof SubAdlibAdViewCore) &&
            		(v != null) && (v.getVisibility() == View.VISIBLE) ) {    // exist ad view
                viewShown = true;
                break;
            }
        }
        
        if (viewShown) {
            return;
        }
        
        if(backfillView != null){
        	adsContainer.addView(backfillView);
        }
    }

    /**
     * 컨테이너에서 Backfill 뷰를 제거한다.
     */
    void onAdShown() {
        // removeView does nothing when the backfill is not currently a child of the container.
        if (backfillView != null) {
            adsContainer.removeView(backfillView);
        }
    }

    public final void forceRequest() {
    	// Clearing the due time makes requestNextPage dispatch the next page straight away instead
    	// of waiting for the watchdog's next tick.
    	nextRequestTime = 0;
    	
    	requestNextPage();
    }
    
    public final void scheduleNext() {
    	long time = new java.util.Date().getTime();

    	// For example, refreshSeconds 30 sets the next request 30000 ms ahead; with 0, the last
    	// page's delay is used instead.
    	if(refreshSeconds != 0) {
    		nextRequestTime = time + (1000 * refreshSeconds);
    	} else {
    		nextRequestTime = time + currentDelay;
    	}
    }
    
	/**
     * AdlibAdViewContainer를 설정한다.
     * @param viewId 설정하고자 하는 ViewId.
     */
    public void setAdsContainer(int viewId) {
        // Passing no size selects the unsized path. If a container is already bound it is kept, so
        // viewId is ignored, and refresh is cancelled and restarted with refreshAds.
        synchronized (this) {
            if(this.context == null) {
                return;
            }
            
            bannerWidth = 0;
            bannerHeight = 0;
             
            if (this.adsContainer != null) {
            	cancelRefresh();
            	this.nextRequestTime = 0;
            	
            	refreshAds();
            	return;
            }
            
            addSurfaceToRoot();

            if (this.context instanceof Activity) {
                // Only an Activity context can look up the view; for other contexts nothing is
                // bound and refreshAds is not called.
                this.adsContainer = (AdlibAdViewContainer) ((Activity) this.context)
                        .findViewById(viewId);
                if (this.pagesLoaded) {
                    this.adsContainer.setAdsCount(pages.size());
                }
                
                refreshAds();
            }
        } 
    }
    
    /**
     * AdlibAdViewContainer를 설정한다.
     * @param container 설정하고자 하는 AdlibAdViewContainer.
     */
    public final void attachContainer(AdlibAdViewContainer container) {
        // Only stores the container. Unlike bindAdsContainer, it keeps the current banner size and
        // starts no refresh.
        if(container == null) {
            return;
        }
        
        addSurfaceToRoot();
        
        this.adsContainer = container;
    }
    
    /**
     * AdlibAdViewContainer를 설정한다.
     * @param container 설정하고자 하는 AdlibAdViewContainer.
     */
	public void bindAdsContainer(AdlibAdViewContainer container) {
	    // Works like setAdsContainer(int) but takes the view directly and does not lock on the
	    // manager.
	    if(container == null) {
            return;
        }
	    
	    bannerWidth = 0;
        bannerHeight = 0;
        
        if (this.adsContainer != null) {
            cancelRefresh();
            this.nextRequestTime = 0;
            
            refreshAds();
            return;
        }
        
        addSurfaceToRoot();
        
        this.adsContainer = container;
        
        if (this.pagesLoaded) {
            this.adsContainer.setAdsCount(pages.size());
        }
        
        refreshAds();
    }
    
    /**
     * AdlibAdViewContainer를 설정한다.
     * @param viewId 설정하고자 하는 ViewId.
     */
    public void setAdsContainer(int viewId, int width, int height) {
        // Same flow as setAdsContainer(int), but the non-zero size sends later loads and banner
        // creation down the sized path.
        synchronized (this) {
            if(this.context == null) {
                return;
            }
             
            bannerWidth = width;
            bannerHeight = height;
             
            if (this.adsContainer != null) {
                cancelRefresh();
                this.nextRequestTime = 0;
                
                refreshAds();
                return;
            }
             
            addSurfaceToRoot();

            if (this.context instanceof Activity) {
                this.adsContainer = (AdlibAdViewContainer) ((Activity) this.context)
                        .findViewById(viewId);
                if (this.pagesLoaded) {
                    this.adsContainer.setAdsCount(pages.size());
                }
                
                refreshAds();
            }
        } 
    }
    
    /**
     * AdlibAdViewContainer를 설정한다.
     * @param container 설정하고자 하는 AdlibAdViewContainer.
     */
    public void bindAdsContainer(AdlibAdViewContainer container, int width, int height) {
        // Sized form of bindAdsContainer; the size applies even when an existing container is
        // kept.
        if(container == null) {
            return;
        }
         
        bannerWidth = width;
        bannerHeight = height;
         
        if (this.adsContainer != null) {
            cancelRefresh();
            this.nextRequestTime = 0;
            
            refreshAds();
            return;
        }
         
        addSurfaceToRoot();
        
        this.adsContainer = container;
        
        if (this.pagesLoaded) {
            this.adsContainer.setAdsCount(pages.size());
        }
        
        refreshAds();
    }
    
    /**
     * 배너 리프레쉬 여부
     * false : 페이지 목록을 한 바퀴 요청한 뒤 자동 갱신을 멈춘다.
     * true : 계속 갱신한다. (default)
     */
    public void enableBannerRefresh(boolean enable) {
        this.refreshBanners = enable;
    }
		
	/**
	 * FIFO 모드 여부를 설정한다.
	 * @param fifoModeEnabled
	 */
	public void setFIFO(boolean fifoModeEnabled) {
	    this.fifo = fifoModeEnabled;
	}
	
    public final void setRefreshSeconds(int seconds) {
    	// 0 makes scheduleNext use the last page's own delay.
    	this.refreshSeconds = seconds;
    }
	    
    public final void resetNextTime() {
    	nextRequestTime = 0;
    }
    
    public void setAdsHandler(Handler handler) {
        this.adsHandler = handler;
    }
    
    /**
     * 광고 로딩 처리 결과를 반환한다.
     * @return 광고 로딩 처리 여부.
     */
    public final boolean isLoaded() {
    	return this.loaded;
    }
    
    /**
     * 모든 플랫폼이 실패했을 때 다음 요청까지의 대기 시간을 설정 한다.
     * @param seconds 딜레이 시간(초 단위).
     */
	public void setBannerFailDelayTime(long seconds) {
		// Values below 1 are raised to 1, so 0 or a negative number gives a 1-second wait.
		if (seconds < 1) {
			seconds = 1;
		}
		this.bannerFailDelay = seconds; 
	}
	
	public void setBannerBackfillView(View view) {
	    this.backfillView = view;
	    if (this.backfillView != null) {
	        // This tag is how onCycleFinished recognises a backfill view that is already attached.
	        this.backfillView.setTag("adlibBackfill");
	    }
	}
	
	/**
	 * The polling loop runs roughly once a second. Timing is therefore only as fine as about one
	 * second: a page due at T+10000 is sent on the first tick at or after that time.
	 */
	public final class WatchdogThread extends Thread {

	    WatchdogThread() {}
	    
	    @Override
	    public final void run() {
			try {
				// First tick comes half a second after start.
				Thread.sleep(500);
				
	    		while(!this.isInterrupted()) {
	    			try {
	    			    // After three network failures in a row the thread stops. The count is
	    			    // reset first, so a later watchdog starts from zero.
	    			    if (consecutiveFailures >= 3) {
	    			        consecutiveFailures = 0;
	    			        this.interrupt();
	    			        return;
	    			    }
	    			    
	    				if (bannerWidth != 0 && bannerHeight != 0) {
	    					loadSizedAds();
	    				} else {
	    					loadAds();
	    				}
	    				
						// Pages are requested only while a container is bound; loading still runs
						// each tick.
						if(adsContainer != null) {
							requestNextPage();
						}
	    				
	    				Thread.sleep(1000);
	    			} catch (InterruptedException exception) {
	    				// Sleep clears the interrupt flag when it throws, so it is set again
	    				// before returning.
	    				this.interrupt();
	    				return;
	    			}
	    		}
			} catch (InterruptedException e) {
				this.interrupt();
				return;
			} catch (Exception e) {
				// Any other exception from a tick, such as a non-numeric page key, also ends the
				// loop.
				this.interrupt();
				return;
			}
	    }
	}
	
	/**
	 * Runs on messageHandler's thread. It repeats the same-platform check because currentPlatform
	 * can change between posting and handling.
	 */
	private void processAdEvent(String platformKey) {
		final String current = this.currentPlatform;
		if (platformKey.equals(current) && (!platformKey.equals("7") && !platformKey.equals("711"))) {
			return;
		}
		
		// An empty mapping means the key has no bindable platform; this counts as one failure in
		// the round.
		final String plainKey = AdlibConfig.getInstance().getPlatform(platformKey);
        if (plainKey.equals("")) {
            if (adsHandler != null) {
                adsHandler.sendMessage(Message.obtain(adsHandler,-1,
                    "[SubAdlibAdView BindPlatform Error] " + AdlibConfig.getPlatformName(platformKey)));
            }
            
            // failStreak is static, so managers in the same process share it. Example with 3 pages
            // all failing: 1 and 2 force the next page at once; on 3, BANNER_FAILED is sent and
            // the streak resets. The next request is then pushed bannerFailDelay seconds ahead
            // (default 10, so 10000 ms) and the backfill is shown.
            failStreak++;
            if ((failStreak) == pages.size()) {
            	if (adsHandler != null) {
            		adsHandler.sendEmptyMessage(BANNER_FAILED);
            	}
            	failStreak = 0;
            	/* BacakFill Ad 시간 정책에 따라 처리 */
        		long time = new java.util.Date().getTime();
            	nextRequestTime = time + (bannerFailDelay * 1000);
            	onCycleFinished();
            	return;
            }
            

            // forceRequest only posts the next key to messageHandler, so chained failures are
            // handled one message at a time rather than by deep recursion.
            forceRequest();
            return;
        }
		
		SubAdlibAdViewCore aview = null;
        // Built-in keys use the banner factories; any other key treats its mapped value as a sub
        // view class name.
        if (platformKey.equals("7") || platformKey.equals("77") || platformKey.equals("-1") || platformKey.equals("711")) {
            if (bannerWidth != 0 && bannerHeight != 0) {
                aview = getOrCreateSizedBanner(platformKey, bannerWidth, bannerHeight);
            } else {
                aview = getOrCreateBanner(platformKey);
            }
        } else {
            aview = createViewByClass(plainKey);
        }
        
        // Same failure accounting as an unmapped key, for example "77", for which neither banner
        // factory builds a view.
        if (aview == null) {
            if (adsHandler != null) {
                adsHandler.sendMessage(Message.obtain(adsHandler,-1,
                    "[SubAdlibAdView Empty] " + AdlibConfig.getPlatformName(platformKey)));
            }

            failStreak++;
            if (failStreak == pages.size()) {
            	if (adsHandler != null) {
            		adsHandler.sendEmptyMessage(BANNER_FAILED);
            	}
            	failStreak = 0;
            	/* BacakFill Ad 시간 정책에 따라 처리 */
        		long time = new java.util.Date().getTime();
            	nextRequestTime = time + (bannerFailDelay * 1000);
            	onCycleFinished();
            	return;
            }
            
            forceRequest();
            return;
        }
        
        // Key and platform name are set before the result handler is attached and the query
        // starts.
        aview.setAdlibKey(getAdlibKey());
        aview.setPlatformName(AdlibConfig.getPlatformName(platformKey));
        
        try {
            if (aview != null) {
                // The handler carries the platform key and view so results of this query can be
                // matched to this platform.
                aview.setHandler(new SubViewResultHandler(this, platformKey, aview));
                lastPlatform = platformKey;
                aview.query();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}

/*
 * Keeps one shared manager that holds device query values, the parsed server config, and small
 * helpers for preferences, views, links and images. Config loading runs in this order: loadConfig
 * or loadCachedConfig reads the cached "config_data" string for a mediaKey, parses it into a fresh
 * PlatformConfig through parseConfig, and stops if the stored fetch time is newer than the stored
 * interval allows. Otherwise requestConfig posts the base query to a config endpoint. A response
 * with result "0" is parsed, cached with its time and interval, and reported to the caller's
 * Handler. The caller's Handler gets what 2 on success, what 1 on error, and what 3 to ask for a
 * retry. getBannerOrder and getInterstitialOrder turn the order values in that config into a
 * sorted list of type codes. openLandingUrl and buildLandingUrl wrap a landing URL in the config's
 * click URL.
 */
package com.rentanix.adnext.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.AdlibManager;
import com.rentanix.adnext.AdlibManagerCore;
import com.rentanix.adnext.dlg.DialogManager;
import com.rentanix.adnext.exad.AdRequester;
import com.rentanix.adnext.dravibex.DravibexManager;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.platform.interstitial.InterstitialDialogRequest;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.LogUtil;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import kr.co.dravibex.DravibexCacheManager;
import kr.co.dravibex.DravibexService;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class PlatformManager {

	/**
	 * Created lazily by getInstance and set back to null by reset, so the first getInstance after
	 * a reset builds a manager with all fields at their defaults again.
	 */
	private static PlatformManager instance = null;
	
	/**
	 * Set from outside this class and sent as the udid parameter; buildBaseQuery leaves it out
	 * while null, and requestConfig then appends a fixed literal under the same name.
	 */
	public String udid = null;
	public String agent = null;
	public String networkOperatorName = null;
	/**
	 * Refreshed from the context locale on every buildBaseQuery call that has a context;
	 * packageName, by contrast, is filled only once and then kept.
	 */
	private String language = null;
	private String packageName = null;

	public boolean configLoaded = false;

	/**
	 * Registry used by registerHandler and getHandler; a later registration for the same ad type
	 * replaces the earlier handler.
	 */
	private HashMap<String, Handler> handlers = new HashMap<String, Handler>();

	/**
	 * Compared by reference in isCurrentCore and releaseCore; only the core stored here may show
	 * the start dialog or the start interstitial.
	 */
	public AdlibManagerCore currentCore = null;
	/**
	 * Cleared inside the delayed runnable of showStartInterstitial, so calls made after that
	 * runnable has run do nothing until this flag is set to true again.
	 */
	public boolean startAdEnabled = true;

	/**
	 * Replaced as a whole by parseConfig, which builds a new PlatformConfig; a failed parse leaves
	 * the previous object in place.
	 */
	public PlatformConfig config = new PlatformConfig();
	
	public boolean gaidGathering = true;
	private boolean busy = false;
	public String configUrl = null;

	/**
	 * Name of the single SharedPreferences file that every pref helper below reads and writes.
	 */
	private String prefName = "co.adnext";
	/**
	 * Looked up by ad type in getOrder, getPosition and setPosition; a type that is not present
	 * reads as 0 and is ignored on write.
	 */
	public Hashtable<String, Entry> entries = new Hashtable<String, Entry>();

	public static PlatformManager getInstance() {
		if (instance == null) {
			instance = new PlatformManager();
		}
		return instance;
	}

	/**
	 * 전달된 코어가 현재 코어이면 해제한다.
	 */
	public final void releaseCore(AdlibManagerCore core) {
		if (this.currentCore != null && this.currentCore == core) {
			this.currentCore = null;
		}
	}

	/**
	 * Becomes true once parseConfig has run for this mediaKey, even when parsing threw, because
	 * parseConfig stores the flag after its catch block.
	 */
	public final boolean isConfigInitialized(Context context, String mediaKey) {
		return getBooleanPref(context, "config_initialized", mediaKey);
	}

	/**
	 * 광고 요청 URL 파라미터 생성하기 - 타입 구분 (A:안드로이드)
	 */
	public final Uri.Builder buildBaseQuery(Context context) {
		Uri.Builder b = new Uri.Builder();
		if (udid != null)
			b.appendQueryParameter("udid", udid);
		b.appendQueryParameter("ver", AdlibConfig.getInstance().getAdlibSDKVersion());
		if (agent != null)
			b.appendQueryParameter("agent", agent);

		try {
			if (context != null) {
				language = context.getResources().getConfiguration().locale.getLanguage();
				if (packageName == null)
					packageName = context.getPackageName();
			}
		} catch (Exception e) {
		}
		if (language != null)
			b.appendQueryParameter("cc", language);
		b.appendQueryParameter("ty", "A");
		b.appendQueryParameter("mo", Build.MODEL);
		b.appendQueryParameter("br", Build.BRAND);
		b.appendQueryParameter("os", Build.VERSION.RELEASE);
		if (packageName != null)
			b.appendQueryParameter("bn", packageName);
		if (networkOperatorName != null)
			b.appendQueryParameter("tm", networkOperatorName);

		return b;
	}

	/**
	 * MD5 해시
	 */
	public static String md5Hex(String str) {
		MessageDigest MD5 = null;
		String result = null;
		try {
			MD5 = MessageDigest.getInstance("MD5");
			MD5.update(str.getBytes());
			byte[] pwB = MD5.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < pwB.length; i++)
				sb.append(Integer.toString((pwB[i] & 0xff) + 0x100, 16)
						.substring(1));
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * dp를 px로 변환
	 */
	public static int dpToPx(Context c, int dp) {
		float scale = c.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * px를 dp로 변환
	 */
	public static int pxToDp(Context c, int px) {
		DisplayMetrics m = c.getResources().getDisplayMetrics();
		float dp = m.density;
		return (int) (px / dp);
	}

	/**
	 * 애드립 SDK에서 사용하는 디렉토리 경로를 가져온다.
	 */
	public static String getAdlibDir(Context context) {
		// Only builds the path under the app's internal files directory; nothing here creates the
		// directory.
		return context.getFilesDir().getAbsolutePath() + "/" + "co.adnext";
	}

	/**
	 * 갭핑에서 사용하는 디렉토리 경로를 가져온다.
	 */
	public static String getDravibexDir(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/" + "co.adnext/dravibex";
	}

	/**
	 * view를 제외한 다른 모든 view들을 삭제한다.
	 */
    public final boolean detachOthers(View excludeView, ViewGroup root) {
      int count = root.getChildCount();
      View view;
      boolean found = false;
      
      ArrayList<View> views = new ArrayList<View>();
      for (int i = 0; i < count; i++) {
             view = root.getChildAt(i);
             if (view != null) {
                    if (view != excludeView) {
                           views.add(view);
                    } else {
                           found = true;
                    }
             }
      }
      
      for (int i = 0; i < views.size(); i++) {
             view = views.get(i);
             destroyView(view);
      }
      views.clear();
      
      if (found) {
             excludeView.setVisibility(View.VISIBLE);
      }
      
      return found;
    }
    
    /**
     * 전달된 view를 제거 / 파기한다.
     */
    public final void destroyView(View view) {
    	// Hides the view, detaches it from its parent, then calls a public no-argument destroy()
    	// through reflection if the view's class has one, as WebView does.
    	LogUtil.getInstance().info(getClass(), "destroyView:"+view);
        try {
               if (view != null) {
                     view.setVisibility(View.GONE);
                     // If the parent is not a ViewGroup, this cast throws and the outer catch
                     // skips both the removal and the destroy call.
                     ViewGroup vg = (ViewGroup)view.getParent();
                     if (vg != null)
                            vg.removeView(view);
                     // Views without a destroy() method throw NoSuchMethodException here, which is
                     // swallowed so that plain views are still detached.
                     try {
	                     Method method = view.getClass().getMethod("destroy");
	                     method.invoke(view);
                     } catch (Exception ie) {
                     }
               }
        } catch (Exception e) { }
    }

	/**
	 * 광고 클릭 후 URL 호출
	 */
	public final boolean openLandingUrl(Context context, String landingUrl, String mediaKey, int category, int product, int service) {
		boolean isOpened = false;
		try {
			// When no config has been parsed yet, it is restored from prefs so that clickUrl is
			// available. A null mediaKey restores nothing, and the landing URL is opened as it is.
			if (config.commonJson == null) {
				String configData = "";
				if (mediaKey != null && !mediaKey.equals(""))
					configData = getStringPref(context, "config_data", mediaKey);
				if (!configData.equals("")) {
					try {
						JSONObject adDataJson = new JSONObject(configData);
						PlatformManager.getInstance().parseConfig(context, adDataJson, mediaKey, null);
					} catch (JSONException e) {
					}
				}
			}

			// Service 4 skips this wrapping and opens the landing URL directly. Otherwise the
			// result has the form config.clickUrl + "?key=" + mediaKey + "&udid=..." and so on,
			// with the URL-encoded landing URL as the last parameter, so the click endpoint
			// receives the target address.
			if (service != 4 && config.clickUrl != null && !config.clickUrl.equals("") && mediaKey != null) {
				String clickUrl = config.clickUrl + "?";
				clickUrl += "key=" + mediaKey;
				clickUrl += "&udid=" + udid;
				clickUrl += "&ver=" + AdlibConfig.getInstance().getAdlibSDKVersion();
				if (agent != null)
					clickUrl += "&agent=" + URLEncoder.encode(agent, "utf-8");
				// Read from the context here rather than from the language field, so the click URL
				// reflects the current locale even if buildBaseQuery has never run.
				String language = context.getResources().getConfiguration().locale.getLanguage();
				clickUrl += "&cc=" + language;
				clickUrl += "&ty=A";
				clickUrl += "&mo=" + URLEncoder.encode(Build.MODEL, "utf-8");
				clickUrl += "&os=" + Build.VERSION.RELEASE;
				clickUrl += "&bn=" + context.getPackageName();
				if (networkOperatorName != null) {
					clickUrl += "&tm=" + URLEncoder.encode(networkOperatorName, "utf-8");
				}
				clickUrl += "&type=" + category;
				clickUrl += "&prod=" + product;
				clickUrl += "&svc=" + service;
				clickUrl += "&landing=" + URLEncoder.encode(landingUrl, "utf-8");
				LogUtil.getInstance().debug(getClass(), "paringUrl : " + clickUrl);
				landingUrl = clickUrl;
			}

			Intent browser = new Intent(Intent.ACTION_VIEW);
			PackageManager pm = context.getPackageManager();
			Uri uu = Uri.parse(landingUrl);
			// The text/html type narrows the query to activities that accept web content, which is
			// how browser apps are found.
			browser.setDataAndType(uu, "text/html");
			List<ResolveInfo> list = pm.queryIntentActivities(browser, 0);

			for (ResolveInfo info : list) {
				String packageClassName = info.activityInfo.name;
				
				// check for default browser intent resolver 
				if (packageClassName.contains("com.android.browser.Browser") || packageClassName.contains("com.sec.android.app.sbrowser") || packageClassName.contains("chrome")) {
					Intent intent = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
					ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(cn);
					intent.setData(uu);
					context.startActivity(intent);
					isOpened = true;
					break;
				}
			}

			// return if default browser resolver is opened
			if (isOpened)
				return isOpened;

			// Reached only when no matching browser was found; FLAG_ACTIVITY_NEW_TASK lets this
			// start from a non-Activity context.
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(landingUrl));
			context.startActivity(intent);
			
			isOpened = true;
		} catch (Exception e) {
		}
		return isOpened;
	}
	
	/**
	 * 광고 클릭 후 URL 호출 Url 반환
	 */
	public final String buildLandingUrl(Context context, String landingUrl, String mediaKey, int category, int product, int service) {
		String clickUrl = "";
		clickUrl = landingUrl;
		try {
			if (config.commonJson == null) {
				String configData = "";
				if (!mediaKey.equals(""))
					configData = getStringPref(context, "config_data", mediaKey);
				if (!configData.equals("")) {
					try {
						JSONObject adDataJson = new JSONObject(configData);
						PlatformManager.getInstance().parseConfig(context, adDataJson, mediaKey, null);
					} catch (JSONException e) {
					}
				}
			}

			if (config.clickUrl != null && !config.clickUrl.equals("") && mediaKey != null) {
				clickUrl = config.clickUrl + "?";
				clickUrl += "key=" + mediaKey;
				clickUrl += "&udid=" + udid;
				clickUrl += "&ver=" + AdlibConfig.getInstance().getAdlibSDKVersion();
				if (agent != null)
					clickUrl += "&agent=" + URLEncoder.encode(agent, "utf-8");
				String language = context.getResources().getConfiguration().locale.getLanguage();
				clickUrl += "&cc=" + language;
				clickUrl += "&ty=A";
				clickUrl += "&mo=" + URLEncoder.encode(Build.MODEL, "utf-8");
				clickUrl += "&os=" + Build.VERSION.RELEASE;
				clickUrl += "&bn=" + context.getPackageName();
				if (networkOperatorName != null) {
					clickUrl += "&tm=" + URLEncoder.encode(networkOperatorName, "utf-8");
				}
				clickUrl += "&type=" + category;
				clickUrl += "&prod=" + product;
				clickUrl += "&svc=" + service;
				clickUrl += "&landing=" + URLEncoder.encode(landingUrl, "utf-8");
				LogUtil.getInstance().debug(getClass(), "paringUrl : " + clickUrl);
			}

		} catch (Exception e) {
		}
		return clickUrl;
	}
	
	/**
	 * Activity에서 디스플레이 가로 사이즈를 구한다.
	 * Pixel단위로 반환한다.
	 */
	public static int getScreenWidth(final Context context) {
		try {
			return ((Activity) context).getResources().getDisplayMetrics().widthPixels;
	    } catch (Exception e) {
	    	return 0;
	    }
	}
	
	/**
	 * Activity에서 디스플레이 세로 사이즈를 구한다.
	 * Pixel단위로 반환한다.
	 */
	public static int getScreenHeight(final Context context) {
		try {
			return ((Activity) context).getResources().getDisplayMetrics().heightPixels;
	    } catch (Exception e) {
	    	return 0;
	    }
	}
	
	/**
	 * 현재 디바이스가 네트워크에 연결되어 있는지 여부를 판단한다.
	 */
	public final boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
	
			if (info == null || !info.isConnected())
				return false; // NetworkInfo is not connected
	
			return true; // NetworkInfo is connected
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return false;
		}
	}

	/**
	 * 현재 디바이스가 WIFI네트워크에 연결되어 있는지 여부를 판단한다.
	 */
	public final boolean isWifiConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
	
			if (info == null) return false;
	
			int netType = info.getType();
			if (netType == ConnectivityManager.TYPE_WIFI) {
				return true; // WIFI is connected
			} else {
				return false; // WIFI is not connected
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return false;
		}
	}

	/**
	 * True whenever an active network is reported, whatever its type or connection state.
	 */
	public final boolean hasNetworkInfo(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				return false;
			} else {
				return true;
			}
		} catch(Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return false;
		}
	}
	
	/**
	 * Marks the SDK config as destroyed, releases the dialog, request, native and dravibex
	 * managers, and drops this singleton. Cached preferences survive, so the next loadConfig can
	 * start again from the stored config.
	 */
	public static void reset() {
		AdlibConfig.getInstance().destroyed = true;
		DialogManager.getInstance().release();
		DialogManager.instance = null;

		AdRequester.getInstance().release();
		NativeAdManager.getInstance().release();
		DravibexManager.getInstance().release();
		
		instance = null;
	};


	/**
	 * config JSON을 파싱하여 설정 정보에 반영한다.
	 */
	public final void parseConfig(Context context, JSONObject adDataJson, String mediaKey, AdlibManagerCore core) {
		PlatformConfig conf = new PlatformConfig();

		try {
			
			// This timestamp is what requestConfig later stores as config_data_utime, and
			// loadConfig compares it against the refresh interval.
			conf.updateDate = new Date().getTime();

			if (!adDataJson.isNull("xcommon")) {
				conf.commonJson = adDataJson.getJSONObject("xcommon");
				if (!conf.commonJson.isNull("config_url")) {
					conf.configUrl = conf.commonJson.getString("config_url");
				}
				if (!conf.commonJson.isNull("click_url")) {
					conf.clickUrl = conf.commonJson.getString("click_url");
				}
				if (!conf.commonJson.isNull("pkg_url")) {
					conf.pkgUrl = conf.commonJson.getString("pkg_url");
				}
				if (!conf.commonJson.isNull("xad_date")) {
					conf.xadDate = conf.commonJson.getString("xad_date");
				}
			}
			
			if (!adDataJson.isNull("xnative")) {
				conf.nativeJson = adDataJson.getJSONObject("xnative");
				if (!conf.nativeJson.isNull("request_url")) {
					conf.nativeRequestUrl = conf.nativeJson.getString("request_url");
				}
				if (!conf.nativeJson.isNull("demo_url")) {
					conf.nativeDemoUrl = conf.nativeJson.getString("demo_url");
				}
				if (!conf.nativeJson.isNull("inters_order")) {
					conf.nativeIntersOrder = conf.nativeJson.getInt("inters_order");
				}
				if (!conf.nativeJson.isNull("banner_order")) {
					conf.nativeBannerOrder = conf.nativeJson.getInt("banner_order");
				}
				if (!conf.nativeJson.isNull("banner_time")) {
					conf.nativeBannerTime = conf.nativeJson.getInt("banner_time");
				}
				if (!conf.nativeJson.isNull("wifi_only")) {
					// Only the integer 1 enables this; any other number, such as 0 or 2, leaves it
					// false.
					conf.nativeWifiOnly = conf.nativeJson.getInt("wifi_only") == 1 ? true : false;
				}
			}

			if (!adDataJson.isNull("xrtbnative")) {
				conf.rtbNativeJson = adDataJson.getJSONObject("xrtbnative");
				if (!conf.rtbNativeJson.isNull("request_url")) {
					conf.rtbNativeRequestUrl = conf.rtbNativeJson.getString("request_url");
				}
				if (!conf.rtbNativeJson.isNull("demo_url")) {
					conf.rtbNativeDemoUrl = conf.rtbNativeJson.getString("demo_url");
				}
				if (!conf.rtbNativeJson.isNull("inters_order")) {
					conf.rtbNativeIntersOrder = conf.rtbNativeJson.getInt("inters_order");
				}
				if (!conf.rtbNativeJson.isNull("banner_order")) {
					conf.rtbNativeBannerOrder = conf.rtbNativeJson.getInt("banner_order");
				}
				if (!conf.rtbNativeJson.isNull("banner_time")) {
					conf.rtbNativeBannerTime = conf.rtbNativeJson.getInt("banner_time");
				}
			}

			if (!adDataJson.isNull("xsmart")) {
				conf.smartJson = adDataJson.getJSONObject("xsmart");
				if (!conf.smartJson.isNull("request_url")) {
					conf.smartRequestUrl = conf.smartJson.getString("request_url");
				}
				if (!conf.smartJson.isNull("demo_url")) {
					conf.smartDemoUrl = conf.smartJson.getString("demo_url");
				}
				if (!conf.smartJson.isNull("inters_order")) {
					conf.smartIntersOrder = conf.smartJson.getInt("inters_order");
				}
				if (!conf.smartJson.isNull("banner_order")) {
					conf.smartBannerOrder = conf.smartJson.getInt("banner_order");
				}
				if (!conf.smartJson.isNull("banner_time")) {
					conf.smartBannerTime = conf.smartJson.getInt("banner_time");
				}
			}
			
			if (!adDataJson.isNull("xgapping")) {
				conf.dravibexJson = adDataJson.getJSONObject("xgapping");
				if (!conf.dravibexJson.isNull("request_url")) {
					conf.dravibexRequestUrl = conf.dravibexJson.getString("request_url");
				}
				if (!conf.dravibexJson.isNull("demo_url")) {
					conf.dravibexDemoUrl = conf.dravibexJson.getString("demo_url");
				}
				if (!conf.dravibexJson.isNull("inters_order")) {
					conf.dravibexIntersOrder = conf.dravibexJson.getInt("inters_order");
				}
				if (!conf.dravibexJson.isNull("banner_order")) {
					conf.dravibexBannerOrder = conf.dravibexJson.getInt("banner_order");
				}
				if (!conf.dravibexJson.isNull("banner_time")) {
					conf.dravibexBannerTime = conf.dravibexJson.getInt("banner_time");
				}
				if (!conf.dravibexJson.isNull("engine")) {
					conf.dravibexEngine = conf.dravibexJson.getString("engine");
				}
				if (!conf.dravibexJson.isNull("engine_length")) {
					conf.dravibexEngineLength = conf.dravibexJson.getInt("engine_length");
				}
				if (!conf.dravibexJson.isNull("wifi_only")) {
					conf.dravibexWifiOnly = conf.dravibexJson.getInt("wifi_only") == 1 ? true : false;
				}
				if (!conf.dravibexJson.isNull("vrad_time")) {
					conf.dravibexVradTime = conf.dravibexJson.getInt("vrad_time");
				}
				if (!conf.dravibexJson.isNull("deviceBlock")) {
					conf.dravibexDeviceBlock = conf.dravibexJson.getBoolean("deviceBlock");
				}
			}

			
			if (!adDataJson.isNull("xpreload")) {
				// The preload values are copied out but, unlike the other sections, the JSON
				// object itself is not kept on the config.
				JSONObject preloadJson = adDataJson.getJSONObject("xpreload");
				if (!preloadJson.isNull("interval")) {
					conf.preloadInterval = preloadJson.getInt("interval");
				}
				if (!preloadJson.isNull("check")) {
					conf.preloadCheck = preloadJson.getInt("check");
				}
				if (!preloadJson.isNull("display")) {
					conf.preloadDisplay = preloadJson.getInt("display");
				}
			}
			
			if (!adDataJson.isNull("xschedule")) {
				conf.scheduleJson = adDataJson.getJSONObject("xschedule");
				if (!conf.scheduleJson.isNull("inters_use")) {
					conf.intersUse = conf.scheduleJson.getInt("inters_use");
				}
				if (!conf.scheduleJson.isNull("banner_use")) {
					conf.bannerUse = conf.scheduleJson.getInt("banner_use");
				}
				if (!conf.scheduleJson.isNull("inters_daily_freq")) {
					// Only the exact string "Y" turns this on; "y", "N" or any other text gives
					// false.
					conf.intersDailyFreq = (conf.scheduleJson.getString("inters_daily_freq").equals("Y") ? true : false);
				}
			}

			this.config = conf;
			// The core receives the same PlatformConfig object as the manager, so the two share
			// one settings instance.
			if (core != null)
				core.platformSettings = this.config;
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}

		// Written whether or not parsing succeeded; it is skipped only when the context or the
		// mediaKey is null.
		setBooleanPref(context, "config_initialized", mediaKey);
	}

	/**
	 * 애드립 서버로부터 config 정보를 HTTP POST로 요청한다.
	 */
	public final void requestConfig(final Context context, final String mediaKey, final AdlibManagerCore core, final Handler handler, final boolean isRetry) {
		LogUtil.getInstance().debug(getClass(), "===========requestConfig : "+mediaKey+", udid : "+udid+", isRetry : "+isRetry+"=============");
		try {
			
			if (mediaKey == null || mediaKey.equals(""))
				return;
			
			if (context == null) {
				return;
			}
			
			Uri.Builder b = PlatformManager.getInstance().buildBaseQuery(context);

			// buildBaseQuery skipped udid while it was null, so exactly one udid parameter is sent
			// in either case.
			if (udid == null)
				b.appendQueryParameter("udid", "xxxxxxxxxx");

			b.appendQueryParameter("key", mediaKey);
			b.appendQueryParameter("engine", "trid1127");
			
			// Sends the date of the config currently held, when it has one, alongside the request.
			if (config != null && config.getConfigDate() != null) {
				b.appendQueryParameter("date", config.getConfigDate());
			}
		
			if (b.build().getEncodedQuery() == null || b.build().getEncodedQuery().equals("")) {
				LogUtil.getInstance().error(getClass(), "The config parameter is empty.");
				if (handler != null) {
					handler.sendMessage(Message.obtain(handler, 1, "The config parameter is empty."));
				}
				return;
			}
		
			// Bound to the main looper so that parsing, preference writes and callbacks to the
			// caller's handler run on the UI thread, whichever thread HttpRequestTask finishes on.
			Handler mHandler =  new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg) 
				{
					switch (msg.what) {
					case 2:
		
						LogUtil.getInstance().debug(getClass(), "HTTP Connection : Success");
						String result = (String)msg.obj;
						try {
							JSONObject jResult = new JSONObject(result);
							// Only a result field equal to the string "0" counts as success;
							// anything else is reported as a data error with what 1.
							if (jResult.getString("result").equals("0")) {
									if (! jResult.isNull("data")) {
										JSONObject datas = jResult.getJSONObject("data");
										
										PlatformManager.this.parseConfig(context, datas, mediaKey, core);
										// Defaults to 600 seconds when the response has no usable
										// interval; loadConfig later limits the stored value to
										// the range 1 to 3600.
										int interval = 600;
										try {
											interval = datas.getInt("interval");
										} catch (Exception e) {
											
										}
										
										LogUtil.getInstance().debug(getClass(), "adConfig.updateDate : " + PlatformManager.this.config.updateDate);
										// The raw data string is cached as it arrived, so the next
										// loadConfig parses exactly this payload before contacting
										// the server.
										PlatformManager.this.setStringPref(context, "config_data", mediaKey, jResult.getString("data"));
										PlatformManager.this.setLongPref(context, "config_data_utime", mediaKey, PlatformManager.this.config.updateDate);
										PlatformManager.this.setLongPref(context, "config_data_interval", mediaKey, interval);
										
										// The schedule is passed to the core before the success
										// message, so the core already has it when the caller
										// reacts to what 2.
										if (core != null && handler != null) {
											if (! datas.isNull("xschedule")) {
												core.onAdEvent(datas.getString("xschedule"));
											}
											handler.sendMessage(Message.obtain(handler, 2, jResult.getString("data")));
										}
										if (AdlibConfig.getInstance().isSupported) {
											DravibexCacheManager.getInstance().initPrefs(context);
											if (!DravibexService.getInstance().load(context)) {
												DravibexService.getInstance();
											}
										}
									} else {
										// Missing data on the first attempt asks the caller to
										// retry with what 3; on a retry it is reported as a final
										// error instead.
										if (handler != null && ! isRetry) {
											handler.sendEmptyMessage(3);
										} else {
											if (handler != null && isRetry) {
												handler.sendMessage(Message.obtain(handler, 1, "[Receive Data Null]"));
											}
										}
									}
							} else {
								if (handler != null) {
									handler.sendMessage(Message.obtain(handler, 1, "[Receive Data Error]"));
								}
							}
						} catch(Exception e) {
							LogUtil.getInstance().error(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());		
							if (handler != null && ! isRetry) {
								handler.sendEmptyMessage(3);
							} else {
								if (handler != null && isRetry) {
									handler.sendMessage(Message.obtain(handler, 1, "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage()));
								}
							}
						}
						break;
					case 1:
						LogUtil.getInstance().debug(getClass(), "HTTP Connection : Error - " + ((msg.obj != null) ? msg.obj.toString() : ""));
						if (handler != null) {
							handler.sendMessage(Message.obtain(handler, 1, "HTTP Connection : Error - " + ((msg.obj != null) ? msg.obj.toString() : "")));
						}
						break;
					}
				}
			};
			
			// Endpoint choice: the config_url from the current config, unless this is a retry.
			// Next, the configUrl field if it is an http or https address. Otherwise the built-in
			// constant.
			String requestUrl = null;

			if (config != null) {
				requestUrl = config.getConfigUrl();
			}
			
			if (isRetry) {
				requestUrl = null;
			}
			
			if (requestUrl == null || requestUrl.equals("")) {
				if (configUrl != null && (configUrl.startsWith("http://") || configUrl.startsWith("https://"))) {
					new HttpRequestTask(mHandler).execute(configUrl, b, HttpRequestTask.HttpMethod.POST); 
				} else {
					new HttpRequestTask(mHandler).execute(AdConstants.CONFIG_URL, b, HttpRequestTask.HttpMethod.POST);
				}
			} else {
				new HttpRequestTask(mHandler).execute(requestUrl, b, HttpRequestTask.HttpMethod.POST);
			}

		} catch (Exception e) {
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
			LogUtil.getInstance().error(getClass(), "[AdlibAdPlatform] e:" + e.toString() + ", msg:" + e.getMessage());
		}
	}

	/**
	 * Returns ad type codes sorted by their configured order. Entries with an order of 0 or below
	 * are left out.
	 */
	public final ArrayList<String> getBannerOrder() {
		HashMap<Integer, String> order = new HashMap<Integer, String>();
		LogUtil.getInstance().info(getClass(), "adConfig.dravibex_banner_order : " + config.dravibexBannerOrder);
		LogUtil.getInstance().info(getClass(), "adConfig.native_banner_order : " + config.nativeBannerOrder);
		LogUtil.getInstance().info(getClass(), "adConfig.smart_banner_order : " + config.smartBannerOrder);
		LogUtil.getInstance().info(getClass(), "adConfig.rtbnative_banner_order : " + config.rtbNativeBannerOrder);
		if (config.dravibexBannerOrder > 0) order.put(config.dravibexBannerOrder, "30");
		if (config.nativeBannerOrder > 0) order.put(config.nativeBannerOrder, "10");
		if (config.smartBannerOrder > 0) order.put(config.smartBannerOrder, "20");
		if (config.rtbNativeBannerOrder > 0) order.put(config.rtbNativeBannerOrder, "40");
		
		return sortedValues(order);
	}

	/**
	 * Same ordering rules as getBannerOrder, using the interstitial order values and the codes
	 * ending in 1.
	 */
	public final ArrayList<String> getInterstitialOrder() {
		HashMap<Integer, String> order = new HashMap<Integer, String>();
		LogUtil.getInstance().info(getClass(), "adConfig.dravibex_inters_order : " + config.dravibexIntersOrder);
		LogUtil.getInstance().info(getClass(), "adConfig.native_inters_order : " + config.nativeIntersOrder);
		LogUtil.getInstance().info(getClass(), "adConfig.smart_inters_order : " + config.smartIntersOrder);
		LogUtil.getInstance().info(getClass(), "adConfig.rtbnative_inters_order : " + config.rtbNativeIntersOrder);
		if (config.dravibexIntersOrder > 0) order.put(config.dravibexIntersOrder, "31");
		if (config.nativeIntersOrder > 0) order.put(config.nativeIntersOrder, "11");
		if (config.smartIntersOrder > 0) order.put(config.smartIntersOrder, "21");
		if (config.rtbNativeIntersOrder > 0) order.put(config.rtbNativeIntersOrder, "41");
	
		return sortedValues(order);
	}

	/**
	 * The TreeMap copy sorts the keys in ascending numeric order; the values are then read out in
	 * that order.
	 */
	private static ArrayList<String> sortedValues(HashMap<Integer, String> map) {
		ArrayList<String> list = new ArrayList<String>();
		TreeMap<Integer, String> list1 = new TreeMap<Integer,String>(map);
		for(Integer key : list1.keySet()) {
			list.add(list1.get(key));
		}
		return list;
	}

	/**
	 * RoundRectShape takes x/y radius pairs for the top-left, top-right, bottom-right and
	 * bottom-left corners. Position 0 rounds only the top corners and position 1 only the bottom
	 * corners, each with a 7 dp radius. Any other position returns null.
	 */
	public static ShapeDrawable roundedBackground(Context c, int position) {
		// 모서리 둥글기 반지름
		int shadowWidth = PlatformManager.dpToPx(c, 7);
		if (position == 0) {
			float[] outerR = new float[] { shadowWidth, shadowWidth, shadowWidth, shadowWidth, 0, 0, 0, 0 };
			ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(outerR, null, null)); 
			bg.getPaint().setColor(Color.WHITE); 
			return bg;
		} else if (position == 1) {
			float[] outerR = new float[] { 0, 0, 0, 0, shadowWidth, shadowWidth, shadowWidth, shadowWidth };
			ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(outerR, null, null)); 
			bg.getPaint().setColor(Color.WHITE);
			return bg;
		} else {
			return null;
		}
	}

	/**
	 * 이미지를 미리 로드한다.
	 */
	public final void preloadImage(final String url, final Handler handler, Context context) {
		if (url == null) {
			if (handler != null) {
				handler.sendEmptyMessage(-1);
			}
			return;
		} else {
			if (context != null) {
				com.nostra13.universalimageloader.core.assist.ImageSize w = new com.nostra13.universalimageloader.core.assist.ImageSize(0, 0);
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(new ViewGroup.LayoutParams ( w.getWidth(),w.getHeight()));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				displayImage(url, iv, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
	
					@Override
					public void onLoadingStarted(String imageUrl, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUrl, View view, com.nostra13.universalimageloader.core.assist.FailReason result) {
						if (handler != null) {
							handler.sendEmptyMessage(-1);
						}
					}
					
					@Override
					public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
						if (handler != null) {
							handler.sendEmptyMessage(1);
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUrl, View view) {
						if (handler != null) {
							handler.sendEmptyMessage(-11);
						}
					}
				});
			} else {
				loadImage(url, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
	
					@Override
					public void onLoadingStarted(String imageUrl, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUrl, View view, com.nostra13.universalimageloader.core.assist.FailReason result) {
						if (handler != null) {
							handler.sendEmptyMessage(-1);
						}
					}
					
					@Override
					public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
						if (handler != null) {
							handler.sendEmptyMessage(1);
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUrl, View view) {
						if (handler != null) {
							handler.sendEmptyMessage(-11);
						}
					}
				});
			}
		}
	}

	/**
	 * key와 mediaKey에 대한 true 값을 shared preference에 저장한다.
	 */
	private void setBooleanPref(Context context, String key, String mediaKey) {
		if (context == null) {
			return;
		}
		if (mediaKey == null) {
			return;
		}

		try {
			SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(key + "|" + mediaKey, true);
			edit.commit();
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/**
	 * long type의 데이터를 shared preference에 저장한다.
	 */
	public final void setLongPref(Context context, String key, String mediaKey, long value) {
		if (context == null) {
			return;
		}
		if (mediaKey == null) {
			return;
		}

		try {
			SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(key + "|" + mediaKey, value);
			edit.commit();
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/**
	 * String type의 데이터를 shared preference에 저장한다.
	 */
	public final void setStringPref(Context context, String key, String mediaKey, String value) {
		if (context == null) {
			return;
		}
		if (mediaKey == null) {
			return;
		}

		try {
			SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key + "|" + mediaKey, value);
			edit.commit();
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/**
	 * String type의 데이터를 shared preference에 저장한다.
	 */
	public final void setRawString(Context context, String key, String value) {
		if (context == null) {
			return;
		}

		try {
			SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key, value);
			edit.commit();
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/**
	 * long type의 데이터를 shared preference에 저장한다.
	 */
	public final void setRawLong(Context context, String key, long value) {
		if (context == null) {
			return;
		}

		try {
			SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(key, value);
			edit.commit();
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	/**
	 * shared preference로부터 String type의 데이터를 가져온다.
	 */
	public final synchronized String getStringPref(Context context, String key, String mediaKey) {
		if (context == null) {
			return "";
		}
		if (mediaKey == null) {
			return "";
		}
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
			return prefs.getString(key + "|" + mediaKey, "");
		} catch(Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return "";
		}
	}

	/**
	 * shared preference로부터 long type의 데이터를 가져온다.
	 */
	public final synchronized long getLongPref(Context context, String key, String mediaKey) {
		if (context == null) {
			return 0;
		}
		if (mediaKey == null) {
			return 0;
		}
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
			return prefs.getLong(key + "|" + mediaKey, 0);
		} catch(Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return 0;
		}
	}

	private boolean getBooleanPref(Context context, String key, String mediaKey) {
		// Locks on the manager itself, the same lock the synchronized getters use, so all the pref
		// reads are serialized together.
		synchronized (this) {
			if (context == null) {
				return false;
			}
			if (mediaKey == null) {
				return false;
			}
			try {
				SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
				return prefs.getBoolean(key + "|" + mediaKey, false);
			} catch(Exception e) {
				LogUtil.getInstance().logException(getClass(), e);
				return false;
			}
		}
	}

	/**
	 * shared preference로부터 String type의 데이터를 가져온다.
	 */
	public final synchronized String getRawString(Context context, String key) {
		if (context == null) {
			return "";
		}
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
			return prefs.getString(key, "");
		} catch(Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return "";
		}
	}

	/**
	 * shared preference로부터 long type의 데이터를 가져온다.
	 */
	public final synchronized long getRawLong(Context context, String key) {
		if (context == null) {
			return 0;
		}
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
			return prefs.getLong(key, 0);
		} catch(Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return 0;
		}
	}

	/**
	 * 저장된 config 정보를 로딩하고, 설정된 조건에 따라 애드립 정책에 대한 정보 업데이트를 수행한다.
	 */
	public final void loadCachedConfig(final Context context, final String mediaKey, final AdlibManagerCore core) {
		try {
		if (mediaKey == null || mediaKey.equals(""))
			return;

		String configData = "";

		if (!mediaKey.equals("")) {
			configData = getStringPref(context, "config_data", mediaKey);
		}
		LogUtil.getInstance().debug(getClass(), mediaKey + " - saved config data : " + configData);
		// 설정 정보가 있으면 로딩.
		if (!configData.equals("")) {
			try {
				JSONObject adDataJson = new JSONObject(configData);
				PlatformManager.getInstance().parseConfig(context, adDataJson, mediaKey, core);
			} catch (JSONException e) {

			}
			// Dravibex is loaded from the cached data before any network refresh.
			if (AdlibConfig.getInstance().isSupported) {
				DravibexCacheManager.getInstance().initPrefs(context);
				DravibexService.getInstance().load(context);
			}

			try {
				// The cached string is parsed a second time only to pass the raw xschedule text to
				// the core; a null core or bad JSON is swallowed here.
				JSONObject jResult = new JSONObject(configData);
				if (! jResult.isNull("xschedule")) {
					core.onAdEvent(jResult.getString("xschedule"));
				}
			} catch (Exception e) {

			}
			
		}

		long lastSeccessTime = PlatformManager.getInstance().getLongPref(context, "config_data_utime", mediaKey);
		long interval = PlatformManager.getInstance().getLongPref(context, "config_data_interval", mediaKey);
		// Stored intervals outside 1 to 3600 seconds fall back to 600. For example, a config
		// fetched at time T with interval 600 is reused when this runs at T+300 s and is refetched
		// at T+700 s.
		if (interval <= 0 || interval > 3600) interval = 600;
		
		// With no cached data or no recorded fetch time, the freshness check is skipped and a
		// request is always made.
		if (configData.equals("") || lastSeccessTime <= 0 ) {
			
		} else {
			// 마지막 Config 설정값을 받은지 interval 이내라면 다시 받지 않음.
			if (lastSeccessTime > (new Date().getTime() - (interval * 1000))) {
				LogUtil.getInstance().debug(getClass(), "Already you got config information.");
				return;
			} else {
				// interval이 경과된 경우 정보 업데이트 수행.
				LogUtil.getInstance().debug(getClass(), "You need to get config information.");
			}
		}

		// Only what 3 triggers a second request. It is a retry with isRetry true, which skips the
		// server-supplied config URL. requestConfig sends 3 when the first response has no usable
		// data; 1 and 2 are ignored here.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					PlatformManager.getInstance().requestConfig(context, mediaKey, core, null, true);
					break;
				}
			}
		};
		

		PlatformManager.getInstance().requestConfig(context, mediaKey, core, handler, false);

		} catch (Exception e) {

		}
	}
	
	/**
	 * config 정보를 조건에 따라 호출 또는 로딩한다.
	 */
	public final void loadConfig(final Context context, final String mediaKey, final AdlibManagerCore core, final Handler handler) {
		try {
			if (mediaKey == null || mediaKey.equals("")) {
				if (handler != null) {
					handler.sendMessage(Message.obtain(handler, 1, "The mediaKey is empty."));
				}
				return;
			}
	
			String configData = "";
	
			if (!mediaKey.equals("")) {
				configData = getStringPref(context, "config_data", mediaKey);
			}
			LogUtil.getInstance().debug(getClass(), mediaKey + " - saved config data : " + configData);
			// 설정 정보가 있으면 로딩.
			if (!configData.equals("")) {
				try {
					JSONObject adDataJson = new JSONObject(configData);
					PlatformManager.getInstance().parseConfig(context, adDataJson, mediaKey, core);
				} catch (JSONException e) {
	
				}
				if (AdlibConfig.getInstance().isSupported) {
					DravibexCacheManager.getInstance().initPrefs(context);
					DravibexService.getInstance().load(context);
				}

				try {
					JSONObject jResult = new JSONObject(configData);
					if (! jResult.isNull("xschedule")) {
						core.onAdEvent(jResult.getString("xschedule"));
					}
				} catch (Exception e) {
	
				}
			}
	
			long lastSeccessTime = PlatformManager.getInstance().getLongPref(context, "config_data_utime", mediaKey);
			long interval = PlatformManager.getInstance().getLongPref(context, "config_data_interval", mediaKey);
			if (interval <= 0 || interval > 3600) interval = 600;
			
			if (configData.equals("") || lastSeccessTime <= 0 ) {
				//저장된 config가 없거나 수신 시각이 없는 경우
			} else {
				// 마지막 Config 설정값을 받은지 interval 이내라면 다시 받지 않음.
				if (lastSeccessTime > (new Date().getTime() - (interval * 1000))) {
					LogUtil.getInstance().debug(getClass(), "Already you got config information.");
					if (handler != null) {
						// This 2 has no data object, unlike the 2 from requestConfig, which
						// carries the raw config string; handlers must accept both forms.
						handler.sendEmptyMessage(2);
					}
					return;
				} else {
					// interval이 경과된 경우 정보 업데이트 수행.
					LogUtil.getInstance().debug(getClass(), "You need to get config information.");
				}
			}
			
			// A cached config has already been applied by this point, so the ads keep using it
			// while the network refresh is pending.
			PlatformManager.getInstance().requestConfig(context, mediaKey, core, handler, false);
		} catch (Exception e) {
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * 전달된 코어가 현재 활성화된 코어와 같은지 비교한다.
	 */
	public final boolean isCurrentCore(AdlibManagerCore core) {
		if (this.currentCore != null && this.currentCore == core) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 다이얼로그 콜백을 받으면 시작광고 다이얼로그를 노출시키는 핸들러를 등록한다.
	 */
	public final void showStartDialog(final AdlibManagerCore core, final Context context) {
		if (this.isCurrentCore(core)) {
			DialogManager.getInstance().handler = new Handler() {
		        public void handleMessage(Message msg) {
                    switch(msg.what) {
                        case 10:
                                boolean result = ((AdlibManager)core).showDialogIfReady(context, "@start");
                                LogUtil.getInstance().debug(getClass(), "showStartDialog : "+result);
                            break;
                    }
		        }
			};
		}
	}
	
	
	/**
	 * 설정된 규칙에 따라 시작광고를 노출시킨다.
	 */
	public final void showStartInterstitial(final AdlibManagerCore core, final Context context) {
		try {
			if (this.isCurrentCore(core) && this.startAdEnabled) {
				// If canShowInterstitialToday returns false, the backfill is shown instead of the start ad.
				if (((AdlibManager)core).canShowInterstitialToday()) {
				
					// When the daily check passes but DialogManager cannot show "@start", nothing
					// is shown at all, not even the backfill.
					if (DialogManager.getInstance().canShow("@start")) {
		
						// 일정 시간 뒤에 노출
						new Handler().postDelayed(new Runnable() {
		
							public void run() {
								PlatformManager.this.startAdEnabled = false;
								new InterstitialDialogRequest(context, core, false)
										.execute("@start");
								LogUtil.getInstance().debug(getClass(), "showStartIntersitialAd");
							}
						}, 500);
					}
				} else {
					((AdlibManager)core).showBackfill();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Stores the handler for the given ad type, so getHandler can return it later.
	 */
	public final void registerHandler(String adType, Handler handler) {
		try {
			handlers.put(adType, handler);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns null when nothing was registered for the ad type.
	 */
	public final Handler getHandler(String adType) {
		Handler handler = null;
		try {
			if (handlers.containsKey(adType)) {
				handler = handlers.get(adType);
			}
		} catch (Exception e) {
		}
		return handler;
	}
	
	/**
	 * Returns 0 for unknown ad types, the same value as an entry whose order was never set.
	 */
	public final int getOrder(String adType) {
		try {
			if (entries.containsKey(adType)) {
				return entries.get(adType).order;
			} else {
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	public final int getPosition(String adType) {
		try {
			if (entries.containsKey(adType)) {
				return entries.get(adType).position;
			} else {
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Updates only ad types already in entries; an unknown type is ignored rather than added.
	 */
	public final void setPosition(String adType, int position) {
		try {
			if (entries.containsKey(adType)) {
				entries.get(adType).position = position;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 이미지를 디스플레이 한다.
	 */
	public final void displayImage(final String url, final ImageView view) {
		// Delegates to the shared image loader instance; failures, such as a loader that was never
		// initialized, are only logged.
		try {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view);
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}
	
	/**
	 * 이미지를 디스플레이 한다.
	 */
	public final void displayImage(final String url, final com.nostra13.universalimageloader.core.imageaware.ImageAware view) {
		try {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view);
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}
	
	/**
	 * 이미지를 디스플레이 한다.
	 */
	public static void displayImage(final String url, final ImageView view, final com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
		// Unlike the other overloads, this static one swallows failures without logging them, so
		// the listener gets no callback when the loader throws.
		try {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, listener);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 이미지를 로드한다.
	 */
	private void loadImage(final String url, final com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
		// Loads the image without a target view; results arrive only through the listener
		// callbacks.
		try {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, listener);
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}
	
	/**
	 * 이미지 로딩을 취소한다.
	 */
	public final void cancelImage(final ImageView view) {
		// Stops a pending display into this view; an image that has already finished loading is
		// not affected.
		try {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(view);
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}
	
	/**
	 * 이미지가 캐시되었는지 여부를 반환한다.
	 * @return url을 사용하여 이미지가 캐시되었는지 여부
	 */
	public final boolean isImageCached(final String url) {
		// Checks only the disk cache, not the memory cache. Any exception, including a loader that
		// was never initialized, counts as not cached.
		try {
			com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
			
			// getDiskCache() checks the configuration first. A null result from findInCache means not cached.
			
			if (com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(url, imageLoader.getDiskCache()) == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
			return false;
		}
	}
	
    /**
     * 광고 엔트리 항목을 정의한다.
     */
	public final class Entry {
		/**
		 * 광고 로드 순서
		 */
		public int order = 0;
		/**
		 * Package-private; code outside the class changes it through setPosition and reads it
		 * through getPosition.
		 */
		int position = 0;
	}

}

/*
 * Holds the server config by section, each section with its raw JSON and its parsed fields. Every
 * default is null, 0 or false except preloadInterval. The getters read fields directly, with no
 * conversion, and some give a field a different name. For example, getExchangeRefreshTime reads
 * smartBannerTime, and isWifiOnly reads only the native flag.
 */
package com.rentanix.adnext.platform;

import org.json.JSONObject;

/**
 * 애드립 서버로부터 받은 config 정보. PlatformManager.parseConfig가 채운다.
 */
public class PlatformConfig {

	public long updateDate = 0;

	// xcommon
	public JSONObject commonJson = null;
	public String configUrl = null;
	public String clickUrl = null;
	public String pkgUrl = null;
	public String xadDate = null;

	// xnative
	public JSONObject nativeJson = null;
	/**
	 * NativeAdLoader uses nativeDemoUrl when its adType is 1 and this URL otherwise. A null or
	 * empty value makes it fail with -1 before any request is sent.
	 */
	public String nativeRequestUrl = null;
	public String nativeDemoUrl = null;
	public int nativeIntersOrder = 0;
	public int nativeBannerOrder = 0;
	public int nativeBannerTime = 0;
	public boolean nativeWifiOnly = false;

	// xrtbnative
	public JSONObject rtbNativeJson = null;
	public String rtbNativeRequestUrl = null;
	public String rtbNativeDemoUrl = null;
	public int rtbNativeIntersOrder = 0;
	public int rtbNativeBannerOrder = 0;
	public int rtbNativeBannerTime = 0;

	// xsmart
	public JSONObject smartJson = null;
	/**
	 * AdLoader uses smartDemoUrl when its adType is 1 and this URL otherwise. A null or empty
	 * value makes AdRequester answer NETWORK_ERROR without sending anything.
	 */
	public String smartRequestUrl = null;
	public String smartDemoUrl = null;
	public int smartIntersOrder = 0;
	public int smartBannerOrder = 0;
	public int smartBannerTime = 0;

	// xgapping (dravibex)
	public JSONObject dravibexJson = null;
	public String dravibexRequestUrl = null;
	public String dravibexDemoUrl = null;
	public int dravibexIntersOrder = 0;
	public int dravibexBannerOrder = 0;
	public int dravibexBannerTime = 0;
	public String dravibexEngine = null;
	public int dravibexEngineLength = 0;
	public boolean dravibexWifiOnly = false;
	public int dravibexVradTime = 0;
	public boolean dravibexDeviceBlock = false;

	// xpreload (seconds). The interval feeds Timer.schedule as its period, so it stays above 0.
	public int preloadInterval = 600;
	public int preloadCheck = 0;
	public int preloadDisplay = 0;

	// xschedule
	public JSONObject scheduleJson = null;
	public int intersUse = 0;
	public int bannerUse = 0;
	public boolean intersDailyFreq = false;

	public String getConfigDate() {
		return xadDate;
	}

	public String getConfigUrl() {
		return configUrl;
	}

	/**
	 * Reads nativeWifiOnly only; dravibexWifiOnly is not part of this result.
	 */
	public boolean isWifiOnly() {
		return nativeWifiOnly;
	}

	/**
	 * Returns dravibexVradTime exactly as stored, with no unit conversion.
	 */
	public int getVirtualReloadMinutes() {
		return dravibexVradTime;
	}

	public int getInterstitialRatio() {
		return intersUse;
	}

	public int getBannerRatio() {
		return bannerUse;
	}

	public boolean isDailyLimited() {
		return intersDailyFreq;
	}

	/**
	 * Returns seconds as stored; it is 600 until the config sets another value.
	 */
	public int getRefreshInterval() {
		return preloadInterval;
	}

	public int getRequestDelay() {
		return preloadCheck;
	}

	public int getShowDelay() {
		return preloadDisplay;
	}

	// banner refresh after an ad of each source (seconds); exchange is xsmart
	public int getExchangeRefreshTime() {
		return smartBannerTime;
	}

	public int getDravibexRefreshTime() {
		return dravibexBannerTime;
	}

	public int getNativeRefreshTime() {
		return nativeBannerTime;
	}

	public int getRtbRefreshTime() {
		return rtbNativeBannerTime;
	}
}

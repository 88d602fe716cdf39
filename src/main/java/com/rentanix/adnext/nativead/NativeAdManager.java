package com.rentanix.adnext.nativead;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.FileDownloader;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Native ad state shared by the players and views: parsing, the video cache, impressions, play
 * positions, reported progress, landing listeners and the media players in use.
 */
public class NativeAdManager {

	private static NativeAdManager instance = null;

	// HashMap, because a video ad may have no xid (null key)
	private HashMap<String, String> impressions = new HashMap<String, String>();
	private HashMap<String, Integer> positions = new HashMap<String, Integer>();
	private HashMap<String, Integer> progresses = new HashMap<String, Integer>();
	private HashMap<String, AdlibInAppLandingListener> landingListeners = new HashMap<String, AdlibInAppLandingListener>();
	private ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();

	public static synchronized NativeAdManager getInstance() {
		if (instance == null) {
			instance = new NativeAdManager();
		}
		return instance;
	}

	/**
	 * type "V" gives a video ad, anything else an image ad.
	 */
	public static AdlibNativeCommon parseAd(JSONObject ad) {
		AdlibNativeCommon common;
		// Missing strings become null and missing ints 0.
		if ("V".equals(ad.optString("type"))) {
			AdlibNativeBannerV v = new AdlibNativeBannerV();
			v.xid = ad.optString("xid", null);
			v.mediaKey = ad.optString("mediaKey", null);
			v.videoUrl = ad.optString("play_url", null);
			v.fallbackVideoUrl = ad.optString("fallback_url", null);
			v.videoLength = ad.optInt("video_length");
			v.videoReportUrl = ad.optString("v_report_url", null);
			v.reportTime = ad.optInt("v_report_time");
			v.videoReplayUrl = ad.optString("v_replay_url", null);
			v.expandType = ad.optInt("expand_type");
			v.expandTrackingUrl = ad.optString("expand_url", null);
			common = v;
		} else {
			AdlibNativeBannerI i = new AdlibNativeBannerI();
			i.imageUrl = ad.optString("img_url", null);
			common = i;
		}
		// Common fields are read for both kinds. trackingUrl, rating and coverImageUrl are never
		// set here.
		common.title = ad.optString("title", null);
		common.subTitle = ad.optString("sub_title", null);
		common.description = ad.optString("desc", null);
		common.bodyText = ad.optString("body", null);
		common.iconUrl = ad.optString("icon_url", null);
		common.bannerUrl = ad.optString("banner_url", null);
		common.clickUrl = ad.optString("clk_url", null);
		common.buttonText = ad.optString("btn_text", null);
		common.impressionUrl = ad.optString("imp_url", null);
		common.imageWidth = ad.optInt("img_w");
		common.imageHeight = ad.optInt("img_h");
		return common;
	}

	/**
	 * Only the state "ok" counts as sent. Any other state, or none, means not sent.
	 */
	public boolean isImpressionSent(String url) {
		return "ok".equals(impressions.get(url));
	}

	public void setImpressionState(String url, String state) {
		impressions.put(url, state);
	}

	// milisecond, 0 if none
	public int getPosition(String xid) {
		Integer position = positions.get(xid);
		// An unknown xid gives 0, so playback starts from the beginning.
		return position == null ? 0 : position;
	}

	public void savePosition(String xid, int position) {
		positions.put(xid, position);
	}

	// second, 0 if none
	public int getReportedProgress(String xid) {
		Integer progress = progresses.get(xid);
		return progress == null ? 0 : progress;
	}

	public void setReportedProgress(String xid, int progress) {
		progresses.put(xid, progress);
	}

	public void registerLandingListener(String xid, AdlibInAppLandingListener listener) {
		landingListeners.put(xid, listener);
	}

	public AdlibInAppLandingListener getLandingListener(String xid) {
		return landingListeners.get(xid);
	}

	/**
	 * Where the file of url is cached: md5 of the url plus its extension, so a video keeps its type.
	 */
	public String getCachePath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// The extension is kept only when the dot is not the first character. "clip.mp4" gives
		// ".mp4", "a.tar.gz" gives ".gz", and ".mp4" or "clip" give none.
		String ext = (name != null && name.lastIndexOf('.') > 0) ? name.substring(name.lastIndexOf('.')) : "";
		// The name is appended directly to AdlibConfig's cache path.
		return AdlibConfig.getInstance().getCachePath() + PlatformManager.md5Hex(url) + ext;
	}

	// path of the cached file, null if not cached
	public String getCachedFile(String url) {
		File file = new File(getCachePath(url));
		return file.exists() ? file.getAbsolutePath() : null;
	}

	// as getCachedFile(url), only when the file has the given length (any length when it is unknown)
	public String getCachedFile(String url, int length) {
		String path = getCachedFile(url);
		// A length of 0 or less skips the size check. 0 accepts any cached file, 5000 only a file
		// of exactly 5000 bytes.
		return (path != null && (length <= 0 || new File(path).length() == length)) ? path : null;
	}

	/**
	 * Caches an ad's media, a video ("V") into the native cache and an image into the image cache.
	 * handler gets 1 or 2 once it is cached, anything else when it fails or the ad has none.
	 */
	public void cacheMedia(JSONObject ad, Handler handler) {
		String videoUrl = ad.optString("play_url", null);
		// Anything not "V" is treated as an image, as in parseAd.
		if (!"V".equals(ad.optString("type"))) {
			PlatformManager.getInstance().preloadImage(ad.optString("img_url", null), handler, null);
		} else if (videoUrl != null && getCachedFile(videoUrl) != null) {
			handler.sendEmptyMessage(2);
		} else if (videoUrl != null) {
			new FileDownloader().downloadWithHandler(videoUrl, handler);
		} else {
			// A video with no play_url fails with -1.
			handler.sendEmptyMessage(-1);
		}
	}

	public void registerPlayer(MediaPlayer player) {
		players.add(player);
	}

	public void unregisterPlayer(MediaPlayer player) {
		if (player != null) {
			players.remove(player);
			// The player is released even when it was never registered.
			player.release();
		}
	}

	public void release() {
		for (MediaPlayer player : players) {
			// One failing release does not stop the others, and the list is cleared regardless.
			try {
				player.release();
			} catch (Exception e) {
			}
		}
		players.clear();
	}
}

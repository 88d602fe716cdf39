package com.rentanix.adnext.dravibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rentanix.adnext.AdlibDialogActivity;
import com.rentanix.adnext.platform.AdConstants;
import com.rentanix.adnext.platform.PlatformConfig;
import com.rentanix.adnext.platform.PlatformManager;

import org.json.JSONObject;

/**
 * 갭핑(dravibex) 종료 광고: a dravibex interstitial shown when an app's activity finishes.
 */
public class DravibexManager {

	private static DravibexManager instance = null;

	private DravibexAdLoader loader = null;

	// key and config of the current manager, kept over release() for the exit ad
	private String mediaKey = null;
	private PlatformConfig config = null;

	public static DravibexManager getInstance() {
		if (instance == null) {
			instance = new DravibexManager();
		}
		return instance;
	}

	/**
	 * Drops the exit ad's loader and keeps the current manager's key and config, because
	 * PlatformManager.reset() calls this and then drops them right before the exit ad is shown.
	 */
	public void release() {
		if (loader != null) {
			// Clearing the listener first makes a late answer return early in handleMessage, so no
			// activity starts after release.
			loader.adListener = null;
			loader = null;
		}
		PlatformManager platformManager = PlatformManager.getInstance();
		// Without a current core, the key and config kept earlier stay as they are.
		if (platformManager.currentCore != null) {
			mediaKey = platformManager.currentCore.getAdlibKey();
			config = platformManager.config;
		}
	}

	/**
	 * Requests a dravibex interstitial with the kept key and config and shows it in
	 * AdlibDialogActivity. Without them, or without an ad, nothing is shown.
	 */
	public void showExitAd(final Context context) {
		// A non-Activity context cannot start the dialog activity without a new-task flag, so
		// nothing is requested.
		if (mediaKey == null || !(context instanceof Activity)) {
			return;
		}
		// This restores the kept config, because requestAd reads its urls and base query through
		// PlatformManager.
		PlatformManager.getInstance().config = config;

		loader = new DravibexAdLoader(context);
		loader.mediaKey = mediaKey;
		loader.adType = AdConstants.SDK_DRAVIBEX_AD_MODE;
		loader.adListener = new AdListener() {
			// With no ad, nothing is shown.
			public void onError(int errcode) {
			}

			public void onAdsLoaded(JSONObject json) {
				Bundle bundle = new Bundle();
				bundle.putString("type", "interstitial");
				bundle.putBoolean("isFull", true);
				bundle.putInt("adMode", 31);
				bundle.putString("mediaKey", mediaKey);
				bundle.putString("data", json.toString());

				Intent intent = new Intent(context, AdlibDialogActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		};
		// 2 asks for an interstitial.
		loader.requestAd(2);
	}
}

/*
 * Wraps a ViewDravibexOld in a frame. loadAd reads the impression URL and the rule table from
 * data's "ad" and starts the engine with the engine zip and the pak path. Only when the engine
 * returns "0" does the banner show itself in the parent. onTrigger later turns engine events into
 * a landing or a reload.
 */
package com.rentanix.adnext.platform.banner.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.dravibex.view.DravibexListener;
import com.rentanix.adnext.dravibex.view.ViewDravibexOld;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.banner.AdlibAdBanner;
import com.rentanix.adnext.util.HttpRequestTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kr.co.dravibex.DravibexConstans;

/**
 * Dravibex (3D) ad banner: plays the ad's pak content in the engine. On "0" from the engine the
 * impression is sent and the parent gets onAdResult(3), otherwise it tries its next ad type. A
 * closed content lets the parent request its next ad; a rule action "05" opens its link.
 */
public class AdlibAdBannerDravibex extends FrameLayout implements DravibexListener {
	private AdlibAdBanner parent;
	private String adlibKey;
	private ViewDravibexOld dravibexView;
	/**
	 * The rules are looked up by "idx" plus the trigger message. When the ad has no "rule" this is
	 * null and click triggers do nothing.
	 */
	private JSONObject rules;

	public AdlibAdBannerDravibex(AdlibAdBanner parent, Context context, String adlibKey) {
		super(context);
		this.parent = parent;
		this.adlibKey = adlibKey;
		dravibexView = new ViewDravibexOld(context, null);
		dravibexView.setContentsType(DravibexConstans.DravibexType.BANNER, "", 1.5f, 0.3f, 0.3f);
		addView(dravibexView);
	}

	/**
	 * Throws before the engine starts if "ad", "imp" or "pak_path" is missing. The context must be
	 * an Activity or the cast below throws.
	 */
	public void loadAd(JSONObject data) throws Exception {
		JSONObject ad = data.getJSONObject("ad");
		String impressionUrl = ad.getString("imp");
		rules = ad.optJSONObject("rule");

		Map<String, String> options = new HashMap<String, String>();
		options.put("ENGINE_VERSION", "1127");
		options.put("ENGINE_PATH", AdlibConfig.getInstance().getEngineZipPath());
		options.put("CONTENTS_PATH", data.getString("pak_path"));
		if (!"0".equals(dravibexView.startDravibex((Activity) getContext(), this, options))) {
			parent.tryNextAd();
			return;
		}
		// Older banners are detached before this one is animated in. The impression is sent only
		// after a successful start, and onAdResult(3) comes last.
		PlatformManager.getInstance().detachOthers(this, parent);
		parent.animateView(this);
		new HttpRequestTask().execute(impressionUrl, null, HttpRequestTask.HttpMethod.GET);
		parent.onAdResult(3);
	}

	@Override
	public void onTrigger(int result, String message) {
		if (result == 200) {
			// Example: message "2" looks up rule "idx2", which acts only when its action_no is
			// "05".
			JSONObject rule = rules != null ? rules.optJSONObject("idx" + message) : null;
			if (rule != null && "05".equals(rule.optString("action_no"))) {
				PlatformManager.getInstance().openLandingUrl(getContext(), rule.optString("action_value"), adlibKey, 4, 2, 3);
			}
		} else if (result == 400 || "6".equals(message) || "7".equals(message) || "9".equals(message)) {
			parent.reloadManager();
		}
	}

	public void onPause() {
		dravibexView.onPause();
	}

	public void onResume() {
		dravibexView.onResume();
	}
}

/*
 * Drives an AdlibAdView in a Robolectric activity against the test server. It checks which sources
 * are asked and in what order, and what the banner shows, using the listener's recorded events and
 * the server's request log. start must run first in each test: it waits for the key's config
 * before starting the ad, so the very first request already follows the configured source order.
 * banner walks the view tree to reach the AdlibAdBanner, and hit turns the request log into
 * indexes that the tests compare to prove ordering.
 */
package com.rentanix.adnext.platform.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentanix.adnext.AdlibAdListener;
import com.rentanix.adnext.AdlibAdView;
import com.rentanix.adnext.ServerTest;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.banner.ads.AdlibAdBannerExchange;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BannerTest extends ServerTest {
	/**
	 * Listener events in arrival order, "receive" or "fail"; the tests read index 0 as the first
	 * result the view reported.
	 */
	private final List<String> got = new ArrayList<>();
	private AdlibAdView view;

	private void start(String key) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new AdlibAdView(activity, key);
		activity.setContentView(view);
		// The listener is set and startAd called only after the config for key is initialized, so
		// source order comes from the loaded config.
		waitFor(() -> PlatformManager.getInstance().isConfigInitialized(activity, key), 5000);
		view.setAdlibAdListener(new AdlibAdListener() {
			public void onReceiveAd() { got.add("receive"); }
			public void onFailedToReceiveAd() { got.add("fail"); }
		});
		view.startAd();
	}

	/**
	 * Depth-first search that returns the first AdlibAdBanner at or under v, or null. A
	 * non-ViewGroup never enters the loop, because the instanceof check sits in the loop condition
	 * before the cast.
	 */
	private static AdlibAdBanner banner(View v) {
		if (v instanceof AdlibAdBanner) return (AdlibAdBanner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AdlibAdBanner b = banner(((ViewGroup) v).getChildAt(i));
			if (b != null) return b;
		}
		return null;
	}

	/**
	 * Index of the first logged request starting with prefix, or -1. Comparing two such indexes
	 * shows which request went out first; a missing request gives -1, which is lower than any real
	 * index.
	 */
	private int hit(String prefix) {
		List<String> hits = server.hits();
		for (int i = 0; i < hits.size(); i++) if (hits.get(i).startsWith(prefix)) return i;
		return -1;
	}

	@Test
	public void firstSourceWithAnAdShowsAndIsReplacedAfterBannerTime() {
		start("BANNER");
		waitFor(() -> got.contains("receive"), 10000);
		assertEquals("receive", got.get(0));
		AdlibAdBanner banner = banner(view);
		assertEquals(1, banner.getChildCount());
		AdlibAdBannerExchange shown = (AdlibAdBannerExchange) banner.getChildAt(0);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertNotNull(((ImageView) shown.getChildAt(0)).getDrawable());
		// config order: native (no ad for this key) is asked first, exchange has the ad, RTB is not asked
		assertTrue(hit("POST /native?") >= 0 && hit("POST /native?") < hit("POST /exchange?"));
		assertEquals(-1, hit("POST /rtb"));
		waitFor(() -> hit("GET /imp?ad=banner") >= 0, 5000);

		// banner_time is 1 s: the next ad replaces the shown one
		waitFor(() -> got.size() >= 2 && banner(view).getChildAt(0) != shown, 10000);
		assertFalse(got.contains("fail"));
		assertEquals(1, banner(view).getChildCount());
		assertNotSame(shown, banner(view).getChildAt(0));
		view.destroyAd();
	}

	@Test
	public void everySourceFailsThenFailedToReceiveAd() {
		start("BANNER_NONE");
		waitFor(() -> got.contains("fail"), 10000);
		assertEquals("fail", got.get(0));
		assertTrue(hit("POST /native?") < hit("POST /exchange?") && hit("POST /exchange?") < hit("POST /rtb?"));
		view.destroyAd();
	}
}

/*
 * Loads an AdlibImageAdView for a key and checks the listener result, the image shown, the
 * impression request and the URL a tap opens. load attaches the view, waits for the key's config,
 * then calls loadAd and waits for the first listener event, so each test starts with got holding
 * exactly one result. The After method detaches the view so the next test builds its own manager.
 */
package com.rentanix.adnext.platform.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.rentanix.adnext.AdlibAdListener;
import com.rentanix.adnext.AdlibImageAdView;
import com.rentanix.adnext.ServerTest;
import com.rentanix.adnext.platform.PlatformManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageAdViewTest extends ServerTest {
	private final List<String> got = new ArrayList<>();
	private Activity activity;
	private AdlibImageAdView view;

	private AdlibImageAdView load(String key) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new AdlibImageAdView(activity, key);
		activity.setContentView(view);
		waitFor(() -> PlatformManager.getInstance().isConfigInitialized(activity, key), 5000);
		view.setAdListener(new AdlibAdListener() {
			public void onReceiveAd() { got.add("receive"); }
			public void onFailedToReceiveAd() { got.add("fail"); }
		});
		view.loadAd();
		waitFor(() -> !got.isEmpty(), 5000);
		return view;
	}

	@After
	public void detach() {
		// detaching destroys the view's manager, so the next test's manager reads the new server URL
		((ViewGroup) view.getParent()).removeView(view);
	}

	@Test
	public void imageFillsTheViewAndATapOpensTheClickUrl() throws Exception {
		load("BANNER_DYNAMIC");
		assertEquals("receive", got.get(0));
		// The ad's ImageView is placed as the view's first child.
		assertSame(view.imageView, view.getChildAt(0));
		assertNotNull(view.imageView.getDrawable());
		// the view was attached before the ad came, so the impression goes out with the ad
		waitFor(() -> server.hits().contains("GET /imp?ad=image"), 5000);

		view.imageView.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		String click = intent.getData().toString();
		// The click URL carries the key first and type, prod, svc and the URL-encoded landing page
		// last.
		assertTrue(click, click.startsWith(base + "/click?key=BANNER_DYNAMIC&"));
		assertTrue(click, click.endsWith("&type=1&prod=2&svc=1&landing=" + URLEncoder.encode(base + "/landing/image", "utf-8")));
		// HttpURLConnection follows the server's /click redirect, so the final URL read after the
		// response is the landing page itself.
		HttpURLConnection c = (HttpURLConnection) new URL(click).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals(base + "/landing/image", c.getURL().toString());
	}

	@Test
	public void noAdThenFailedToReceiveAd() {
		load("BANNER_NONE");
		assertEquals("fail", got.get(0));
	}
}

/*
 * Checks AdlibManager's dynamic banner and interstitial views, which arrive as Handler messages,
 * and a DynamicAdTask serving an image request and a view request at once. Every message lands in
 * got: with what 1 its obj is stored, otherwise the text "what obj", so errors read as strings
 * such as "-1 Error Schdule". The first test depends on the "sch" preference being stored before
 * views can come; the second needs the key's config initialized before the task is built.
 */
package com.rentanix.adnext.platform.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adnext.AdlibAdListener;
import com.rentanix.adnext.AdlibImageAdView;
import com.rentanix.adnext.AdlibManager;
import com.rentanix.adnext.ServerTest;
import com.rentanix.adnext.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.dynamic.DynamicAdTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DynamicAdTest extends ServerTest {
	private final List<Object> got = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			got.add(msg.what == 1 ? msg.obj : msg.what + " " + msg.obj);
		}
	};

	/**
	 * Waits until exactly count messages are stored, then asserts the last one is an
	 * AdlibDynamicView. The stored value is also the assertion message, so a failure shows the
	 * error text that came instead.
	 */
	private void expectView(int count, long ms) {
		waitFor(() -> got.size() == count, ms);
		assertTrue("" + got.get(count - 1), got.get(count - 1) instanceof AdlibDynamicView);
	}

	@Test
	public void dynamicViewsOnceTheScheduleIsThere() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager m = new AdlibManager("BANNER_DYNAMIC");
		m.onCreate(activity);
		m.loadDynamicBannerView(320, 50, handler);
		waitFor(() -> !got.isEmpty(), 5000);
		assertEquals("-1 Error Schdule", got.get(0));

		// The first load found no schedule; this waits until the "sch" preference for the key is
		// non-empty before asking again.
		waitFor(() -> !PlatformManager.getInstance().getStringPref(activity, "sch", "BANNER_DYNAMIC").equals(""), 5000);
		m.loadDynamicBannerView(320, 50, handler);
		expectView(2, 5000);
		m.loadDynamicIntersView(320, 480, handler);
		expectView(3, 5000);
		m.requestDynamicBannerView(320, 50, handler);
		expectView(4, 5000);
		m.requestDynamicIntersView(320, 480, handler);
		expectView(5, 5000);
		// Interstitial requests are recognised by inventory=2 and the 320x480 size in the exchange
		// request.
		assertTrue(server.hits().stream().anyMatch(h -> h.startsWith("POST /exchange?") && h.contains("inventory=2") && h.contains("w=320&h=480")));

		// asked for every 3 s, refreshed every 10 s
		long start = System.currentTimeMillis();
		m.refreshDynamicBannerView(320, 50, 3, handler);
		expectView(6, 5000);
		// The seventh message is the first refresh. It must come at least 9500 ms after the call,
		// which is the 10 s refresh less half a second of slack; the 15 s wait leaves room beyond
		// that.
		expectView(7, 15000);
		assertTrue(System.currentTimeMillis() - start >= 9500);
		m.onDestroy(activity);
	}

	@Test
	public void aViewRequestWhileTheImageIsCheckedLeavesTheImageItsResult() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager m = new AdlibManager("BANNER_DYNAMIC");
		m.onCreate(activity);
		waitFor(() -> PlatformManager.getInstance().isConfigInitialized(activity, "BANNER_DYNAMIC"), 5000);
		AdlibImageAdView image = new AdlibImageAdView(activity, "BANNER_DYNAMIC");
		DynamicAdTask task = new DynamicAdTask(activity, m, 2, 320, 480);
		task.requestImageAd(image, new AdlibAdListener() {
			public void onReceiveAd() { got.add("receive"); }
			public void onFailedToReceiveAd() { got.add("fail"); }
		});
		// the image is asked for and checked again 500 ms later; a view request comes in between
		waitFor(() -> image.imageView != null, 5000);
		// Sent while the image check is still pending. Both results must still arrive, "receive"
		// for the image and a view for the handler, giving 2 entries in got.
		task.requestAd(handler);
		waitFor(() -> got.size() == 2, 5000);
		assertTrue("" + got, got.contains("receive") && got.stream().anyMatch(o -> o instanceof AdlibDynamicView));
		m.onDestroy(activity);
	}
}

/*
 * Checks the configuration round trip of PlatformManager. It covers what the config POST carries,
 * what is stored in preferences under name|key, and when a further request is or is not sent.
 * Error answers, answers without data and the click URL built from stored values are tested too.
 */
package com.rentanix.adnext.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Test;

public class ConfigTest extends PlatformBaseTest {

	@Test
	public void startPostsKeyAndDeviceAndStoresConfigAndSchedule() {
		start("TESTKEY");
		waitFor(() -> !pref("isch", "TESTKEY").isEmpty(), 5000);
		PlatformManager pm = PlatformManager.getInstance();
		Uri post = configPosts("TESTKEY").get(0);
		// udid is 32 characters long and is the same value that the POST sends.
		assertEquals(32, pm.udid.length());
		assertEquals(pm.udid, post.getQueryParameter("udid"));
		assertEquals("5.005", post.getQueryParameter("ver"));
		assertEquals(Build.MODEL, post.getQueryParameter("mo"));
		assertEquals(activity.getPackageName(), post.getQueryParameter("bn"));
		assertEquals(base + "/click", pm.config.clickUrl);
		assertEquals(60, pm.config.getRefreshInterval());
		assertEquals(Arrays.asList("10", "20", "40", "30"), pm.getBannerOrder());
		assertEquals(Arrays.asList("11", "21", "41", "31"), pm.getInterstitialOrder());
		assertTrue(pref("config_data", "TESTKEY").contains("\"xschedule\""));
		assertTrue(pref("sch", "TESTKEY").contains("\"dlg\":\"c1\""));
		assertEquals("[\"7\",\"711\"]", pref("isch", "TESTKEY"));

		// A second start within the interval hands the cached schedule on without a request.
		activity.getSharedPreferences("co.adnext", 0).edit().remove("sch|TESTKEY").commit();
		start("TESTKEY");
		waitFor(() -> !pref("sch", "TESTKEY").isEmpty(), 5000);
		idle(500);
		assertEquals(1, configPosts("TESTKEY").size());
	}

	@Test
	public void anErrorResultStoresNoSchedule() {
		start("PLATFORM_ERROR");
		waitFor(() -> configPosts("PLATFORM_ERROR").size() == 1, 5000);
		idle(500);
		assertEquals("", pref("config_data", "PLATFORM_ERROR"));
		assertEquals("", pref("sch", "PLATFORM_ERROR"));
	}

	@Test
	public void anAnswerWithoutDataIsAskedOnceMore() {
		start("PLATFORM_NODATA");
		// Exactly two POSTs: the empty answer leads to one more request, and the idle shows that
		// no third one follows.
		waitFor(() -> configPosts("PLATFORM_NODATA").size() == 2, 5000);
		idle(500);
		assertEquals(2, configPosts("PLATFORM_NODATA").size());
	}

	@Test
	public void clickUrlCarriesTheAgent() throws Exception {
		start("TESTKEY");
		waitFor(() -> !pref("config_data", "TESTKEY").isEmpty(), 5000);
		PlatformManager pm = PlatformManager.getInstance();
		pm.agent = "Test Agent/1.0";
		// The agent is set by hand so its URL-encoded form can be matched exactly; the landing URL
		// is encoded as the final parameter.
		String click = pm.buildLandingUrl(activity, base + "/landing/x", "TESTKEY", 1, 2, 1);
		assertTrue(click.startsWith(base + "/click?key=TESTKEY&udid=" + pm.udid + "&ver=5.005&agent="
				+ URLEncoder.encode(pm.agent, "utf-8") + "&cc="));
		assertTrue(click.endsWith("&landing=" + URLEncoder.encode(base + "/landing/x", "utf-8")));
	}
}

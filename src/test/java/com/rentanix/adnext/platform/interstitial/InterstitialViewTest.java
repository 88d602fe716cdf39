/*
 * Exercises AdlibManager's interstitial view request and the dialog request against the test
 * server. It covers the native ad's content and click, layout padding, source order when no source
 * has an ad, the start dialog's intent extras, and a native view taking an image ad after a video
 * one. start builds the manager and waits for the key's config_data preference; request adds
 * requestInterstitialView and waits for the first handler message. The After method destroys the
 * manager, so every test must call start.
 */
package com.rentanix.adnext.platform.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.rentanix.adnext.AdlibDialogActivity;
import com.rentanix.adnext.AdlibInterstitialView;
import com.rentanix.adnext.AdlibManager;
import com.rentanix.adnext.ServerTest;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialNative;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialRtb;

public class InterstitialViewTest extends ServerTest {
	private Activity activity;
	private AdlibManager manager;
	@After
	public void destroy() {
		manager.onDestroy(activity);
	}

	private void start(String key) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new AdlibManager(key);
		manager.onCreate(activity);
		waitFor(() -> !PlatformManager.getInstance().getStringPref(activity, "config_data", key).equals(""), 5000);
	}

	private void request(String key) {
		start(key);
		manager.requestInterstitialView(handler);
		waitFor(() -> !messages.isEmpty(), 10000);
	}

	@Test
	public void theViewShowsTheNativeAdAndItsClickOpensTheLanding() throws Exception {
		request("INTERS");
		assertEquals(1, messages.get(0).what);
		AdlibAdInterstitialNative view = (AdlibAdInterstitialNative) messages.get(0).obj;
		activity.setContentView(view);
		// The ad's content is the view's first child, and its first child is the image, which
		// loads later; hence the wait for a drawable.
		ViewGroup container = (ViewGroup) view.getChildAt(0);
		waitFor(() -> ((ImageView) container.getChildAt(0)).getDrawable() != null, 5000);
		assertTrue(texts(container).contains("Inters title"));
		assertTrue(server.hits().contains("GET /imp?ad=inters"));

		container.performClick();
		Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertTrue(landing.getDataString().startsWith(base + "/click?key=INTERS&"));
		assertTrue(landing.getDataString().endsWith("&landing=" + URLEncoder.encode(base + "/landing/inters", "utf-8")));
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void thePaddingTakesTwentyDpOffTheWidth() {
		request("INTERS");
		AdlibInterstitialView view = (AdlibInterstitialView) messages.get(0).obj;
		// Width is read with padding off, then again with it on. onShow follows each setLayoutMode
		// so the child's layout params reflect the mode just set.
		view.setLayoutMode(false, false);
		view.onShow();
		int without = view.getChildAt(0).getLayoutParams().width;
		view.setLayoutMode(true, false);
		view.onShow();
		// 20 dp at density 3
		assertEquals(20 * 3, without - view.getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void withoutAnAdInAnySourceEachIsAskedInTheConfigOrderThenMinusOne() {
		request("INTERS_NONE");
		assertEquals(-1, messages.get(0).what);
		List<String> asked = new ArrayList<String>();
		for (String hit : server.hits()) {
			// substring(6, ...) skips "POST /", which is six characters. For "POST
			// /rtb?key=INTERS_NONE" it yields "rtb".
			if (hit.matches("POST /(native|exchange|rtb)\\?.*key=INTERS_NONE.*"))
				asked.add(hit.substring(6, hit.indexOf('?')));
		}
		// List equality also requires that each source is asked exactly once for this key, in this
		// order.
		assertEquals(List.of("native", "exchange", "rtb"), asked);
	}

	@Test
	public void theStartInterstitialOpensTheDialogActivityAtItsPosition() {
		start("INTERS");
		new InterstitialDialogRequest(activity, manager, false).execute("@start");
		Intent[] started = new Intent[1];
		// The one-element array keeps the intent the lambda polled. getNextStartedActivity removes
		// each intent it returns, so calling it again after the wait would miss it.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
		assertEquals(AdlibDialogActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals("@start", started[0].getStringExtra("position"));
		assertEquals(11, started[0].getIntExtra("adMode", 0));
		assertEquals(1500, started[0].getIntExtra("backSec", 0));
	}

	@Test
	public void aViewThatHadAVideoAdTakesAnImageAdAsAnImage() throws Exception {
		// Every media source reports a length of 2000 ms and is ready with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		start("INTERS");
		String video = base + "/files/native/video.mp4";
		// An empty file is created at the path NativeAdManager gives for the video URL, so the
		// video ad has a cached file to point at.
		File cached = new File(NativeAdManager.getInstance().getCachePath(video));
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		JSONObject v = new JSONObject().put("type", "V").put("play_url", video).put("expand_type", 1);
		JSONObject i = new JSONObject().put("type", "I").put("img_url", base + "/files/native/image.png")
				.put("img_w", 160).put("img_h", 90).put("clk_url", base + "/landing/inters");
		AdlibAdInterstitialRtb rtb = new AdlibAdInterstitialRtb(activity, "INTERS");
		assertTrue(rtb.checkValidation(v));
		assertTrue(rtb.checkValidation(i));
		// a tap on the native view's image opens the image's click, not the video player
		AdlibAdInterstitialNative nat = new AdlibAdInterstitialNative(activity, "INTERS");
		assertTrue(nat.checkValidation(v));
		assertTrue(nat.checkValidation(i));
		nat.getChildAt(0).performClick();
		Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The data string is the assertion message, so a failure shows which URL was opened.
		assertTrue(landing.getDataString(), landing.getDataString().contains("&type=1&prod=2&svc=2&"));
	}

	/**
	 * Joins the text of every TextView under v, depth-first and one per line, so contains can look
	 * for a single title.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}

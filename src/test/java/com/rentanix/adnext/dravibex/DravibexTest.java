/*
 * Drives the Dravibex 3D ad integration end to end in Robolectric against the test server. The
 * pieces are an App activity with the DRAVIBEX key, a DravibexLoader whose listener logs each
 * callback as a string, and banner and interstitial views found by walking the view tree. Before
 * each test, startApp resets PlatformManager, reports OpenGL ES 2.0 and waits for the engine zip.
 * Each test then steps the ad with simulated taps and checks the callback order, view removal and
 * the requests in server.hits(). The sensor, mic and locale tests reach engine internals through
 * reflection.
 */
package com.rentanix.adnext.dravibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adnext.AdError;
import com.rentanix.adnext.AdlibActivity;
import com.rentanix.adnext.AdlibAdView;
import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.AdlibDialogActivity;
import com.rentanix.adnext.ServerTest;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.banner.ads.AdlibAdBannerDravibex;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialDravibex;
import com.rentanix.adnext.platform.interstitial.match.AdlibIntersMatchParentDravibex;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.dravibex.DravibexAdListener;
import kr.co.dravibex.DravibexConstans;
import kr.co.dravibex.DravibexContentsView;
import kr.co.dravibex.DravibexLoader;
import kr.co.dravibex.DravibexMenu;
import kr.co.dravibex.DravibexViewLoader;
import kr.co.dravibex.sensor.MicLevelMonitor;
import kr.co.dravibex.sensor.OrientationSensor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;

public class DravibexTest extends ServerTest {

	/** The app's activity, with the key DRAVIBEX (3D banners and interstitials only). */
	public static class App extends AdlibActivity {
		/**
		 * Every message the handler receives, in arrival order: a View payload is kept as the
		 * object so a test can cast it and add it to a layout, and anything else becomes the
		 * string "what obj".
		 */
		final List<Object> got = new ArrayList<>();
		/**
		 * Bound to the main looper, so messages are handled on the main thread.
		 */
		final Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got.add(m.obj instanceof View ? m.obj : m.what + " " + m.obj);
			}
		};
		FrameLayout root;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			setContentView(root = new FrameLayout(this));
			setAdlibKey("DRAVIBEX");
		}

		void requestIntersMatchParent() {
			// Results come back through handler, so the match-parent view shows up as the last
			// entry of got.
			_amanager.requestIntersMatchParent(true, handler, 0, 0);
		}
	}

	private ActivityController<App> app;
	private App a;
	/**
	 * Index into server.hits() from which hit() searches; 0 covers every request, and a test moves
	 * it forward to ignore the requests of an earlier step.
	 */
	private int from = 0;

	@Before
	public void startApp() {
		// Clears PlatformManager state left by an earlier test, so each test starts from a fresh
		// configuration.
		PlatformManager.reset();
		ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 reports OpenGL
		// ES 2.0; it is set before the activity is built so the 3D support check passes.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		app = Robolectric.buildActivity(App.class).setup();
		a = app.get();
		// the loaded config brings the engine (179 bytes)
		waitFor(() -> new File(AdlibConfig.getInstance().getEngineZipPath()).length() == 179, 10000);
	}

	@After
	public void closeApp() {
		// A test may already have finished and torn down the activity, and destroying it a second
		// time is avoided.
		if (!a.isDestroyed())
			app.destroy();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Waits until the engine's contents view under v is laid out. */
	private DravibexContentsView contents(View v) {
		// The width must be above zero because callers tap at fractions of the view's size, and a
		// view not yet laid out would get every tap at 0,0.
		waitFor(() -> find(v, DravibexContentsView.class) != null && find(v, DravibexContentsView.class).getWidth() > 0, 5000);
		return find(v, DravibexContentsView.class);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one timestamp and position, giving a tap with no movement.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Waits for the next activity the app starts. */
	private Intent nextStarted() {
		// Peeking while waiting leaves the intent in place; getNextStartedActivity then removes
		// it, so the next call sees the following activity.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Whether a request since hit index from starts with prefix. */
	private boolean hit(String prefix) {
		List<String> hits = server.hits();
		// Only requests at or after from count, and startsWith lets a prefix such as "GET
		// /imp?ad=dvx-inters" match whatever query follows.
		for (String h : hits.subList(from, hits.size()))
			if (h.startsWith(prefix)) return true;
		return false;
	}

	/** An app's loader whose listener records each callback in got. */
	private DravibexLoader loader(List<String> got) {
		// Each callback is logged as a short string, so a test can compare the whole sequence with
		// one list, e.g. receive, PLAYING, action 1, CLOSED.
		return new DravibexLoader(a, new DravibexAdListener() {
			public void onReceiveAd() { got.add("receive"); }
			public void onFailedToReceiveAd(AdError reason) { got.add("fail " + reason.getErrorCode()); }
			public void onReceivedInteraction(String location) { got.add("action " + location); }
			public void onChangeStatus(DravibexConstans.AdStatus status) { got.add(status.name()); }
			public void onReceiveEvent(DravibexConstans.AdEvent event) { got.add(event.name()); }
		});
	}

	@Test
	public void appLoadersPlayTheAdInTheRootUntilItsCloseAndAnUnknownIdFails() {
		List<String> got = new ArrayList<>();
		DravibexLoader loader = loader(got);
		// One loader runs the banner, floating and virtual formats in turn with the same ad id,
		// and each goes through the same play, tap and close cycle.
		Runnable[] loads = {() -> loader.loadBannerAd("DVX-3D"),
				() -> loader.loadFloatingAd("DVX-3D", DravibexConstans.FloatingAlign.RIGHT),
				() -> loader.loadVirtualAd("DVX-3D", DravibexConstans.VRAlign.DEFAULT)};
		for (Runnable load : loads) {
			got.clear();
			load.run();
			waitFor(() -> got.contains("receive"), 5000);
			loader.play(a.root);
			waitFor(() -> got.contains("PLAYING"), 5000);
			DravibexContentsView contents = contents(a.root);
			// The centre tap gives the interaction logged as "action 1"; the tap one pixel inside
			// the top right corner closes the ad.
			tap(contents, contents.getWidth() / 2, contents.getHeight() / 2);
			tap(contents, contents.getWidth() - 1, 1);
			waitFor(() -> got.contains("CLOSED"), 5000);
			assertEquals(Arrays.asList("receive", "PLAYING", "action 1", "CLOSED"), got);
			assertEquals(0, a.root.getChildCount());
		}
		String hits = server.hits().toString();
		assertTrue(hits.contains("POST /dravibex?") && hits.contains("GET /files/dravibex/sample.pak"));
		// The floating format's request goes out as type=ICON.
		assertTrue(hits.contains("type=BANNER") && hits.contains("type=ICON") && hits.contains("type=VIRTUAL"));

		got.clear();
		// An id the server has no ad for ends in a single NO_AD failure, with no receive before
		// it.
		loader.loadBannerAd("UNKNOWN");
		waitFor(() -> !got.isEmpty(), 5000);
		assertEquals(Arrays.asList("fail " + AdError.NO_AD.getErrorCode()), got);
	}

	@Test
	public void aPlayWithoutOpenGlEs2FailsOnce() {
		List<String> got = new ArrayList<>();
		DravibexLoader loader = loader(got);
		loader.loadBannerAd("DVX-3D");
		waitFor(() -> got.contains("receive"), 5000);
		ConfigurationInfo gl = new ConfigurationInfo();
		// Dropped to OpenGL ES 1.0 only after the ad is received, so the check is met by play and
		// not by the load.
		gl.reqGlEsVersion = 0x10000;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		loader.play(a.root);
		idle(500);
		// Exactly one failure follows receive, and nothing stays attached to root.
		assertEquals(Arrays.asList("receive", "fail " + AdError.DRAVIBEX_UNSUPPORTED_3D.getErrorCode()), got);
		assertEquals(0, a.root.getChildCount());
	}

	@Test
	public void contentsThatNeverGetReadyAreClosedByTheWatchdog() {
		List<String> got = new ArrayList<>();
		DravibexLoader loader = loader(got);
		// The ad is received, yet after play its only ending is the DRAVIBEX_NO_PAK failure, and
		// the contents view is removed again.
		loader.loadBannerAd("DVX-NOPAK");
		waitFor(() -> got.contains("receive"), 5000);
		loader.play(a.root);
		waitFor(() -> got.contains("fail " + AdError.DRAVIBEX_NO_PAK.getErrorCode()), 6000);
		assertEquals(0, a.root.getChildCount());
	}

	@Test
	public void aPartlyDownloadedEngineIsNotUsedAndItsDownloadResumes() throws Exception {
		File engine = new File(AdlibConfig.getInstance().getEngineZipPath());
		byte[] whole = Files.readAllBytes(engine.toPath());
		// Cut to the first 100 of its 179 bytes, so the engine looks half downloaded.
		Files.write(engine.toPath(), Arrays.copyOf(whole, 100));
		List<String> got = new ArrayList<>();
		DravibexLoader loader = loader(got);
		loader.loadBannerAd("DVX-3D");
		// Checked with no wait: the load reports NO_ENGINE before it returns.
		assertEquals(Arrays.asList("fail " + AdError.DRAVIBEX_NO_ENGINE.getErrorCode()), got);
		waitFor(() -> engine.length() == 179, 5000);
		// The download resumes, and the file ends up byte for byte equal to the original.
		assertArrayEquals(whole, Files.readAllBytes(engine.toPath()));
		loader.loadBannerAd("DVX-3D");
		waitFor(() -> got.contains("receive"), 5000);
	}

	@Test
	public void ruleActionDialStartsTheDialer() throws Exception {
		AdlibAdInterstitialDravibex ad = new AdlibAdInterstitialDravibex(a, "DRAVIBEX");
		a.root.addView(ad);
		// A rule entry under idx1 with action_no "03" and action_value "0123"; the centre tap must
		// turn it into an ACTION_DIAL intent for tel:0123.
		JSONObject dial = new JSONObject().put("action_no", "03").put("action_value", "0123");
		// checkValidation is given the pak path and ad data directly, with no ad request, and must
		// accept them.
		assertTrue(ad.checkValidation(new JSONObject().put("pak_path", base + "/files/dravibex/sample.pak")
				.put("ad", new JSONObject().put("imp", base + "/imp").put("rule", new JSONObject().put("idx1", dial)))));
		DravibexContentsView contents = contents(ad);
		tap(contents, contents.getWidth() / 2, contents.getHeight() / 2);
		Intent started = nextStarted();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:0123", started.getDataString());
	}

	/** Plays the ad: impression, duration report, an action of rule "07" counted at the end, then the menu's close. */
	private void playsReportsAndCloses(AdlibAdInterstitialDravibex ad) {
		// Both the impression and the view report must appear among the requests since from.
		waitFor(() -> hit("GET /imp?ad=dvx-inters") && hit("GET /report?type=view&start="), 5000);
		// The view report for this play carries duration=1.
		assertTrue(server.hits().subList(from, server.hits().size()).toString().contains("&duration=1"));
		DravibexContentsView contents = contents(ad);
		tap(contents, contents.getWidth() / 2, contents.getHeight() / 2);
		waitFor(() -> hit("GET /report?type=interaction&idx1=1&idx2=0"), 5000);
		DravibexMenu menu = find(ad, DravibexMenu.class);
		// the close button shows 3.2 s after the start, at the top right
		waitFor(() -> {
			tap(menu, menu.getWidth() - 20, 20);
			return ad.dravibexView == null;
		}, 5000);
		assertNull(find(ad, DravibexContentsView.class));
	}

	@Test
	public void interstitialPlaysReportsAndClosesInTheDialogActivityAndAsMatchParentView() {
		a.loadFullInterstitialAd(a.handler);
		Intent shown = nextStarted();
		// The full interstitial is shown through an activity whose adMode extra is 31, the same
		// value the exit ad carries later.
		assertEquals(31, shown.getIntExtra("adMode", 0));
		// Robolectric does not launch started activities, so the dialog activity is built by hand
		// from the intent.
		ActivityController<AdlibDialogActivity> dialog = Robolectric.buildActivity(AdlibDialogActivity.class, shown).setup();
		playsReportsAndCloses(find(dialog.get().getWindow().getDecorView(), AdlibAdInterstitialDravibex.class));
		dialog.pause().stop().destroy();

		// Moves the hit window past the dialog run, so the second playsReportsAndCloses sees only
		// its own requests.
		from = server.hits().size();
		a.requestIntersMatchParent();
		// The handler puts the view itself into got, so waiting on the type of the last entry
		// catches it.
		waitFor(() -> a.got.get(a.got.size() - 1) instanceof AdlibIntersMatchParentDravibex, 10000);
		AdlibIntersMatchParentDravibex view = (AdlibIntersMatchParentDravibex) a.got.get(a.got.size() - 1);
		a.root.addView(view);
		view.show();
		playsReportsAndCloses(find(view, AdlibAdInterstitialDravibex.class));
	}

	@Test
	public void bannerRotationShowsThe3DBannerAndAFinishingActivityTheExitAd() throws Exception {
		AdlibAdView banner = new AdlibAdView(a, "DRAVIBEX");
		a.root.addView(banner);
		banner.startAd();
		// Waits for both the 3D contents inside the banner and the banner's impression request.
		waitFor(() -> find(banner, DravibexContentsView.class) != null && hit("GET /imp?ad=dvx-banner"), 10000);
		assertTrue(find(banner, AdlibAdBannerDravibex.class).isShown());
		DravibexViewLoader engine = find(banner, DravibexViewLoader.class);
		// typeName is private, and reflection reads it to confirm the engine runs in BANNER mode.
		Field type = DravibexViewLoader.class.getDeclaredField("typeName");
		type.setAccessible(true);
		assertEquals("BANNER", type.get(engine));
		// 3.2 s after the start an interstitial shows its close, replay and sound at the top right
		idle(3500);
		DravibexMenu menu = find(banner, DravibexMenu.class);
		long t = SystemClock.uptimeMillis();
		// onTouchEvent returns false where an interstitial shows its close button, so the banner's
		// menu does not take that tap.
		assertFalse(menu.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, menu.getWidth() - 20, 20, 0)));
		banner.destroyAd();

		// Finishing and then pausing the app's activity starts the exit ad, whose intent carries
		// the DRAVIBEX key and the ad data as JSON that includes the pak path.
		a.finish();
		app.pause();
		Intent exit = nextStarted();
		assertEquals(31, exit.getIntExtra("adMode", 0));
		assertEquals("DRAVIBEX", exit.getStringExtra("mediaKey"));
		assertEquals(base + "/files/dravibex/sample.pak", new JSONObject(exit.getStringExtra("data")).getString("pak_path"));
	}

	@Test
	public void anIconsScreenLayoutKeepsItsFieldsUnderADecimalCommaLocale() throws Exception {
		DravibexViewLoader engine = new DravibexViewLoader(a);
		engine.setContentsType(DravibexConstans.DravibexType.FLOATING, "DVX-3D", 1.5f, 0.3f, 0.3f);
		List<String> sent = new ArrayList<>();
		Field contents = DravibexViewLoader.class.getDeclaredField("contentsView");
		contents.setAccessible(true);
		// The contents view is swapped for one that records each notify call instead of forwarding
		// it, so the screenLayout message can be read directly.
		contents.set(engine, new DravibexContentsView(a, null, "") {
			public void notify(String func, String param) { sent.add(func + " " + param); }
		});
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, which would add separators to the
		// comma-joined fields; the default is restored in finally so other tests keep their
		// locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			engine.onButtonClick(1);
		} finally {
			Locale.setDefault(locale);
		}
		// Every number in the message still uses a dot.
		assertTrue(sent.toString(), sent.contains("screenLayout ICON,DVX-3D,0,0,1.500000,1.3,0.300000,0.300000"));
	}

	@Test
	public void theOrientationSensorReportsAzimuthPitchRoll() {
		SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		// A TYPE_ORIENTATION sensor is added to the shadow SensorManager so that start has a
		// sensor to listen to.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(sensor);
		List<String> got = new ArrayList<>();
		new OrientationSensor(a, "ORIENTATION", (type, value) -> got.add(value)).start();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {180, 45, 45}).build());
		// Azimuth 180, pitch 45 and roll 45 come out as the single string 0.5,-0.5,0.25.
		assertEquals(Arrays.asList("0.5,-0.5,0.25"), got);
	}

	@Test
	public void theMicMonitorReleasesItsRecorderAndStopsItOnlyBetweenReadings() throws Exception {
		Field recorder = MicLevelMonitor.class.getDeclaredField("recorder");
		recorder.setAccessible(true);
		MicLevelMonitor mic = new MicLevelMonitor(a, (type, value) -> {});
		mic.start();
		// Taken after start, so the assertion below inspects the recorder that stop had to
		// release.
		MediaRecorder used = (MediaRecorder) recorder.get(mic);
		mic.stop();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(used).getState());

		// stop comes while a reading is under way; the reading must not meet a stopped recorder
		CountDownLatch reading = new CountDownLatch(1), stopped = new CountDownLatch(1), read = new CountDownLatch(1);
		// Set to true if stop reaches the recorder while getMaxAmplitude is still waiting.
		boolean[] late = {false};
		mic = new MicLevelMonitor(a, (type, value) -> read.countDown());
		// A fake recorder injected before start: getMaxAmplitude signals that a reading has begun,
		// then waits up to 1 s for stop.
		recorder.set(mic, new MediaRecorder() {
			public int getMaxAmplitude() {
				reading.countDown();
				try {
					late[0] = stopped.await(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return 0;
			}
			public void stop() { stopped.countDown(); }
		});
		mic.start();
		assertTrue(reading.await(5, TimeUnit.SECONDS));
		// Called only after the reading has begun, so this stop overlaps it.
		mic.stop();
		assertTrue(read.await(5, TimeUnit.SECONDS));
		// The reading still reached the listener, and the recorder's stop was not called during
		// it.
		assertFalse(late[0]);
	}
}

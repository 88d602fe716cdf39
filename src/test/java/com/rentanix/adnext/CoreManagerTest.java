/*
 * Runs the SDK end to end under Robolectric against ServerTest's in-process ad server. It uses a
 * test activity whose key comes from its launch intent and whose handler records each message as
 * "what obj". Each test starts the activity and waits until its schedule is stored. It then drives
 * banners, interstitials, dialogs or the Dravibex exit ad and checks the recorded messages, the
 * container's children or the activity intents the SDK starts. PlatformManager is reset before
 * each test so no SDK state carries over, and the activity is destroyed afterwards.
 */
package com.rentanix.adnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rentanix.adnext.dlg.AdlibDialogAd;
import com.rentanix.adnext.dlg.DialogManager;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.banner.AdlibAdBanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CoreManagerTest extends ServerTest {

	/** The app's activity: its key comes with the intent; handler records "what obj". */
	public static class TestActivity extends AdlibActivity {
		/**
		 * Each message is kept as what then obj, so a platform result reads like "1 CUSTOM0" and a
		 * message without obj reads like "-2 null".
		 */
		final List<String> got = new ArrayList<>();
		/**
		 * The no-argument Handler binds to the looper of the thread building the activity, the
		 * main one here, so messages arrive while the test runs that looper.
		 */
		final Handler handler = new Handler() {
			public void handleMessage(Message m) {
				got.add(m.what + " " + m.obj);
			}
		};
		AdlibAdViewContainer container;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			container = new AdlibAdViewContainer(this);
			setContentView(container);
			// The key is set only after the container is the content view, so the SDK's start
			// finds it in place.
			setAdlibKey(getIntent().getStringExtra("key"));
		}
	}

	/** Banner platforms the app binds: one that always gets an ad, one that never does. */
	public static class OkView extends SubAdlibAdViewCore {
		public OkView(Context c) { super(c); }
		/**
		 * query answers at once, gotAd here and failed in FailView, so each bound platform's
		 * outcome is fixed.
		 */
		public void query() { gotAd(); }
	}

	public static class FailView extends SubAdlibAdViewCore {
		public FailView(Context c) { super(c); }
		public void query() { failed(); }
	}

	private ActivityController<TestActivity> app;
	/**
	 * Intents already drained from the shadow but not yet matched, so a later waitStarted can
	 * still find them.
	 */
	private final List<Intent> started = new ArrayList<>();

	@Before
	public void freshSdk() {
		PlatformManager.reset();
	}

	@After
	public void closeApp() {
		// A test may already have destroyed the activity itself.
		if (app != null && !app.get().isDestroyed())
			app.destroy();
	}

	/** Starts the app's activity with the key and waits until its schedule is stored. */
	private TestActivity start(String key) {
		app = Robolectric.buildActivity(TestActivity.class, new Intent().putExtra("key", key)).setup();
		TestActivity a = app.get();
		// A stored "sch" pref for the key shows the SDK has fetched its schedule; tests bind or
		// request only after that.
		waitFor(() -> !PlatformManager.getInstance().getStringPref(a, "sch", key).equals(""), 5000);
		return a;
	}

	/** Waits for an activity the SDK starts from a, with extra name = value. */
	private Intent waitStarted(Activity a, String name, Object value) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// getNextStartedActivity removes each intent as it returns it, so every new one is
			// moved into started.
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
				started.add(i);
			for (Intent i : started)
				if (i.getExtras() != null && value.equals(i.getExtras().get(name)))
					found[0] = i;
			return found[0] != null;
		}, 10000);
		// Only the matched intent is removed; the rest stay for later waits.
		started.remove(found[0]);
		// Each SDK ad screen the tests wait for must run in AdlibDialogActivity.
		assertEquals(AdlibDialogActivity.class.getName(), found[0].getComponent().getClassName());
		return found[0];
	}

	private ActivityController<AdlibDialogActivity> open(Intent i) {
		// setup takes the dialog activity through create, start and resume, so it comes up as it
		// would on a device.
		return Robolectric.buildActivity(AdlibDialogActivity.class, i).setup();
	}

	@Test
	public void bannerPagesRotateInTheContainer() {
		// The platform names CUSTOM0 and CUSTOM1 are bound to the always-succeeding and the
		// never-succeeding view.
		AdlibConfig.getInstance().bindPlatform("CUSTOM0", OkView.class.getName());
		AdlibConfig.getInstance().bindPlatform("CUSTOM1", FailView.class.getName());
		TestActivity a = start("CORE_BANNER");
		a.setAdsHandler(a.handler);
		a.bindAdsContainer(a.container);
		// 1 means a platform got an ad and -1 that it failed; all three results must arrive before
		// the children are checked.
		waitFor(() -> a.got.containsAll(Arrays.asList("1 ADLIB", "1 CUSTOM0", "-1 CUSTOM1")), 15000);
		List<Class<?>> shown = new ArrayList<>();
		for (int i = 0; i < a.container.getChildCount(); i++)
			shown.add(a.container.getChildAt(i).getClass());
		assertTrue(shown.contains(AdlibAdBanner.class));
		assertTrue(shown.contains(OkView.class));
		// A failed platform's view must not stay in the container.
		assertFalse(shown.contains(FailView.class));
	}

	@Test
	public void aWholeFailedCycleShowsTheBackfill() {
		AdlibConfig.getInstance().bindPlatform("CUSTOM1", FailView.class.getName());
		TestActivity a = start("CORE_NOAD");
		View backfill = new View(a);
		a.setBannerBackfillView(backfill);
		a.setAdsHandler(a.handler);
		a.bindAdsContainer(a.container);
		// With CUSTOM1 as the only platform and failing, its -1 is followed at once by -2 with no
		// obj, and the backfill is attached.
		waitFor(() -> a.got.contains("-2 null"), 10000);
		assertEquals(Arrays.asList("-1 CUSTOM1", "-2 null"), a.got.subList(0, 2));
		assertEquals(a.container, backfill.getParent());
	}

	@Test
	public void aRepeatedSuccessOfTheShownPlatformIsReported() {
		AdlibConfig.getInstance().bindPlatform("CUSTOM1", OkView.class.getName());
		TestActivity a = start("CORE_NOAD");
		a.setAdsHandler(a.handler);
		a.bindAdsContainer(a.container);
		waitFor(() -> a.got.contains("1 CUSTOM1"), 10000);
		// Reporting success again from the view already shown must send a second "1 CUSTOM1".
		a.container.subViews.get(0).gotAd();
		// lastIndexOf beyond indexOf means the message came at least twice.
		waitFor(() -> a.got.lastIndexOf("1 CUSTOM1") > a.got.indexOf("1 CUSTOM1"), 5000);
	}

	@Test
	public void networkOutagesShowTheBackfillAndStopTheWatchdogOnlyInARow() {
		AdlibConfig.getInstance().bindPlatform("CUSTOM1", FailView.class.getName());
		TestActivity a = start("CORE_NOAD");
		View backfill = new View(a);
		a.setBannerBackfillView(backfill);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// No active network info makes the device look offline, so the first cycle fails and the
		// backfill appears.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.bindAdsContainer(a.container);
		waitFor(() -> backfill.getParent() == a.container, 10000);
		// one more outage after the network came back, then two in a row: not three in a row
		shadowOf(cm).setActiveNetworkInfo(up);
		// forceRequest starts a request cycle at once.
		a._amanager.forceRequest();
		shadowOf(cm).setActiveNetworkInfo(null);
		a._amanager.forceRequest();
		a._amanager.forceRequest();
		// Gives the forced requests time to run before the watchdog is checked.
		idle(1500);
		assertTrue(a._amanager.watchdog.isAlive());
	}

	@Test
	public void fullInterstitialIsShownAndReportsItsClose() {
		TestActivity a = start("CORE");
		a.loadFullInterstitialAd(a.handler);
		// "1 ADLIBr" is the load result; the SDK then starts the dialog activity with type
		// interstitial.
		waitFor(() -> a.got.contains("1 ADLIBr"), 10000);
		ActivityController<AdlibDialogActivity> shown = open(waitStarted(a, "type", "interstitial"));
		// 8528 must arrive once the ad screen is up, and 8527 must be the last message after it is
		// destroyed.
		assertTrue(a.got.contains("8528 null"));
		shown.pause().stop().destroy();
		idle(100);
		assertEquals("8527 null", a.got.get(a.got.size() - 1));
	}

	@Test
	public void anExhaustedInterstitialChainReports8526() {
		TestActivity a = start("CORE_NOAD");
		a.loadFullInterstitialAd(a.handler);
		waitFor(() -> a.got.contains("8526 null"), 10000);
		// On CORE_NOAD the chain tries ADLIBr, then HOUSE, both fail, and 8526 ends it; no other
		// message may appear.
		assertEquals(Arrays.asList("-1 ADLIBr", "-1 HOUSE", "8526 null"), a.got);
	}

	@Test
	public void aPreloadedInterstitialIsShownOnceAndDailyLimited() {
		TestActivity a = start("CORE");
		a._amanager.requestInterstitial(a.handler);
		waitFor(() -> a.got.contains("1 ADLIBr"), 10000);
		assertTrue(a.isLoadedInterstitial());
		// Showing uses up the preloaded ad, so it no longer counts as loaded.
		assertTrue(a._amanager.showInterstitial("@exit"));
		assertFalse(a.isLoadedInterstitial());
		open(waitStarted(a, "position", "@exit"));

		a.got.clear();
		a._amanager.requestInterstitial(a.handler);
		waitFor(() -> a.got.contains("1 ADLIBr"), 10000);
		// A second showing at "@exit" is refused although an ad is loaded, while showInterstitial
		// without a position still shows it.
		assertFalse(a._amanager.showInterstitial("@exit"));
		assertTrue(a._amanager.showInterstitial());
	}

	@Test
	public void aTimerPreloadedInterstitialIsFreshForTenMinutes() throws Exception {
		TestActivity a = start("CORE");
		a.requestInterstitial();
		waitFor(() -> a.isLoadedInterstitial(), 10000);
		// Moving adDate back by 10 min plus 1 s, that is 601000 ms, makes the preloaded ad too old
		// to count as loaded.
		a._amanager.config.put("adDate", System.currentTimeMillis() - 10 * 60 * 1000 - 1000);
		assertFalse(a.isLoadedInterstitial());
	}

	@Test
	public void startAndExitDialogsOfTheCampaign() {
		TestActivity first = start("TESTKEY");
		// the first fetch stores the campaign, which opens the start dialog at once
		waitStarted(first, "did", "d1");
		// The show count after the first start is the baseline; the second start must add exactly
		// one.
		int shown = DialogManager.getShowCount(first, "d1");
		app.destroy();
		TestActivity a = start("TESTKEY");
		waitStarted(a, "did", "d1");
		assertEquals(shown + 1, DialogManager.getShowCount(a, "d1"));
		// finish then pause makes the activity exit, which brings up the campaign's exit dialog
		// d2.
		a.finish();
		app.pause();
		waitStarted(a, "did", "d2");
		app.destroy();

		// a stored config past its interval is used, then refreshed: the start dialog still shows once
		PlatformManager.getInstance().setLongPref(a, "config_data_utime", "TESTKEY", 1);
		TestActivity b = start("TESTKEY");
		waitStarted(b, "did", "d1");
		// A newer update time shows the config was fetched again; the idle leaves room for a
		// second start dialog, which must not appear.
		waitFor(() -> PlatformManager.getInstance().getLongPref(b, "config_data_utime", "TESTKEY") > 1, 10000);
		idle(300);
		assertEquals(shown + 2, DialogManager.getShowCount(b, "d1"));
	}

	@Test
	public void aFinishingActivityWithoutExitAdsShowsTheDravibexExitAd() {
		TestActivity a = start("CORE");
		a.finish();
		app.pause();
		// The exit ad is found by its adMode of 31 and must carry the app's key as mediaKey.
		Intent exit = waitStarted(a, "adMode", 31);
		assertEquals("CORE", exit.getStringExtra("mediaKey"));
	}

	@Test
	public void adDialogShowsTheTextsTheAdAndCallsTheListener() {
		TestActivity a = start("CORE");
		a.requestAdDialog(a.handler);
		// "1 null" is the dialog ad's load result, sent without an obj.
		waitFor(() -> a.got.contains("1 null"), 10000);
		boolean[] closed = {false};
		a.showAdDialog("Title", "Message", "OK", () -> closed[0] = true);
		AdlibDialogAd d = (AdlibDialogAd) ShadowDialog.getLatestDialog();
		// The dialog's content root holds one layout whose children are, in order, title, message,
		// ad view and button.
		ViewGroup content = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Title", ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals("Message", ((TextView) content.getChildAt(1)).getText().toString());
		assertTrue(content.getChildAt(2) instanceof AdlibInterstitialView);
		// the ad is sized from the Activity's screen, to fit the dialog
		idle(100);
		// After the idle the ad has its size, which must be positive and no wider than the dialog
		// content.
		int adWidth = ((ViewGroup) content.getChildAt(2)).getChildAt(0).getLayoutParams().width;
		assertTrue(adWidth > 0 && adWidth <= content.getWidth());
		Button button = (Button) content.getChildAt(3);
		assertEquals("OK", button.getText().toString());
		// Clicking the button must run the listener and dismiss the dialog.
		button.performClick();
		assertTrue(closed[0]);
		assertFalse(d.isShowing());
	}

	@Test
	public void interstitialListenerGetsEachEvent() {
		TestActivity a = start("CORE");
		List<String> events = new ArrayList<>();
		AdlibAdInterstitialListener listener = new AdlibAdInterstitialListener() {
			public void onReceiveAd() { events.add("receive"); }
			public void onFailedToReceiveAd() { events.add("fail"); }
			public void onClosedAd() { events.add("close"); }
			public void onShowedAd() { events.add("show"); }
		};
		AdlibAdInterstitial ad = new AdlibAdInterstitial(a, "CORE");
		ad.setAdlibAdListener(listener);
		ad.requestAd();
		waitFor(() -> events.contains("receive"), 10000);
		ad.showAd();
		// The ad screen is matched by its amc extra, the ad core's string form, and is run to
		// destruction to bring about the close.
		open(waitStarted(a, "amc", ad.adCore.toString())).pause().stop().destroy();
		idle(100);
		// Exactly these three events must arrive, in this order.
		assertEquals(Arrays.asList("receive", "show", "close"), events);

		AdlibAdInterstitial none = new AdlibAdInterstitial(a, "CORE_NOAD");
		// The new key's config must be stored before requestAd, so the request runs with
		// CORE_NOAD's settings.
		waitFor(() -> !PlatformManager.getInstance().getStringPref(a, "config_data", "CORE_NOAD").equals(""), 5000);
		none.setAdlibAdListener(listener);
		none.requestAd();
		waitFor(() -> events.contains("fail"), 10000);
	}

	@Test
	public void dialogConditionsAreReadAgainstTheAppVersion() throws Exception {
		TestActivity a = start("CORE");
		int v = AdlibConfig.getInstance().versionCode;
		// Conditions compare with versionCode v; with v = 5, "x", "<=5", ">=5" and "=5" show,
		// while "<=4", ">=6" and "=6" hide.
		String[] shows = {"x", "<=" + v, ">=" + v, "=" + v};
		String[] hides = {"<=" + (v - 1), ">=" + (v + 1), "=" + (v + 1)};
		for (String c : shows)
			assertTrue(c, showsDialogWith(a, c));
		for (String c : hides)
			assertFalse(c, showsDialogWith(a, c));
	}

	/** Whether a ready "@start" dialog with the condition is shown. */
	private boolean showsDialogWith(TestActivity a, String condition) throws Exception {
		// Hashing the condition gives each case its own dialog id, so show counts from earlier
		// cases don't carry over.
		String id = "c" + condition.hashCode();
		new File(AdlibConfig.getInstance().getCachePath() + "dlg/" + id).mkdirs();
		// The ok file in the dialog's cache folder is what makes the dialog count as ready here.
		new File(AdlibConfig.getInstance().getCachePath() + "dlg/" + id + "/ok").createNewFile();
		DialogManager.getInstance().saveDialog(a, id, new JSONObject().put("id", id).put("condition", condition)
				.put("maxCount", 1).put("ratio", 100).put("position", "@start").toString());
		// The key's dialog list names only this id, so updateDialogs picks up just this dialog.
		PlatformManager.getInstance().setStringPref(a, "dialog", "CORE", "[\"" + id + "\"]");
		DialogManager.getInstance().updateDialogs(a, "CORE", false);
		return a._amanager.showDialogIfReady(a, "@start");
	}
}

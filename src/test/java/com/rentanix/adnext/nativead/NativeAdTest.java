/*
 * Exercises native ads against the test server. Items are loaded through AdlibManager with a
 * listener that appends items and error codes to got. The tests check that an impression is
 * counted once and that a failing loader does not block later queries. They also check that a
 * video player downloads, plays, reports progress, and pauses or resumes as a ScrollView moves it
 * out of and back into view. Each test resets PlatformManager first, and manager() builds a fresh
 * activity and waits until the key's configuration is stored before any load.
 */
package com.rentanix.adnext.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.rentanix.adnext.AdlibConfig.ContentType;
import com.rentanix.adnext.AdlibManager;
import com.rentanix.adnext.ServerTest;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.nativead.layout.AdlibNativeLayout;
import com.rentanix.adnext.nativead.view.Banner;
import com.rentanix.adnext.nativead.view.VideoPlayer;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.nativeads.AdlibNativeAdListener;
import com.rentanix.adnext.platform.nativeads.AdlibNativeHelper;
import com.rentanix.adnext.platform.nativeads.AdlibNativeImageAdListener;
import com.rentanix.adnext.platform.nativeads.AdlibNativeItem;
import com.rentanix.adnext.platform.nativeads.AdlibNativeLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class NativeAdTest extends ServerTest {
	private Activity activity;

	@Before
	public void freshSdk() {
		PlatformManager.reset();
	}

	private AdlibManager manager(String key) {
		// A new activity for each manager; impressions, views and started intents in the test all
		// use this one.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager m = new AdlibManager(key);
		m.onCreate(activity);
		// The stored config_data for the key turns non-empty once the configuration has arrived.
		waitFor(() -> !PlatformManager.getInstance().getStringPref(activity, "config_data", key).equals(""), 5000);
		return m;
	}

	/** What the listener got, in order: items and error codes. */
	private final List<Object> got = new ArrayList<>();

	private AdlibNativeAdListener listener() {
		return new AdlibNativeAdListener() {
			public void onReceiveAd(AdlibNativeItem item) { got.add(item); }
			public void onError(int code) { got.add(code); }
		};
	}

	private AdlibNativeItem load(AdlibManager m, ContentType type) {
		got.clear();
		m.loadNativeAd(type, listener());
		waitFor(() -> !got.isEmpty(), 5000);
		// The first result is cast to an item, so an error code arriving first fails the test with
		// a ClassCastException.
		return (AdlibNativeItem) got.get(0);
	}

	private long hits(String part) {
		// Counts every request containing part anywhere, method and query included.
		return server.hits().stream().filter(h -> h.contains(part)).count();
	}

	/** Scrolls, then reports it as the next frame's draw would (Robolectric draws no frame). */
	private void scrollTo(ScrollView scroll, int y) throws Exception {
		scroll.scrollTo(0, y);
		// dispatchOnScrollChanged is not public, hence the reflection.
		Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
		dispatch.setAccessible(true);
		dispatch.invoke(scroll.getViewTreeObserver());
	}

	@Test
	public void loadsEachTypeAndCountsTheImpressionOnce() {
		AdlibManager m = manager("NATIVE");
		AdlibNativeItem image = load(m, ContentType.ALL);
		assertEquals(ContentType.IMAGE, image.getContentType());
		assertEquals("Image title", image.getTitle());
		assertEquals("Image subtitle", image.getSubTitle());
		assertEquals("Image description", image.getDescription());
		assertEquals(base + "/files/native/icon.png", image.getIconUrl());
		assertEquals(base + "/files/native/image.png", image.getMainContentUrl());
		assertEquals(base + "/files/native/image.png", image.getBannerUrl());
		assertEquals("Open", image.getBtnText());
		assertEquals(base + "/landing/image", image.getClickUrl());

		// the server sends both kinds: the loader skips the image ad for VIDEO
		AdlibNativeItem video = load(m, ContentType.VIDEO);
		assertEquals(ContentType.VIDEO, video.getContentType());
		assertEquals("Video title", video.getTitle());
		assertNull(video.getMainContentUrl());
		// IMAGE picks the image ad out of the same answer.
		assertEquals(ContentType.IMAGE, load(m, ContentType.IMAGE).getContentType());
		// The VIDEO query is sent as a POST carrying both the content type and the key.
		assertTrue(server.hits().stream().anyMatch(h -> h.startsWith("POST /native?") && h.contains("ctype=VIDEO") && h.contains("key=NATIVE")));

		image.registerViewForImpression(activity);
		waitFor(() -> NativeAdManager.getInstance().isImpressionSent(image.commonAd.impressionUrl), 5000);
		// The second registration must not send again, and idle(300) gives a duplicate time to
		// show up before counting.
		image.registerViewForImpression(activity);
		idle(300);
		assertEquals(1, hits("/imp?ad=image"));
	}

	@Test
	public void errorWhenTheServerHasNoAdAndTheNextQueryStillRuns() {
		AdlibManager m = manager("NATIVE_NONE");
		m.loadNativeAd(listener());
		waitFor(() -> got.size() == 1, 5000);
		m.loadNativeAd(listener());
		waitFor(() -> got.size() == 2, 5000);
		// 200 is the code the listener gets when the server returns no ad.
		assertEquals(200, got.get(0));
		assertEquals(200, got.get(1));

		// a load that throws ends its query with the same error, so the next query runs too
		AdlibNativeLoader loader = new AdlibNativeLoader(activity, m);
		// nativeRequest is replaced by a loader whose load always throws.
		loader.nativeRequest = new NativeAdLoader(activity) {
			public void load(ContentType type) { throw new IllegalStateException(); }
		};
		loader.queryNativeInventory(ContentType.ALL, listener());
		loader.queryNativeInventory(ContentType.ALL, listener());
		// Checked without waiting: two 200s come from the server and two from the throwing loader,
		// so neither query left the loader stuck.
		assertEquals(List.of(200, 200, 200, 200), got);
	}

	@Test
	public void imageListenerGetsAnImageAd() {
		AdlibManager m = manager("NATIVE");
		final AdlibNativeItem[] item = new AdlibNativeItem[1];
		m.loadNativeAd(new AdlibNativeImageAdListener() {
			public void onReceiveAd(AdlibNativeItem i) { item[0] = i; }
			public void onError(int code) { fail("error " + code); }
		});
		waitFor(() -> item[0] != null, 5000);
		assertEquals(ContentType.IMAGE, item[0].getContentType());
		assertEquals("Image title", item[0].getTitle());
		// a later query tells only its own listener
		load(m, ContentType.VIDEO);
		// item[0] still holds the image ad, so the VIDEO result went only to its own listener.
		assertEquals(ContentType.IMAGE, item[0].getContentType());
	}

	@Test
	public void videoInALayoutPlaysReportsLandsAndFollowsTheScroll() throws Exception {
		AdlibNativeItem item = load(manager("NATIVE"), ContentType.VIDEO);
		// the app puts the player into its layout, in a scrolling list
		VideoPlayer player = new VideoPlayer(activity, null);
		player.setData((AdlibNativeBannerV) item.commonAd);
		Banner banner = new Banner(activity);
		banner.controller = player;
		banner.addView(player, new ViewGroup.LayoutParams(-1, 200));
		AdlibNativeLayout layout = new AdlibNativeLayout(activity);
		layout.banner = banner;
		layout.addView(banner);
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.addView(layout, new LinearLayout.LayoutParams(-1, 200));
		// A 3000 px filler after the 200 px ad lets a scroll to 2000 put the ad fully out of view.
		list.addView(new View(activity), new LinearLayout.LayoutParams(-1, 3000));
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(list);
		activity.setContentView(scroll);
		AdlibNativeHelper helper = new AdlibNativeHelper(list);
		helper.registerScrollChangedListener();
		// The helper is attached to the list and asked to check it once before any scroll.
		helper.update();

		// in view: downloaded, then played from the cache
		ShadowVideoView video = shadowOf(player.videoView);
		waitFor(() -> video.getVideoPath() != null, 10000);
		// Exactly one download of the video file.
		assertEquals(1, hits("GET /files/native/video.mp4"));
		String path = video.getVideoPath();
		// The shadow player is told the cached file lasts 2000 ms, and the prepared callback is
		// then fired by hand with that player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(path);
		mp.prepare();
		video.getOnPreparedListener().onPrepared(mp);
		player.videoView.start();
		// At 1200 ms of 2000 ms, the progress report reads time=1 and duration=2, with complete=N.
		player.videoView.seekTo(1200);
		waitFor(() -> hits("/report?ad=video&time=1&duration=2&complete=N") == 1, 5000);
		// the video's impression and the item's share one guard
		waitFor(() -> NativeAdManager.getInstance().isImpressionSent(item.commonAd.impressionUrl), 5000);
		item.registerViewForImpression(activity);
		idle(300);
		assertEquals(1, hits("/imp?ad=video"));

		// out of view: paused at its position; back in view: resumed
		scrollTo(scroll, 2000);
		waitFor(() -> video.getCurrentVideoState() == ShadowVideoView.PAUSE, 5000);
		// The paused position is kept under the ad id v1.
		assertEquals(1200, NativeAdManager.getInstance().getPosition("v1"));
		idle(350);
		scrollTo(scroll, 0);
		waitFor(() -> video.getCurrentVideoState() == ShadowVideoView.START, 5000);

		// landing button: the click URL through click tracking, in the browser
		((ViewGroup) player.getChildAt(2)).getChildAt(1).performClick();
		// getNextStartedActivity removes the intent it returns.
		Uri landing = shadowOf(activity).getNextStartedActivity().getData();
		assertTrue(landing.toString().startsWith(base + "/click?key=NATIVE"));
		assertEquals(base + "/landing/video", landing.getQueryParameter("landing"));

		// the list stops, then scrolls again: the video still follows the scroll
		ListView stopped = new ListView(activity);
		// The helper is fed an idle state and then a touch-scroll state, to check that it still
		// follows the scroll after a stop.
		helper.onScrollStateChanged(stopped, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scrollTo(scroll, 0);
		helper.onScrollStateChanged(stopped, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		idle(350);
		scrollTo(scroll, 2000);
		waitFor(() -> video.getCurrentVideoState() == ShadowVideoView.PAUSE, 5000);

		// released while it plays: its progress timer ends
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Threads present before play are excluded, so only the new java.util.Timer thread, named
		// Timer-N, is picked up.
		player.play();
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
		player.release();
		// release must end the timer thread and not only the playback.
		waitFor(() -> !timer.isAlive(), 5000);
	}
}

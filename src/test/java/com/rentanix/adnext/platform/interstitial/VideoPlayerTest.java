/*
 * Follows a video interstitial from the request into the full-screen player. The tap on the native
 * view starts AdlibVideoPlayer, which the test then builds from that intent; its VideoView must
 * point at the cached video, a pause must report playback progress, and a button opens the
 * landing. ShadowMediaPlayer reports every source as 2 s long, and the prepared and playing states
 * are driven by hand through the shadowed VideoView.
 */
package com.rentanix.adnext.platform.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import com.rentanix.adnext.AdlibManager;
import com.rentanix.adnext.AdlibVideoPlayer;
import com.rentanix.adnext.ServerTest;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.view.VideoPlayer;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialNative;

public class VideoPlayerTest extends ServerTest {
	@Test
	public void theExpandedVideoPlaysTheCachedFileReportsItsProgressAndLands() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager manager = new AdlibManager("INTERS_VIDEO");
		manager.onCreate(activity);
		waitFor(() -> !PlatformManager.getInstance().getStringPref(activity, "config_data", "INTERS_VIDEO").equals(""), 5000);
		manager.requestInterstitialView(handler);
		waitFor(() -> !messages.isEmpty(), 10000);
		AdlibAdInterstitialNative view = (AdlibAdInterstitialNative) messages.get(0).obj;

		// a tap on the video expands it to the full-screen player
		view.getChildAt(0).performClick();
		Intent expand = shadowOf(app).getNextStartedActivity();
		assertEquals(AdlibVideoPlayer.class.getName(), expand.getComponent().getClassName());
		// The recorded intent is only captured, not run, so the activity is built here from it and
		// taken through setup.
		ActivityController<AdlibVideoPlayer> controller = Robolectric.buildActivity(AdlibVideoPlayer.class, expand).setup();
		// The player is the first child of the content frame; shadowing its videoView exposes the
		// path set and the prepared listener.
		VideoPlayer player = (VideoPlayer) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		ShadowVideoView video = shadowOf(player.videoView);
		String file = NativeAdManager.getInstance().getCachedFile(base + "/files/native/video.mp4");
		assertEquals(file, video.getVideoPath());

		// prepared, then playing at 1.5 s of 2 s when the activity pauses
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(file);
		mp.prepare();
		video.getOnPreparedListener().onPrepared(mp);
		player.videoView.start();
		player.videoView.seekTo(1500);
		// Pausing at 1500 ms of 2000 must report time=1 and duration=2, so whole seconds are
		// dropped rather than rounded, with complete=N because the end was not reached.
		controller.pause();
		waitFor(() -> server.hits().contains("GET /report?ad=inters-video&time=1&duration=2&complete=N"), 5000);

		// The last LinearLayout child of the player holds the buttons; its second button opens the
		// landing.
		LinearLayout buttons = null;
		for (int i = 0; i < player.getChildCount(); i++)
			if (player.getChildAt(i) instanceof LinearLayout)
				buttons = (LinearLayout) player.getChildAt(i);
		buttons.getChildAt(1).performClick();
		Intent landing = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertTrue(landing.getDataString().startsWith(base + "/click?key=INTERS_VIDEO&"));
		assertTrue(landing.getDataString().endsWith("&landing=" + URLEncoder.encode(base + "/landing/video", "utf-8")));
	}
}

package com.rentanix.adnext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.nativead.view.VideoPlayer;

/**
 * Full-screen player for a native or RTB video ad. The ad comes in the extras (xid, play_url,
 * video_length, clk_url, v_report_url, v_replay_url, mediaKey, btnText). Playback resumes at the
 * position saved for the xid, and a landing listener registered for the xid gets the landing URL.
 */
public class AdlibVideoPlayer extends Activity {
	private VideoPlayer videoPlayer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		AdlibNativeBannerV banner = new AdlibNativeBannerV();
		banner.xid = intent.getStringExtra("xid");
		banner.videoUrl = intent.getStringExtra("play_url");
		banner.videoLength = intent.getIntExtra("video_length", 0);
		banner.clickUrl = intent.getStringExtra("clk_url");
		banner.videoReportUrl = intent.getStringExtra("v_report_url");
		banner.videoReplayUrl = intent.getStringExtra("v_replay_url");
		banner.mediaKey = intent.getStringExtra("mediaKey");
		banner.buttonText = intent.getStringExtra("btnText");

		videoPlayer = new VideoPlayer(this, NativeAdManager.getInstance().getLandingListener(banner.xid));
		videoPlayer.setInterstitial(true);
		setContentView(videoPlayer);
		videoPlayer.setData(banner);
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoPlayer.play();
	}

	@Override
	protected void onPause() {
		// pause saves the position and reports the progress
		videoPlayer.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		videoPlayer.release();
		super.onDestroy();
	}
}

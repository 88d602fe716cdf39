package com.rentanix.adnext.nativead.layout;

import android.content.Context;
import android.widget.RelativeLayout;

import com.rentanix.adnext.nativead.view.Banner;

/**
 * Layout of one native ad. AdlibNativeHelper resumes and pauses the video of its banner as it
 * scrolls in and out of view.
 */
public class AdlibNativeLayout extends RelativeLayout {

	public Banner banner;

	public AdlibNativeLayout(Context context) {
		super(context);
	}

	/**
	 * Every hook does nothing until both banner and its controller are set, so it is safe to call
	 * before a video ad is bound.
	 */
	public void onResume() {
		if (banner != null && banner.controller != null) {
			banner.controller.play();
		}
	}

	public void onPause() {
		if (banner != null && banner.controller != null) {
			banner.controller.pause();
		}
	}

	public void onDestroy() {
		if (banner != null && banner.controller != null) {
			// The controller is stopped before it is released.
			banner.controller.stop();
			banner.controller.release();
		}
	}
}

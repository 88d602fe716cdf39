package com.rentanix.adnext.dravibex.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import java.util.Map;

import kr.co.dravibex.DravibexConstans;
import kr.co.dravibex.DravibexViewListener;
import kr.co.dravibex.DravibexViewLoader;

/**
 * The engine view of the full-screen 3D interstitial (a banner sets its own type), reporting its
 * ContentsEvents to a DravibexListener as (result, message) on the main thread.
 */
public class ViewDravibexOld extends DravibexViewLoader {

	public ViewDravibexOld(Context context, AttributeSet attrs) {
		super(context);
		setContentsType(DravibexConstans.DravibexType.INTERSTITIAL_OLD, "", 1.5f, 0.3f, 0.3f);
	}

	/**
	 * options: ENGINE_PATH and CONTENTS_PATH. Returns "0" when the engine is ready and the
	 * contents were started.
	 */
	public String startDravibex(Activity activity, final DravibexListener listener, Map<String, String> options) {
		// Events are posted to the main looper, so listener is always called on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		setDravibexListener(new DravibexViewListener() {
			@Override
			public void onTrigger(DravibexConstans.ContentsEvent event) {
				// the watchdog reports from a timer thread, and CONTENTS_ACTION's value is shared
				final int result = event.getResult();
				final String message = event.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onTrigger(result, message);
					}
				});
			}
		});
		// The engine is loaded and the contents initialised before the ready check. On "-1"
		// nothing is shown, but the listener stays set.
		loadEngine(null, options.get("ENGINE_PATH"));
		initContents();
		if (!isReady()) return "-1";
		showContents(options.get("CONTENTS_PATH"), "");
		return "0";
	}
}

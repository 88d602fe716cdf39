package com.rentanix.adnext.example;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adnext.AdlibActivity;
import com.rentanix.adnext.AdlibAdViewContainer;
import com.rentanix.adnext.platform.nativeads.AdlibNativeAdListener;
import com.rentanix.adnext.platform.nativeads.AdlibNativeItem;

/**
 * An app's screen as an app developer writes it: a banner container at the top, the ads handler, a full
 * interstitial and a native ad, each outcome logged.
 */
public class ExampleActivity extends AdlibActivity {
	AdlibAdViewContainer container;
	private boolean nativeRequested = false;

	private final Handler adsHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			log("ads handler: what=" + msg.what + " obj=" + msg.obj);
			// Once the first banner is in, the config is there and a native ad can be asked for.
			if (msg.what == 1 && !nativeRequested) {
				nativeRequested = true;
				loadNativeAd();
			}
		}
	};

	private final Handler interstitialHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			log("interstitial handler: what=" + msg.what + " obj=" + msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAdlibKey("EXAMPLE");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		container = new AdlibAdViewContainer(this);
		root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (50 * getResources().getDisplayMetrics().density)));
		TextView text = new TextView(this);
		text.setText("adnext example app");
		root.addView(text);
		setContentView(root);

		bindAdsContainer(container);
		setAdsHandler(adsHandler);
		loadFullInterstitialAd(interstitialHandler);
	}

	private void loadNativeAd() {
		_amanager.loadNativeAd(new AdlibNativeAdListener() {
			@Override
			public void onReceiveAd(AdlibNativeItem item) {
				log("native ad: title=" + item.getTitle() + " click=" + item.getClickUrl());
			}

			@Override
			public void onError(int code) {
				log("native ad error: " + code);
			}
		});
	}

	static void log(String line) {
		System.out.println("[example] " + line);
	}
}

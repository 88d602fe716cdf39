/*
 * Hosts one ad or campaign page per launch, set up entirely from the intent extras. onCreate picks
 * the branch from "type", then builds, validates and shows the ad view, and finishes at once if
 * the view can't be made or rejects its data. onBackPressed and onDestroy depend on the fields
 * onCreate sets, so a close message goes out only for a view that was actually shown.
 */
package com.rentanix.adnext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialDravibex;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialNative;
import com.rentanix.adnext.platform.interstitial.ads.AdlibAdInterstitialRtb;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Shows an interstitial ad (type "interstitial": the view for adMode built from data) or a
 * campaign dialog (type "dialog": the page dlg/<did>/ok in a WebView).
 * The interstitial's handler, registered under amc (plus "_preload"), gets INTERSTITIAL_SHOWED
 * and INTERSTITIAL_CLOSED.
 */
public class AdlibDialogActivity extends Activity {

	/**
	 * Non-null only after onCreate has validated and shown the view, which is what onDestroy
	 * checks before calling onHide and sending the close message.
	 */
	private AdlibInterstitialView adView = null;
	private Handler handler = null;
	/**
	 * Epoch milliseconds. It stays 0 in the dialog branch, so back presses always go through
	 * there.
	 */
	private long backTime = 0;

	/**
	 * @return the interstitial view for adMode (11 native, 21 exchange, 31 dravibex, 41 rtb), or
	 * null for any other mode.
	 */
	public static AdlibInterstitialView createAdView(Context context, int adMode, String mediaKey) {
		switch (adMode) {
		case 11:
			return new AdlibAdInterstitialNative(context, mediaKey);
		case 21:
			return new AdlibAdInterstitialExchange(context, mediaKey);
		case 31:
			return new AdlibAdInterstitialDravibex(context, mediaKey);
		case 41:
			return new AdlibAdInterstitialRtb(context, mediaKey);
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();

		if ("dialog".equals(b.getString("type"))) {
			WebView webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			// the page shows its images from the same folder
			webView.getSettings().setAllowFileAccess(true);
			webView.loadUrl("file://" + AdlibConfig.getInstance().getCachePath() + "dlg/" + b.getString("did") + "/ok");
			setContentView(webView);
			return;
		}

		// With preload true, an amc of "abc" looks up "abc_preload". If no handler comes back,
		// neither the show nor the close message is sent.
		handler = PlatformManager.getInstance().getHandler(b.getString("amc") + (b.getBoolean("preload") ? "_preload" : ""));
		// Back is ignored for backSec ms.
		backTime = new Date().getTime() + b.getInt("backSec");
		String mediaKey = b.getString("mediaKey");
		int adMode = b.getInt("adMode");

		FrameLayout layout = new FrameLayout(this);
		// Non-full ads get a translucent black backdrop: 0x99000000 is black at alpha 0x99 (153 of
		// 255).
		layout.setBackgroundColor(b.getBoolean("isFull") ? Color.BLACK : 0x99000000);
		try {
			adView = createAdView(this, adMode, mediaKey);
			// Dravibex views lay themselves out with initLayout. The other modes get
			// setLayoutMode, whose second argument is true only for exchange (21).
			if (adMode == 31) {
				adView.initLayout();
			} else {
				adView.setLayoutMode(false, adMode == 21);
			}
			// For an unknown adMode, createAdView returns null, so the call above throws and lands
			// in the catch, as does malformed JSON in data. Either way the activity finishes
			// without showing anything.
			if (!adView.checkValidation(new JSONObject(b.getString("data")))) {
				adView = null;
			}
		} catch (Exception e) {
			adView = null;
		}
		if (adView == null) {
			finish();
			return;
		}
		layout.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(layout);
		adView.onShow();

		// The start and exit interstitials count against the daily limit.
		String position = b.getString("position");
		// Saves today's date, formatted as yyyyMMdd, under the media key. Interstitials at any
		// other position leave that preference unchanged.
		if ("@start".equals(position) || "@exit".equals(position)) {
			PlatformManager.getInstance().setStringPref(this, "inters_display_date", mediaKey, new SimpleDateFormat("yyyyMMdd").format(new Date()));
		}
		if (handler != null) {
			handler.sendEmptyMessage(AdlibManagerCore.INTERSTITIAL_SHOWED);
		}
	}

	@Override
	public void onBackPressed() {
		if (new Date().getTime() < backTime) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.onHide();
			if (handler != null) {
				handler.sendEmptyMessage(AdlibManagerCore.INTERSTITIAL_CLOSED);
			}
		}
		super.onDestroy();
	}
}

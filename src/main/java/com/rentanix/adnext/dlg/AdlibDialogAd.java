package com.rentanix.adnext.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adnext.AdlibDialogActivity;
import com.rentanix.adnext.AdlibInterstitialView;

/**
 * 광고 다이얼로그: title, message and one button, with the preloaded ad between message and button.
 */
public class AdlibDialogAd extends Dialog {
	public String title;
	public String message;
	public String buttonText;

	/**
	 * Margins around the ad and the padding of the dialog content.
	 */
	public int marginLeft = 0;
	public int marginTop = 0;
	public int marginRight = 0;
	public int marginBottom = 0;
	public int padding = 0;

	public AdlibDialogAdListener adListener;

	private int adMode = 0;
	private Object adData = null;
	private String mediaKey = null;
	private AdlibInterstitialView adView = null;
	/** The Activity the dialog was made with: the ad sizes itself from its screen. */
	private final Context activity;

	public AdlibDialogAd(Context context) {
		super(context);
		this.activity = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * @param adMode 0 for no ad, else 11 native, 21 exchange, 31 dravibex or 41 rtb.
	 */
	public void setBackfill(int adMode, Object adData, String mediaKey) {
		this.adMode = adMode;
		this.adData = adData;
		this.mediaKey = mediaKey;
	}

	/**
	 * The content is built on every show, because title, ad and margins are set anew before it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView titleView = new TextView(getContext());
		titleView.setText(title);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		layout.addView(titleView);

		TextView messageView = new TextView(getContext());
		messageView.setText(message);
		layout.addView(messageView);

		adView = AdlibDialogActivity.createAdView(activity, adMode, mediaKey);
		if (adView != null) {
			adView.setSizeWithOffset(marginLeft + marginRight, marginTop + marginBottom);
			if (adView.checkValidation(adData)) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
				layout.addView(adView, lp);
				adView.onShow();
			} else {
				adView = null;
			}
		}

		Button button = new Button(getContext());
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if (adListener != null) {
					adListener.onClosed();
				}
			}
		});
		layout.addView(button);

		setContentView(layout);
	}

	@Override
	protected void onStop() {
		if (adView != null) {
			adView.onHide();
			adView = null;
		}
		super.onStop();
	}
}

/*
 * Runs an interactive ad view inside an interstitial container and reports how long it is shown
 * and how the user engages with it. checkValidation reads thresholds, report URL templates and an
 * action rule table from the ad JSON, then starts the view with engine and content paths.
 * onAttachedToWindow sends the impression request, and its success must arrive before any count
 * report is sent. While the ad runs, onTrigger drives a one-second timer toward a duration report,
 * and performAction tallies interactions per rule index. Both reports fill placeholders in URL
 * templates and send GET requests, and onHide ends the view and the timer.
 */
package com.rentanix.adnext.platform.interstitial.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.AdlibInterstitialView;
import com.rentanix.adnext.dravibex.view.DravibexListener;
import com.rentanix.adnext.dravibex.view.ViewDravibexOld;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.dravibex.DravibexCacheManager;

import org.json.JSONObject;

/**
 * Hosts a ViewDravibexOld. It starts the view in checkValidation and turns its onTrigger callbacks
 * into reports, links and teardown.
 */
public class AdlibAdInterstitialDravibex extends  AdlibInterstitialView implements DravibexListener {

	private Context context = null;
	private String slotId = null;
	public ViewDravibexOld dravibexView = null;

	private String impressionUrl = null;

	private String reportUrl = null;
	private String interactionUrl = null;
	private String resultCode = "";
	/**
	 * Incremented on the main thread once per timer tick and compared with threshold.
	 */
	private int elapsedSeconds = 0;

	/**
	 * Defaults to 3 seconds unless cg_time is present, and the duration report is sent when
	 * elapsedSeconds reaches it.
	 */
	private int threshold = 3;

	private TimerTask tickTask = null;
	private Timer timer = null;
	private boolean timerStopped = false;
	/**
	 * Defaults to 1 unless cg_ircnt is present, and the interaction count report is sent only when
	 * the running total equals it exactly.
	 */
	private int interactionThreshold = 1;
	/**
	 * Ten slots, where rule index n is counted in slot n-1 and reported as {IDX01} to {IDX10}.
	 */
	private int[] interactionCounts = new int[10];
	private boolean hasInteraction = false;
	private JSONObject rules = null;
	private String startTime = null;
	private String endTime = null;
	/**
	 * Produces 14-digit timestamps for the {START} and {END} placeholders.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Set only by the impression request handler, and sendCountReport drops every report while it
	 * is false.
	 */
	private boolean impressionReady = false;

	public AdlibAdInterstitialDravibex(Context context, String slotId) {
		super(context);
		// The cache manager is initialised before the dravibex view is created.
		DravibexCacheManager.getInstance().initPrefs(context);

		this.context = context;
		this.slotId = slotId;

		if (dravibexView == null) dravibexView = new ViewDravibexOld(context, null);
		this.addView(dravibexView);

	}

	/**
	 * Drops both references, so a later "2" trigger can schedule a fresh timer, and a call with
	 * nothing scheduled does nothing.
	 */
	private void cancelTimer() {
		try{

			if(timer != null){
				timer.cancel();
				timer.purge();
				timer = null;
			}
			if(tickTask != null){
				tickTask = null;
			}
		}catch (Exception e) {}
	}

	/**
	 * Looks up rule "idx" + indexNo (for example "3" reads rules.idx3) for an action code and
	 * value. If rules is null or the entry is missing, the code stays null and nothing happens.
	 * Code "03" dials the value, "05" opens it as a landing URL, "07" counts an interaction, and
	 * other codes do nothing.
	 */
	private void performAction(String indexNo) {
		String advrtsActnCd = null;
		String actnVal = null;

		try {
			advrtsActnCd = rules.getJSONObject("idx" + indexNo).getString("action_no");
			actnVal = rules.getJSONObject("idx" + indexNo).getString("action_value");
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}

		LogUtil.getInstance().debug(getClass(), "[GI] performAction" + " indexNo : " + indexNo + ", advrts_actn_cd : " + advrtsActnCd + ", actn_val : " + actnVal);
		if (advrtsActnCd == null) return;

		if (advrtsActnCd.equals("01")) {

		} else if (advrtsActnCd.equals("02")) {

		} else if (advrtsActnCd.equals("03")) {
			if (!actnVal.equals("")) {
				context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actnVal)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

		} else if (advrtsActnCd.equals("04")) {

		} else if (advrtsActnCd.equals("05")) {
			if (!actnVal.equals("")) {
				PlatformManager.getInstance().openLandingUrl(context, actnVal, slotId, 4, 2, 3);
			}

		} else if (advrtsActnCd.equals("06")) {

		} else if (advrtsActnCd.equals("07")) {

			try {
				int idx = Integer.parseInt(indexNo);
				// For example, indexNo "3" increments slot 2, while "0" or "11" is out of range
				// and throws into the catch below without counting.
				interactionCounts[idx - 1] += 1;
				int interactionCnt = 0;

				for (int i = 0 ; i < interactionCounts.length ; i++) {
					interactionCnt += interactionCounts[i];
				}

				if (interactionCnt > 0) {
					hasInteraction = true;
				}

				LogUtil.getInstance().debug(getClass(), "interactionCnt >> " + interactionCnt + ", chkInteractionCnt >>" + interactionThreshold);

				// Equality rather than >= sends at most once: with a threshold of 2, the second
				// interaction sends IRCNT=2 and later ones send nothing.
				if (interactionCnt == interactionThreshold) {
					sendCountReport(0, interactionCnt);
				}

			} catch (Exception e) {
				LogUtil.getInstance().logException(getClass(), e);
				return;
			}

		} else {

		}
	}


	@Override
	public void onTrigger(int result, String message) {
		LogUtil.getInstance().debug(getClass(), "[GI] onTrigger" + " message : " + message + ", result : " + result);
		// onHide nulls the view, so every callback after teardown stops here.
		if(dravibexView == null) {
			return;
		} else if (result == 100) {
			if (message.equals("1")) {
				View vg = new View(this.context);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
				vg.setLayoutParams(lp);
				vg.setVisibility(View.INVISIBLE);

			} else if (message.equals("2")) {
				// The null check keeps repeated "2" triggers from scheduling a second timer.
				if (tickTask == null) {
					tickTask = new TimerTask() {
						@Override
						public void run() {
							// TimerTask runs on the Timer's own thread, so the count, the report
							// and the cancel are posted to the main looper.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									if(!timerStopped) {
										elapsedSeconds += 1;
										// With threshold 3, the ticks at 1 s, 2 s and 3 s raise
										// the count to 3, which sends DURATION=3 and stops the
										// timer.
										if(elapsedSeconds == threshold) {
											sendCountReport(1, elapsedSeconds);
											cancelTimer();
										}
									}
								}
							});
						}
					};

					timer = new Timer();
					timer.schedule(tickTask, 1000, 1000);
					startTime = dateFormat.format(new Date());
				}

			} else if (message.equals("3")) {

			} else if (message.equals("4")) {

			} else if (message.equals("5")) {

			} else if (message.equals("6")) {
				onHide();

			} else if (message.equals("7")) {
				onHide();

			} else if (message.equals("9") ) {
				onHide();

			} else if (message.equals("8")) {
				// The interaction report goes out only after at least one "07" action has been
				// counted.
				if(hasInteraction) {
					sendInteractionReport();
				}
			}

		} else if (result == 200) {
			performAction(message);

		} else if (result == 400) {

			if (message.equals("1") || message.equals("2") || message.equals("3") || message.equals("4") || message.equals("9")) {
				onHide();
			}
		}
	}

	/**
	 * Type 0 fills {IRCNT} and type 1 fills {DURATION} with count. Both fill {START} and {END}
	 * first, and {START} stays unreplaced if the timer never started.
	 */
	private void sendCountReport(int type, int count){
		try{
			if (impressionReady == false) {
				LogUtil.getInstance().logErrorIfDebug(getClass(), "Failed to send 3D Ad impression.");
				return;
			}
			if (this.reportUrl == null) {
				return;
			}

			// The end time is stamped at the moment the report is sent.
			this.endTime = dateFormat.format(new Date());
			String _url = null;
			_url = this.reportUrl;
			if(this.startTime != null) {
				_url = _url.replace("{START}", "" + this.startTime);
			}
			if(this.endTime != null) {
				_url = _url.replace("{END}", "" + this.endTime);
			}

			switch (type) {
				case 0: {
					_url = _url.replace("{IRCNT}", "" + count);
					break;
				}
				case 1: {
					_url = _url.replace("{DURATION}", "" + count);
					break;
				}
				default: {
					break;
				}
			}
			if(_url == null) {
				return;
			}
			LogUtil.getInstance().debug(getClass(), "[GI] sendReport [" + type + "] : " + _url);
			new HttpRequestTask().execute(_url, null, HttpRequestTask.HttpMethod.GET);
		}catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}
	}

	private void sendInteractionReport() {
		try{
			// Each slot replaces its placeholder, so counts {2,0,...,1} give {IDX01}=2, {IDX02}=0
			// and {IDX10}=1.
			if (this.interactionUrl == null) {
				return;
			}
			String _url = this.interactionUrl;

			for(int i = 0; i < interactionCounts.length; i++) {

				// Slots 0 to 8 need a leading zero ({IDX01} to {IDX09}), and slot 9 maps to
				// {IDX10}.
				if (i < 9) {
					_url = _url.replace("{IDX0" + (i + 1) + "}", interactionCounts[i] + "");
				} else {
					_url = _url.replace("{IDX" + (i + 1) + "}", interactionCounts[i] + "");
				}

			}

			LogUtil.getInstance().debug(getClass(), "[GI] sendReport [transInteractionURL] : " + _url);
			new HttpRequestTask().execute(_url, null, HttpRequestTask.HttpMethod.GET);

		}catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}

	}

	@Override
	public boolean checkValidation(Object data) {
		try{
			JSONObject object = (JSONObject) data;
			JSONObject ad = object.getJSONObject("ad");

			try {

				this.threshold = ad.getInt("cg_time");
			}catch(Exception ex ) {
			}

			try {

				this.interactionThreshold = ad.getInt("cg_ircnt");
			} catch(Exception ex) {
			}

			this.impressionUrl = ad.getString("imp");

			try {
				this.rules = ad.getJSONObject("rule");
			}catch(Exception ex) {
			}

			try {
			this.reportUrl = ad.getString("view");
			}catch(Exception ex) {
			}

			try {
			this.interactionUrl = ad.getString("interaction");
			}catch(Exception ex) {
			}

			AdlibConfig.getInstance().getEngineZipPath();
			String ivPath = AdlibConfig.getInstance().getEngineZipPath();
			String ev = "1127";

			LogUtil.getInstance().debug(getClass(), "i ver >>> "+ev);
			LogUtil.getInstance().debug(getClass(), "i path >>> "+ivPath);
			LogUtil.getInstance().debug(getClass(), "i pakpath >>> "+object.getString("pak_path"));

			if (ivPath != null && object.getString("pak_path") != null) {
				Map<String, String> options = new HashMap<String, String>();
				options.put("ENGINE_VERSION", ev);
				options.put("ENGINE_PATH", AdlibConfig.getInstance().getEngineZipPath());
				options.put("CONTENTS_PATH", object.getString("pak_path"));

				// context must be an Activity. Otherwise the cast throws and validation returns
				// false.
				resultCode = dravibexView.startDravibex((Activity) context, this, options);
			} else {
				onHide();
				return false;
			}

			LogUtil.getInstance().debug(getClass(), "[GI] rlt : " + resultCode);
			// A start result of "0" counts as success, and a null or any other result hides the
			// view and fails validation.
			if (resultCode != null && resultCode.equals("0")) {
				return true;

			} else {
				onHide();
				return false;
			}

		}catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);
		}

		return false;
	};

	@Override
	public void onShow() {};

	/**
	 * The dravibex view is removed and destroyed once. Once it is null, onTrigger ignores further
	 * callbacks. The timer is cancelled on every call.
	 */
	@Override
	public void onHide() {
		try{
			if (dravibexView != null) {
				removeView(dravibexView);
				dravibexView.onPause();
				dravibexView.onDestroy();
				dravibexView = null;
			}
		}catch (Exception e) {}

		cancelTimer();
	}

	/**
	 * Sends the impression on each attach, and impressionReady flips only when the request task
	 * posts a message with what == 2 to this main-thread handler.
	 */
	protected void onAttachedToWindow() {
		try{
			// 3D Ad Impression
			if (this.impressionUrl != null) {

				Handler _handler = new Handler() {
					public void handleMessage(Message msg) {
						if (msg.what == 2) {
							impressionReady = true;
						}
					}
				};

				new HttpRequestTask(_handler).execute(this.impressionUrl, null, HttpRequestTask.HttpMethod.GET);
			}
		} catch (Exception e) {
		}

		super.onAttachedToWindow();
	}
}

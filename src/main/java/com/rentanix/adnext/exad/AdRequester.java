package com.rentanix.adnext.exad;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adnext.AdError;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.LogUtil;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Sends the ad requests of the exchange, dynamic and RTB loaders: a POST whose answer
 * {"result":"0","data":{"ad":{...}}} goes to the listener on the main thread as its "ad", any
 * other answer as AdError.NO_AD, a failed request as AdError.NETWORK_ERROR.
 */
public class AdRequester {

	private static AdRequester instance = null;

	// listeners of the requests still waiting for their answer
	private ArrayList<AdLoadListener> pending = new ArrayList<AdLoadListener>();

	public static synchronized AdRequester getInstance() {
		if (instance == null) {
			instance = new AdRequester();
		}
		return instance;
	}

	public void request(String url, Uri.Builder params, final AdLoadListener listener) {
		// The listener is added before sending, so the handler can tell the answer is still
		// wanted. If the same listener is used twice, each answer removes one entry.
		pending.add(listener);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// what 0 only marks the start; the answer of a released request is dropped
				if (msg.what == 0 || !pending.remove(listener)) return;
				JSONObject ad = null;
				try {
					if (msg.what == 2) {
						JSONObject result = new JSONObject((String) msg.obj);
						// The answer needs data.ad. A "0" result without it ends in NO_AD.
						if (result.getString("result").equals("0")) ad = result.getJSONObject("data").optJSONObject("ad");
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}
				if (ad != null) listener.onAdsLoaded(ad);
				else listener.onError(msg.what == 2 ? AdError.NO_AD.getErrorCode() : AdError.NETWORK_ERROR.getErrorCode());
			}
		};
		// A missing url is answered as NETWORK_ERROR through the handler, so the answer still
		// arrives later and on the main thread.
		if (url == null || url.equals("")) {
			handler.sendEmptyMessage(1);
			return;
		}
		new HttpRequestTask(handler).execute(url, params, HttpRequestTask.HttpMethod.POST);
	}

	/**
	 * Drops every pending request, so no late answer reaches a released loader.
	 */
	public void release() {
		pending.clear();
	}
}

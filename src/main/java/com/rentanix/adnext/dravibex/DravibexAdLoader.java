package com.rentanix.adnext.dravibex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adnext.AdError;
import com.rentanix.adnext.platform.PlatformConfig;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.LogUtil;

import org.json.JSONObject;

/**
 * 갭핑(dravibex) 광고 요청. POSTs to xgapping's request_url (demo_url for house ads) and answers
 * adListener on the main thread with the response's "data" ({pak_path, ad}), or with the error
 * code of AdError.NO_AD (result other than "0") or AdError.NETWORK_ERROR.
 */
public class DravibexAdLoader {
	public boolean houseAd = false;
	public int adType = 0;
	public AdListener adListener;
	public String mediaKey;

	private Context context;

	public DravibexAdLoader(Context context) {
		this.context = context;
	}

	/**
	 * @param position	1: banner, 2: interstitial
	 */
	public void requestAd(int position) {
		// The base query comes first. key, mode (from adType) and pos are appended to it.
		Uri.Builder b = PlatformManager.getInstance().buildBaseQuery(context);
		b.appendQueryParameter("key", mediaKey);
		b.appendQueryParameter("mode", String.valueOf(adType));
		b.appendQueryParameter("pos", String.valueOf(position));
		request(b);
	}

	public void request(Uri.Builder params) {
		// The handler runs on the main looper, so adListener is always called on the main thread,
		// whatever thread HttpRequestTask answers from.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// what 0 only marks the start of the request
				if (msg.what == 0 || adListener == null) return;
				JSONObject data = null;
				try {
					// Only what 2 carries a body. Any other what besides 0 is reported as
					// NETWORK_ERROR.
					if (msg.what == 2) {
						JSONObject result = new JSONObject((String) msg.obj);
						// A result other than "0", a missing "data" or a body that fails to parse
						// leaves data null, which ends in NO_AD.
						if (result.getString("result").equals("0")) data = result.getJSONObject("data");
					}
				} catch (Exception e) {
					LogUtil.getInstance().logException(getClass(), e);
				}
				if (data != null) adListener.onAdsLoaded(data);
				else adListener.onError(msg.what == 2 ? AdError.NO_AD.getErrorCode() : AdError.NETWORK_ERROR.getErrorCode());
			}
		};
		PlatformConfig config = PlatformManager.getInstance().config;
		// The url is read from the current config when the request is sent, so a config swapped in
		// beforehand is the one used.
		new HttpRequestTask(handler).execute(houseAd ? config.dravibexDemoUrl : config.dravibexRequestUrl, params, HttpRequestTask.HttpMethod.POST);
	}
}

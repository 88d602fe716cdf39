package com.rentanix.adnext.platform;

import android.content.Context;
import android.os.AsyncTask;

import com.rentanix.adnext.AdvertisingIdProvider;

/**
 * GAID를 백그라운드에서 가져와 udid와 "gaid" 환경설정에 저장한다.
 * fetchGaid blocks until the service connects, so it may not run on the main thread.
 */
public final class GaidFetchTask extends AsyncTask<Void, Void, String> {

	final PlatformManager manager;
	final Context context;

	public GaidFetchTask(PlatformManager manager, Context context) {
		this.manager = manager;
		this.context = context;
	}

	@Override
	protected final String doInBackground(Void... params) {
		return AdvertisingIdProvider.getInstance().fetchGaid(context);
	}

	@Override
	protected final void onPostExecute(String gaid) {
		// A null or empty id leaves both udid and the stored "gaid" unchanged.
		if (gaid != null && !gaid.equals("")) {
			// onPostExecute runs on the main thread, so udid is written there and not from the
			// background thread.
			manager.udid = gaid;
			manager.setRawString(context, "gaid", gaid);
		}
	}
}

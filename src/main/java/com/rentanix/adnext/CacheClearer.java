/*
 * Deletes the whole adnext-data cache folder, downloaded dialogs included, swallowing any failure.
 */
package com.rentanix.adnext;

import android.content.Context;

import java.io.File;

class CacheClearer implements Runnable {

	@Override
	public void run() {
		try {
			File dir = new File(AdlibConfig.resolveCacheDir(context));
			config.deleteRecursive(dir);
		} catch (Exception ex) {

		}

	}

	Context context;
	AdlibConfig config;
}

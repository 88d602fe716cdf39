/*
 * Prunes cached SDK files by age on whatever thread runs it: dialog folders after 14 days, images
 * after 30, video thumbnails after 7, and the dravibex subfolders plus tridcontents after 30. If
 * those seven asset folders still total more than 200 MiB afterwards, all seven are deleted
 * outright. Every exception is swallowed.
 */
package com.rentanix.adnext;

import android.content.Context;

import com.rentanix.adnext.util.LogUtil;

import java.io.File;
import java.util.Date;

class CacheCleaner implements Runnable {

	@Override
	public void run() {
		try {

			// resolveCacheDir ends in a slash, so appending "dlg" gives the dialog root that
			// downloadDialogAssets fills.
			final String cachePath = AdlibConfig.resolveCacheDir(context);
			final String dlgPath = cachePath + "dlg";

			if (cachePath != null) {
				deleteOldFiles(dlgPath, 14);
			}

			String path = config.getImageDir();
			if (path != null)
				deleteOldFiles(path, 30);
			path = config.getVideoThumbDir();
			if (path != null)
				deleteOldFiles(path, 7);

			String dravibexDir = config.getDravibexDir();
			if (dravibexDir != null) {
				String bannerPath = dravibexDir + "/banner";
				String intersPath = dravibexDir + "/inters";
				String iconPath = dravibexDir + "/icon";
				String introPath = dravibexDir + "/intro";
				String sectionPath = dravibexDir + "/section";
				String virtualPath = dravibexDir + "/virtual";

				// Pruned only when the dravibex directory resolves.
				String tridContentsPath = context.getFilesDir().getAbsolutePath() + "/resource/tridcontents";

				deleteOldFiles(bannerPath, 30);
				deleteOldFiles(intersPath, 30);
				deleteOldFiles(iconPath, 30);
				deleteOldFiles(introPath, 30);
				deleteOldFiles(sectionPath, 30);
				deleteOldFiles(virtualPath, 30);
				deleteOldFiles(tridContentsPath, 30);

				// Measured after the age pass, so only files that survived it count toward the
				// 209,715,200-byte limit.
				if (200 * 1024 * 1024 < config.getDirSize(bannerPath)
						+ config.getDirSize(intersPath)
						+ config.getDirSize(iconPath)
						+ config.getDirSize(introPath)
						+ config.getDirSize(sectionPath)
						+ config.getDirSize(virtualPath)
						+ config.getDirSize(tridContentsPath)) {
					File f = new File(bannerPath);
					config.deleteRecursive(f);
					f = new File(intersPath);
					config.deleteRecursive(f);
					f = new File(iconPath);
					config.deleteRecursive(f);
					f = new File(introPath);
					config.deleteRecursive(f);
					f = new File(sectionPath);
					config.deleteRecursive(f);
					f = new File(virtualPath);
					config.deleteRecursive(f);
					f = new File(tridContentsPath);
					config.deleteRecursive(f);
				}
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * Source of the cache and files directories.
	 */
	final Context context;

	/**
	 * Ages only the direct entries of path; each entry modified at or before now minus days is
	 * removed with everything inside it. For 14 days the window is 1,209,600,000 ms. A missing
	 * folder is skipped.
	 */
	private void deleteOldFiles(String path, long days) {
		try {
			File imageDir = new File(path);
			long expiredTime = Long
					.valueOf("" + days * 24 * 60 * 60 * 1000);
			long lastCurTime = ((new Date().getTime()) - expiredTime);
			if (imageDir.exists()) {
				File[] files = imageDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].lastModified() <= lastCurTime) {

                        LogUtil.getInstance().debug(config.getClass(),
                                "delete files[" + i + "]:" + files[i]);
						config.deleteRecursive(files[i]);
					} else {

                        LogUtil.getInstance().debug(config.getClass(),
                                "skip files[" + i + "]:" + files[i]);
					}
				}
			}
		} catch (Exception e) {

		}
	}

	CacheCleaner(AdlibConfig config, Context context) {
		this.config = config;
		this.context = context;
	}

	final AdlibConfig config;

}

/*
 * Keeps the SDK's shared configuration in one lazily created instance. It resolves and creates
 * cache and asset folders, maps numeric ad codes to network names and adapter classes, and
 * downloads dialog campaigns. A campaign fetch runs on a worker thread: it asks the server for the
 * dialog list, then for each dialog not yet ready requests its definition and asset list. It
 * downloads the assets through a main-looper handler and blocks on a latch until every file
 * reports. Any failing step clears the shared succeeded flag, which decides whether the campaign
 * is stored in preferences.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.rentanix.adnext.dlg.DialogManager;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.FileDownloader;
import com.rentanix.adnext.util.HttpRequestTask;
import com.rentanix.adnext.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdlibConfig {
	private static AdlibConfig instance = null;

	/**
	 * Synchronized so that two threads calling it at the same time cannot each create an instance.
	 */
	public static synchronized AdlibConfig getInstance() {
		if (instance == null)
			instance = new AdlibConfig();
		return instance;
	}

	/**
	 * Reads the whole file into a buffer sized from File.length and decodes it with the default
	 * charset; failures propagate as IOException.
	 */
	public static String readFile(String filePath) throws IOException {
		File fl = new File(filePath);
		byte[] buffer = new byte[(int) fl.length()];

		FileInputStream fin = new FileInputStream(filePath);
		fin.read(buffer);
		String res = new String(buffer);
		fin.close();
		return res;
	}

	/**
	 * Creates or truncates the file and writes the string's default-charset bytes; any failure is
	 * swallowed.
	 */
	public static void writeFile(String path, String data) {
		try {
			File file = new File(path);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data.getBytes());
			fos.close();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Returns the adnext-data folder under the app cache directory, ending in a slash so callers
	 * can append "dlg/" directly. A successful result is memoized in cachePath; null is not
	 * stored, so a later call retries once init has set the context.
	 */
	public final String getCachePath() {
		if (cachePath != null) {
			return cachePath;
		}

		if (context == null) {
			return null;
		}

		try {
			File cacheDir = context.getCacheDir();
			if (cacheDir == null) {
				return null;
			}

			String path = cacheDir.getAbsolutePath() + "/adnext-data/";
			File dirFile = new File(path);
			if (!dirFile.exists() && !dirFile.mkdirs()) {
				cachePath = null;
				return null;
			}

			cachePath = path;
			return cachePath;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Only builds the path under the app's files directory, without creating or checking anything;
	 * it dereferences context, so init must have run.
	 */
	public final String getEngineZipPath()
	{

		String resFileDir = context.getFilesDir().getAbsolutePath() + "/co.adnext/dravibex/engines";
		return resFileDir + "/trid1127.zip";
	}


	/**
	 * This getter and the three below append a fixed subfolder to the PlatformManager base folder
	 * and create it through ensureDir; any exception yields null, which CacheCleaner checks before
	 * pruning.
	 */
	public final String getDravibexDir() {
		try {
			return ensureDir(PlatformManager.getInstance().getAdlibDir(context) + "/dravibex");
		} catch (Exception e) {
			return null;
		}
	}

	final String getImageDir() {
		try {
			return ensureDir(PlatformManager.getInstance().getAdlibDir(context) + "/image");
		} catch (Exception e) {
			return null;
		}
	}

	public final String getVideoThumbDir() {
		try {
			return ensureDir(PlatformManager.getInstance().getAdlibDir(context) + "/video/thumb");
		} catch (Exception e) {
			return null;
		}
	}

	public final String getCommonDir() {
		try {
			return ensureDir(PlatformManager.getInstance().getAdlibDir(context) + "/common");
		} catch (Exception e) {
			return null;
		}
	}

	// Creates the directory if missing; returns the path, or null on failure.
	private static String ensureDir(String path) {
		// exists is checked first because mkdirs returns false for a folder that is already there.
		try {
			File dir = new File(path);
			if (dir.exists() || dir.mkdirs()) {
				return path;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sets the context whenever a non-null one is passed, but runs the one-time checks only until
	 * the version read succeeds. On failure versionCode becomes -1 and initialized stays false, so
	 * a later call retries. The checks read the parameter, not the field, so a null argument takes
	 * that failure path.
	 */
	public final void init(Context context, boolean checkAct) {
		if (context != null)
			this.context = context;
		if (!initialized) {
			try {
				PackageManager pm = context.getPackageManager();
				versionCode = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).versionCode;
			} catch (Exception e) {
				versionCode = -1; // Fail
				return;
			}
			try {
				// Matches declared activities by exact class name; finding the player also sets
				// hasVideoPlayer. A missing activity is only logged (plus a toast for the player),
				// so init still completes.
				if (checkAct) {
					Intent mainIntent = new Intent(Intent.ACTION_MAIN);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					PackageInfo packageInfo = context.getPackageManager()
							.getPackageInfo(context.getPackageName(),
									PackageManager.GET_ACTIVITIES);
					ActivityInfo[] activities = packageInfo.activities;
					boolean checkDialog = false;
					boolean checkVideoPlayer = false;
					for (ActivityInfo activityInfo : activities) {
						String name = activityInfo.name;
						if (name
								.equals("com.rentanix.adnext.AdlibDialogActivity")) {
							checkDialog = true;
						}
						if (name.equals("com.rentanix.adnext.AdlibVideoPlayer")) {
                            hasVideoPlayer = true;
							checkVideoPlayer = true;
						}
					}
					if (!checkDialog) {
						Log.e("ADLIBr", "== Pay Attention!! ==");
						Log.e("ADLIBr",
										"ACTIVITY DECLARAITION IS MISSING!! check AndoridManifest.xml [com.rentanix.adnext.AdlibDialogActivity]");
						Log.e("ADLIBr", "== Pay Attention!! ==");
					}
					if (!checkVideoPlayer) {
						Log.e("ADLIBr", "== Pay Attention!! ==");
						Log.e("ADLIBr",
										"ACTIVITY DECLARAITION IS MISSING!! check AndoridManifest.xml [com.rentanix.adnext.AdlibVideoPlayer]");
						Log.e("ADLIBr", "== Pay Attention!! ==");
						Toast.makeText(this.context, "check AndoridManifest.xml [com.rentanix.adnext.AdlibVideoPlayer]", Toast.LENGTH_SHORT).show();
					}
				}

				// Below API 14 video is turned off even if the player activity was declared.
				if (Build.VERSION.SDK_INT < 14) {
                    hasVideoPlayer = false;
					isSupported = false;
				} else {
					isSupported = true;
				}

			} catch (Exception e) {
				;
			}
		}
		// Also reached when the activity scan threw, since that is caught above; only the version
		// failure returns early.
		initialized = true;
	}

	/**
	 * Codes "7", "-1" and "711" map straight to the built-in banner class. Other codes become
	 * "ad_class_" plus the network name, looked up first in aidMap (filled by bindPlatform), then
	 * in the "co.adnext" preferences. An unknown code looks up the bare key "ad_class_". A null
	 * code throws inside the try and returns "".
	 */
	public final String getPlatform(String aid) {
        LogUtil.getInstance().debug(this.getClass(),
                "getPlatform - aid : " + aid + ",_m_context : "
                        + context);
		try {
			String name = null;
			if (aid.equals("7") || aid.equals("-1") || aid.equals("711")) {
                return "com.rentanix.adnext.platform.banner.AdViewBanner";
			}
			name = getPlatformName(aid);
			name = "ad_class_" + name;
			if (aidMap.containsKey(name)) {
				return aidMap.get(name);
			} else {
				if (context == null) {
					;
				} else {
					SharedPreferences pref = context
							.getSharedPreferences("co.adnext", 0);
					return pref.getString(name, "");
				}
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}


    /**
     * Exact string match; codes without a branch, such as "5", "7" or "28", return "", and a null
     * code throws NullPointerException.
     */
    public static String getPlatformName(String adCode)
    {
        String adName = "";

        if (adCode.equals("0"))
        {
            adName += "ADAM";
        }
        else if (adCode.equals("1"))
        {
            adName += "ADCUBE";
        }
        else if (adCode.equals("2"))
        {
            adName += "ADMOB";
        }
        else if (adCode.equals("3"))
        {
            adName += "CAULY";
        }
        else if (adCode.equals("4"))
        {
            adName += "TAD";
        }
        else if (adCode.equals("6"))
        {
            adName += "INMOBI";
        }
        else if (adCode.equals("9"))
        {
            adName += "NAVER";
        }
        else if (adCode.equals("10"))
        {
            adName += "MM";
        }
        else if (adCode.equals("11"))
        {
            adName += "MOJIVA";
        }
        else if (adCode.equals("12"))
        {
            adName += "SHALLWEAD";
        }
        else if (adCode.equals("13"))
        {
            adName += "ADHUB";
        }
        else if (adCode.equals("14"))
        {
            adName += "AROUNDERS";
        }
        else if (adCode.equals("15"))
        {
            adName += "ADSQUARE";
        }
        else if (adCode.equals("16"))
        {
            adName += "ADMIXER";
        }
        else if (adCode.equals("20"))
        {
            adName += "MMEDIA";
        }
        else if (adCode.equals("21"))
        {
            adName += "MOPUB";
        }
        else if (adCode.equals("22"))
        {
            adName += "MOBCLIX";
        }
        else if (adCode.equals("23"))
        {
            adName += "AMOAD";
        }
        else if (adCode.equals("24"))
        {
            adName += "MEDIBAAD";
        }
        else if (adCode.equals("25"))
        {
            adName += "MEZZO";
        }
        else if (adCode.equals("26"))
        {
            adName += "GOOGLEMED";
        }
        else if (adCode.equals("27"))
        {
            adName += "ADMOBECPM";
        }
        else if (adCode.equals("29"))
        {
            adName += "UPLUSAD";
        }
        else if (adCode.equals("30"))
        {
            adName += "AMAZON";
        }
        else if (adCode.equals("31"))
        {
            adName += "MOBFOX";
        }
        else if (adCode.equals("32"))
        {
            adName += "TNK";
        }
        else if (adCode.equals("33"))
        {
            adName += "FACEBOOK";
        }
        else if (adCode.equals("700"))
        {
            adName += "CUSTOM0";
        }
        else if (adCode.equals("701"))
        {
            adName += "CUSTOM1";
        }
        else if (adCode.equals("702"))
        {
            adName += "CUSTOM2";
        }
        else if (adCode.equals("703"))
        {
            adName += "CUSTOM3";
        }
        else if (adCode.equals("704"))
        {
            adName += "CUSTOM4";
        }
        else if (adCode.equals("711"))
        {
            adName += "HOUSE";
        }

        return adName;
    }

	/**
	 * Adds reverse entries from "ad_aid_" plus the name to the code, for codes 0 to 30 only, so
	 * the 700-range codes and 711 get none. Codes left empty by getPlatformName, such as 5, are
	 * skipped.
	 */
	private void initAidMap() {
		String name, className;
		for (int i = 0; i < 31; i++) {
			name = getPlatformName(String.valueOf(i));
			if (null != name && !name.equals("")) {
				className = "ad_aid_"+String.valueOf(name);
				aidMap.put(className, String.valueOf(i));
			}
		}
	}

	/**
	 * Keeps the mapping in memory and commits it to preferences, so getPlatform finds it in a
	 * later process; without a context only the memory entry exists.
	 */
	public void bindPlatform(String name, String className) {
		try {
			aidMap.put("ad_class_" + name, className);
			if (context != null) {
				SharedPreferences.Editor edit = context.getSharedPreferences("co.adnext", 0)
						.edit();
				edit.putString("ad_class_" + name, className);
				edit.commit();
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Fills the reverse code map here, so it exists before init runs.
	 */
	public AdlibConfig() {
		initAidMap();
	}

	/**
	 * Accepts non-null names starting with the prefix; downloadDialogAssets passes "i" to select
	 * the files whose names replace "#name#" tokens.
	 */
	class FileStartWithFilter implements FilenameFilter {
		private String fileName;

		public FileStartWithFilter(String fileName) {
			this.fileName = fileName;
		}

		public boolean accept(File dir, String name) {
			if (name != null) {
				if (name.indexOf(fileName) == 0) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns at once; results appear only through preferences, DialogManager and succeeded. The
	 * URL is copied before the thread starts, so a later change to serverUrl does not affect this
	 * fetch.
	 */
	protected final void fetchDialogList(final String adlibKey, final String cmp_id) {

		final String url = serverUrl;
		try {
			Thread dFetcher = new Thread(new Runnable() {
				public void run() {
					// One fetch at a time, so succeeded belongs to the fetch that reads it.
					synchronized (AdlibConfig.this) {
						try {
							// Only set true here; every other step can only clear it, so it stays
							// true only if each dialog fetched in this pass completed.
							succeeded = true;

                            // Type "1" asks for the campaign's dialog list; fetchDialog uses "2"
                            // for one dialog.
                            Uri.Builder builder = PlatformManager.getInstance().buildBaseQuery(context);
                            builder.appendQueryParameter("key", adlibKey)
                                    .appendQueryParameter("dlg", cmp_id)
									.appendQueryParameter("type", "1");


                            String result = HttpRequestTask.executeSync(url, builder, HttpRequestTask.HttpMethod.POST);
							if (result == null) {
								throw new Exception();
							}
							JSONObject j = new JSONObject(result);
							JSONObject data = j.getJSONObject("data");
							try {
								JSONArray jsonArray = data.getJSONArray("dlgs");
								// Dialogs already known to DialogManager and carrying an ok marker
								// are skipped. Each fetchDialog call blocks this thread until that
								// dialog's assets finish.
								for (int i = 0; i < jsonArray.length(); i++) {
									String dlg = (String) jsonArray.get(i);
									if (DialogManager.getInstance().getDialog(context, dlg) == null
											|| !isDialogReady(dlg)) {
										fetchDialog(adlibKey, dlg);
									}
								}

								// Campaign id and the raw "dlgs" JSON text are stored only on full
								// success; updateDialogs runs either way.
								if (succeeded) {

                                    PlatformManager.getInstance().setStringPref(context, "campaign", adlibKey, cmp_id);
                                    PlatformManager.getInstance().setStringPref(context, "dialog", adlibKey,
                                            data.getString("dlgs"));
								}
								DialogManager.getInstance().updateDialogs(context, adlibKey, true);

							} catch (Exception ex) {

                                LogUtil.getInstance().logException(this.getClass(), ex);
							}
						} catch (Exception e) {
                            LogUtil.getInstance().logException(this.getClass(), e);
						}
					}
				}
			});
			dFetcher.start();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Runs synchronously on the fetch thread. It gets one dialog's data, POSTs the id to the
	 * returned URL for the asset list, and waits in downloadDialogAssets for every asset. The
	 * definition is saved only if the ok marker then exists; each failure clears succeeded rather
	 * than throwing.
	 */
	protected final void fetchDialog(String adlibKey, String dlg) {

		final String cmd = "2";
		String url = serverUrl;

		try {

            Uri.Builder builder = PlatformManager.getInstance().buildBaseQuery(context);
            builder.appendQueryParameter("key", adlibKey).appendQueryParameter("dlg",
                    dlg).appendQueryParameter("type", cmd);

            String result = HttpRequestTask.executeSync(url, builder, HttpRequestTask.HttpMethod.POST);
			if (result == null) {
				throw new Exception();
			}

			try {
				JSONObject j = new JSONObject(result);
				JSONObject data = j.getJSONObject("data");

				String dlgUrl = (String) data.get("url");

				try {
					Uri.Builder param = new Uri.Builder();
					param.appendQueryParameter("id", dlg);
					String responseStr = HttpRequestTask.executeSync(dlgUrl, param, HttpRequestTask.HttpMethod.POST);
					if (responseStr == null)
						throw new Exception();

					downloadDialogAssets(adlibKey, responseStr, dlg);

				} catch (Exception ex) {
					succeeded = false;
				}

				// The assets have all reported by now. Saves the dialog definition only if the ok
				// marker exists; otherwise succeeded is cleared.
				if (isDialogReady(dlg)) {
					DialogManager.getInstance().saveDialog(context, dlg, data.getString("dlg"));
				} else {
					succeeded = false;
				}

			} catch (Exception ex) {

                LogUtil.getInstance().logException(this.getClass(), ex);
				succeeded = false;
			}

		} catch (Exception e) {

            LogUtil.getInstance().logException(this.getClass(), e);
			succeeded = false;
		}

	}


	/**
	 * Downloads a dialog's files into "dlg/<id>/" under the cache; when all succeed it writes the
	 * processed m.html as the "ok" file that marks the dialog ready. The response must be a JSON
	 * array of objects with "id" and "url". The caller blocks until the latch reaches zero, so
	 * this must not run on the main thread, whose looper delivers the results.
	 */
	private void downloadDialogAssets(final String adlibKey, String responseStr, final String dlg)
	{

		try {

            LogUtil.getInstance().debug(this.getClass(),
                    "parseAndLoadDialog");

			String cachePath = getCachePath();
			String dlgPath = cachePath + "dlg/";
			final String fullPath = dlgPath + dlg + "/";
			File dialogDir = new File(fullPath);
			// Rejects an id resolving outside the dlg folder, such as "../x", before anything is
			// created.
			if (!isInsideDir(new File(dlgPath), dialogDir)) {
				succeeded = false;
				return;
			}
			dialogDir.mkdirs();

			// An empty array starts the latch at zero, so await returns at once; nSucc then never
			// equals the length, and no ok file is written.
			final JSONArray jArr = new JSONArray(responseStr);
			// Counted down once for each file, whether it is done, failed or skipped.
			final CountDownLatch pending = new CountDownLatch(jArr.length());
			final Handler mHandler = new Handler(Looper.getMainLooper()) {
				// Per-call counter, so success counts do not carry between dialogs.
				int nSucc = 0;

                public void handleMessage(Message msg) {
					switch (msg.what) {
					case 4: // download succ
						nSucc++;
                        LogUtil.getInstance().debug(this.getClass(),
                                "nSucc : " + nSucc);
						// Only message 4 increments nSucc, so one skipped entry or one -4 report
						// keeps it below the length and leaves no ok file.
						if (nSucc == jArr.length()) {
							String mPath = fullPath + "m.html";
							FileOutputStream fo = null;
							File f = null;
							try {
								String data = readFile(mPath);
								File path = new File(fullPath);
								File files[] = path
										.listFiles(new FileStartWithFilter("i"));

								for (int i = 0; i < files.length; i++) {
									String fileName1 = files[i].getAbsolutePath();
									String key = files[i].getName();
									data = data.replace("#" + key + "#",
											"file://" + fileName1);
								}


								if(!adlibKey.equals("")) {
									data = data.replace("#APPID#", adlibKey);
								}

                                String udid = PlatformManager.getInstance().udid;

                                String locale = context.getResources().getConfiguration().locale.getLanguage();
                                // Only ver is URL-encoded; with key K, udid U, language "en" and
                                // dialog D the token becomes key=K&udid=U&cc=en&dlg=D&ver=5.005.
                                String params = "";
								params += "key=" + adlibKey;
								params += "&";
								params += "udid=" + udid;
								params += "&";
								params += "cc=" + locale;
								params += "&";
								params += "dlg=" + dlg;
								params += "&";
								params += "ver=" + URLEncoder.encode(getAdlibSDKVersion(), "utf-8");


								data = data.replace("##smart_banner##",params);


								// The ok file holds the finished HTML and is the marker
								// isDialogReady checks.
								f = new File(fullPath + "ok");
								f.createNewFile();
								fo = new FileOutputStream(f);
								fo.write(data.getBytes());
								fo.close();
								fo = null;
                                LogUtil.getInstance().debug(this.getClass(),
                                        "nSucc ok");
							} catch (Exception ex) {
								// Removes a partly written ok file so isDialogReady cannot report
								// this dialog as ready.
								succeeded = false;
								try {
                                    LogUtil.getInstance().logException(this.getClass(), ex);
									if (f != null)
										f.delete();
								} catch (Exception ex2) {
									;
								}
							} finally {
								try {
									if (fo != null) {
										fo.close();
										fo = null;
									}
								} catch (Exception ex2) {
									;
								}
							}
						}
						// Counted down after the ok file is handled, so when await returns the
						// file is complete or absent.
						pending.countDown();
						break;
					case -4: // error

                        LogUtil.getInstance().debug(this.getClass(),
                                "#nSucc : " + nSucc);
						pending.countDown();
						break;
					default:
						break;
					}
				}
			};

			// An entry whose "id" escapes the dialog folder is counted down without downloading
			// and clears succeeded.
			for (int i = 0; i < jArr.length(); i++) {

				JSONObject jaso = (JSONObject) jArr.get(i);
				String fileName = (String) jaso.get("id");
				if (!isInsideDir(dialogDir, new File(fullPath + fileName))) {
					succeeded = false;
					pending.countDown();
					continue;
				}
				String url = (String) jaso.get("url");
				// "a.png" becomes "a.png?ver=5.005", "a?x=1" becomes "a?x=1&ver=5.005", and "a?"
				// becomes "a?ver=5.005".
				if (url.indexOf("?") < 0) {
					url += "?";
				}

				if (url.lastIndexOf("?") == url.length() - 1) {
					url += "ver=" + this.getAdlibSDKVersion();
				} else {
					url += "&ver=" + this.getAdlibSDKVersion();
				}

				FileDownloader downloader = new FileDownloader();

				downloader.downloadDialog(url, fullPath + fileName, mHandler);
			}
			// The ok file is written on the main looper, so this waits for every file's result
			// before the caller checks it.
			pending.await();
		} catch (Exception ex) {
            LogUtil.getInstance().logException(this.getClass(), ex);
			succeeded = false;
		}
	}


	/**
	 * Canonical paths resolve "..", "." and symlinks first. The target must lie strictly below
	 * base, so base itself fails, and the added separator stops /c/dlg2 from matching /c/dlg.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Only checks that the ok file exists; its content is not examined.
	 */
	public final boolean isDialogReady(String dlg)
	{
		String cachePath = getCachePath();
		String dlgPath = cachePath + "dlg/";
		String fullPath = dlgPath + dlg + "/";
		String fullFileName = fullPath + "ok";
		File okFile = new File(fullFileName);
		if (okFile.exists()) {
			return true;
		}
		else {
            return false;
		}
	}



	private final static String ADLIB_SDK_VERSION = "5.005";

	public String getAdlibSDKVersion() {
		return ADLIB_SDK_VERSION;
	}

	public enum Type {
		BANNER, INTERSTITIAL
	};

	public enum ContentType {
		ALL, VIDEO, IMAGE
	};

	/************************************************************************
	 * Class Variables
	 ************************************************************************/

	Context context = null;

	/**
	 * Set by init when the player activity is declared; forced false below API 14.
	 */
	public boolean hasVideoPlayer = false;

	protected String cachePath;

	public boolean isSupported = false;

	private boolean initialized = false;

    /**
     * Holds two key families: "ad_aid_<name>" to code from initAidMap, and "ad_class_<name>" to
     * class name from bindPlatform.
     */
    private Hashtable<String, String> aidMap = new Hashtable<String, String>();

	/**
	 * Same path and creation as getCachePath, but static and not memoized, so the cache runnables
	 * need only a context.
	 */
	public	static	String		resolveCacheDir(Context context)
	{
		if (context == null) {
			return null;
		}

		try {
			File cacheDir = context.getCacheDir();
			if (cacheDir == null) {
				return null;
			}

			String path = cacheDir.getAbsolutePath() + "/adnext-data/";
			File dirFile = new File(path);
			if (!dirFile.exists() && !dirFile.mkdirs()) {
				return null;
			}

			return path;
		} catch (Exception e) {
			return null;
		}
	}

	protected String serverUrl = null;

	/**
	 * Sums sizes in bytes recursively; a missing path counts 0, and an exception ends that
	 * folder's walk with the partial sum.
	 */
	final int getDirSize(String path) {
		int size = 0;
		try {
			File f = new File(path);
			if (f.exists()) {
				File[] files = f.listFiles();
				for (File file : files) {
					if (file.isDirectory()) {
						size += getDirSize(file.getAbsolutePath());
					} else {
						size += file.length();
					}
				}
			}
		} catch (Exception e) {

		}
		return size;
	}

	/**
	 * Children go first because File.delete fails on a non-empty folder; failures are ignored.
	 */
	void deleteRecursive(File fileOrDirectory) {
		try {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);

			fileOrDirectory.delete();
		} catch (Throwable e) {
			;
		}
	}

	/**
	 * Written by the fetch thread and the main-looper handler; read by fetchDialogList after all
	 * dialogs return.
	 */
	public boolean succeeded = true;

	public boolean destroyed = false;

	/**
	 * Stays -1 until init reads the package version, and is reset to -1 if that read fails.
	 */
	protected int versionCode = -1;
}

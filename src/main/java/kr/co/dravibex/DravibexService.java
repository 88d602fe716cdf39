package kr.co.dravibex;

import android.content.Context;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.platform.PlatformConfig;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.FileDownloader;
import com.rentanix.adnext.util.LogUtil;

import java.io.File;

/**
 * Process-wide singleton that provides the 3D engine: it fetches the engine zip named by the
 * config (xgapping "engine") to AdlibConfig.getEngineZipPath().
 */
public final class DravibexService
{
	private static DravibexService instance = null;

	public static synchronized DravibexService getInstance()
	{
		if (instance == null)
		{
			instance = new DravibexService();
		}

		return instance;
	}

	/**
	 * One-time setup per SDK version: drops the contents cached by an older engine.
	 */
	public boolean initialize(Context context)
	{
		// Always returns true.
		DravibexCacheManager.getInstance().clearCache(context);
		return true;
	}

	/**
	 * Returns true when the whole engine is in place. Otherwise starts (or resumes) its download,
	 * unless the device is blocked or the config asks for Wi-Fi and there is none, and returns false.
	 */
	public boolean load(Context context)
	{
		try
		{
			PlatformConfig config = PlatformManager.getInstance().config;
			String path = AdlibConfig.getInstance().getEngineZipPath();
			File engine = new File(path);

			// A shorter file is treated as a partial download and is not used; for example, 100
			// bytes of a 179-byte engine gives false.
			if (engine.exists() && engine.length() >= config.dravibexEngineLength)
			{
				return true;
			}

			// A blocked device or a config without an engine url never downloads.
			if (config.dravibexDeviceBlock || config.dravibexEngine == null)
			{
				return false;
			}

			if (config.dravibexWifiOnly && !PlatformManager.getInstance().isWifiConnected(context))
			{
				return false;
			}

			// The download only starts here; this call still returns false, so the caller has to
			// try again later.
			new FileDownloader().downloadWithListener(config.dravibexEngine, path, null);
		}
		catch (Exception e)
		{
			// Any exception is logged and counts as no engine.
			LogUtil.getInstance().logException(getClass(), e);
		}

		return false;
	}
}

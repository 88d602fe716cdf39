/*
 * Lazily created singleton that runs a one-time setup and deletes a cached contents folder.
 * initPrefs reads a boolean flag from private shared preferences and calls the service initializer
 * only while that flag is false, then stores the initializer's result, so a failed setup is tried
 * again on the next call. clearCache removes a folder under the app's files directory through
 * deleteRecursive, which deletes entries before their directory.
 */
package kr.co.dravibex;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentanix.adnext.util.LogUtil;

import java.io.File;

/**
 * Process-wide singleton holding one-time setup flags in the "dravibexPref" preferences.
 */
public final class DravibexCacheManager
{
	private final String prefName = "dravibexPref";

	private static DravibexCacheManager instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized DravibexCacheManager getInstance()
	{
		if (instance == null)
		{
			instance = new DravibexCacheManager();
		}

		return instance;
	}
	
	// runs the one-time setup once per version key and stores its result
	public final void initPrefs(Context context)
	{
		if(!getFlag(context, "5.005"))
		{
			setFlag(context, "5.005", DravibexService.getInstance().initialize(context));
		}
	}
	
	public final void clearCache(Context context)
	{
		try
		{
			File folder = new File(context.getFilesDir().getPath() + "/resource/tridcontents");
			
			if(folder.exists())
			{
				deleteRecursive(folder);
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final boolean deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory == null)
		{
			return false;
		}

		if (fileOrDirectory.exists())
		{
			if (fileOrDirectory.isDirectory())
			{
				File[] children = fileOrDirectory.listFiles();

				if (children.length == 0)
				{
					fileOrDirectory.delete();
				}
				else
				{
					for (File child : fileOrDirectory.listFiles())
					{
						deleteRecursive(child);
						fileOrDirectory.delete();
					}
				}
			}
			else
			{
				fileOrDirectory.delete();
			}
		}

		// Success is judged by checking existence afterwards, so any entry left undeleted keeps
		// its directory and makes the result false.
		return !fileOrDirectory.exists();
	}	

	private boolean getFlag(Context context, String key)
	{
		synchronized (this)
		{
			if (context == null)
			{
				return false;
			}

			try
			{
				SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				// A missing key reads as false, as do a null context and any exception, so callers
				// cannot tell an unset flag from a failed read.
				return pref.getBoolean(key, false);
			}
			catch (Exception e)
			{
				LogUtil.getInstance().logException(getClass(), e);
			}

			return false;
		}
	}

	private void setFlag(Context context, String key, boolean flag)
	{
		if (context != null)
		{
			try
			{
				SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(key, flag);
				// commit writes synchronously and returns only after storing, unlike apply.
				editor.commit();
			}
			catch (Exception e)
			{
				LogUtil.getInstance().logException(getClass(), e);
			}
		}
	}
}

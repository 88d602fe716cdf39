/*
 * Shared setup for platform tests. createActivity edits the app's manifest metadata before
 * building the activity. start() records each manager so that destroyManagers can call onDestroy
 * on it, and configPosts and pref read back what a manager sent and stored.
 */
package com.rentanix.adnext.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.rentanix.adnext.AdlibManager;
import com.rentanix.adnext.ServerTest;

/** Starts AdlibManagers in an activity as an app does, with GAID gathering off so udid is the device id. */
public abstract class PlatformBaseTest extends ServerTest {
	protected Activity activity;
	private final List<AdlibManager> managers = new ArrayList<AdlibManager>();

	@Before
	public void createActivity() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("ADLIB_GAID_GATHERING", false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void destroyManagers() {
		for (AdlibManager manager : managers)
			manager.onDestroy(activity);
	}

	protected AdlibManager start(String key) {
		// A null key selects the no-argument constructor, and onCreate then onResume follows an
		// activity's own order.
		AdlibManager manager = key == null ? new AdlibManager() : new AdlibManager(key);
		managers.add(manager);
		manager.onCreate(activity);
		manager.onResume(activity);
		return manager;
	}

	/** The config POSTs for key, each as a URI whose query holds the form body. */
	protected List<Uri> configPosts(String key) {
		List<Uri> posts = new ArrayList<Uri>();
		for (String hit : server.hits()) {
			// A hit reads like "POST /config?...", so putting a scheme and host before the text
			// after the first space lets Uri parse the query parameters.
			Uri uri = Uri.parse("http://stub" + hit.substring(hit.indexOf(' ') + 1));
			// key must be non-null, since equals is called on it.
			if (hit.startsWith("POST /config?") && key.equals(uri.getQueryParameter("key")))
				posts.add(uri);
		}
		return posts;
	}

	protected String pref(String name, String key) {
		// Values are stored as name|key, and an absent value reads as the empty string, which
		// tests check with isEmpty.
		return activity.getSharedPreferences("co.adnext", 0).getString(name + "|" + key, "");
	}
}

/*
 * Requests a match-parent interstitial at 300x250 through AdlibManager and checks the source
 * chosen, the size sent, the image shown and the landing callback. The key's config_data
 * preference must be non-empty before the request. Handler messages arrive in order: what 1
 * carries the view, and a what 2 message follows the tap.
 */
package com.rentanix.adnext.platform.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.rentanix.adnext.AdlibManager;
import com.rentanix.adnext.ServerTest;
import com.rentanix.adnext.exad.view.AdlibExIntersImageView;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.interstitial.match.AdlibIntersMatchParentSmart;

public class IntersMatchParentTest extends ServerTest {
	@Test
	public void theExchangeAdFillsTheViewAtTheAskedSizeAndItsLandingGoesToTheListener() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager manager = new AdlibManager("INTERS");
		manager.onCreate(activity);
		waitFor(() -> !PlatformManager.getInstance().getStringPref(activity, "config_data", "INTERS").equals(""), 5000);
		List<String> landings = new ArrayList<String>();
		// The last argument collects each landing URL handed out; the tap below must add exactly
		// one.
		manager.requestIntersMatchParent(false, handler, 300, 250, url -> landings.add(url));
		waitFor(() -> !messages.isEmpty(), 10000);

		// the native source has only an image ad, so the exchange one is taken, asked at 300x250
		assertEquals(1, messages.get(0).what);
		assertTrue(server.hits().stream().anyMatch(h -> h.matches("POST /native\\?.*ctype=VIDEO.*")));
		assertTrue(server.hits().stream().anyMatch(h -> h.matches("POST /exchange\\?.*&w=300&h=250.*")));
		AdlibIntersMatchParentSmart view = (AdlibIntersMatchParentSmart) messages.get(0).obj;
		activity.setContentView(view);
		view.show();
		// After show, the exchange image view sits at child index 1, so the cast depends on that
		// layout order.
		ImageView image = (ImageView) view.getChildAt(1);
		assertTrue(image instanceof AdlibExIntersImageView);
		waitFor(() -> image.getDrawable() != null, 5000);

		image.performClick();
		assertEquals(1, landings.size());
		assertTrue(landings.get(0).startsWith(base + "/click?key=INTERS&"));
		assertTrue(landings.get(0).endsWith("&landing=" + URLEncoder.encode(base + "/landing/smart", "utf-8")));
		// The second message, what 2, must follow the tap within 1 s.
		waitFor(() -> messages.size() == 2, 1000);
		assertEquals(2, messages.get(1).what);
	}
}

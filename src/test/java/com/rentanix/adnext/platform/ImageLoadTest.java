/*
 * Loads one image through PlatformManager.displayImage into an ImageView and checks that it
 * reaches both the view and the image cache. It then preloads a missing URL and checks that the
 * handler gets what=-1 and that nothing is cached.
 */
package com.rentanix.adnext.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoadTest extends PlatformBaseTest {

	@Test
	public void anImageLoadsAndIsSavedWhileAMissingOneFails() {
		start(null);
		PlatformManager pm = PlatformManager.getInstance();
		String url = base + "/files/platform/image.png";
		// Not cached before the first load, so the later true comes from this load.
		assertFalse(pm.isImageCached(url));
		final Bitmap[] loaded = new Bitmap[1];
		// The loader holds its view weakly: the test keeps it.
		ImageView view = new ImageView(activity);
		PlatformManager.displayImage(url, view, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				loaded[0] = bitmap;
			}
		});
		waitFor(() -> loaded[0] != null, 10000);
		assertTrue(view.getDrawable() != null);
		assertTrue(pm.isImageCached(url));

		final List<Integer> results = new ArrayList<Integer>();
		pm.preloadImage(base + "/files/platform/none.png", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				results.add(msg.what);
			}
		}, null);
		waitFor(() -> !results.isEmpty(), 5000);
		// -1 is the message code that the failed preload sends.
		assertEquals(Integer.valueOf(-1), results.get(0));
		assertFalse(pm.isImageCached(base + "/files/platform/none.png"));
	}
}

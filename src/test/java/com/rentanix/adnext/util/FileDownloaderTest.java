/*
 * Checks that one FileDownloader can run several downloads in turn, mixing handler and listener
 * delivery. Each call waits for its own result before the next starts. AdlibConfig is initialized
 * first because the listener download writes into its cache path. The expected results are what 2
 * for both handler downloads and SUCCESS for the listener one.
 */
package com.rentanix.adnext.util;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.ServerTest;

import kr.co.dravibex.DravibexConstans.DownloadStatus;

public class FileDownloaderTest extends ServerTest {
	@Test
	public void oneDownloaderRunsOneDownloadAfterAnother() {
		AdlibConfig.getInstance().init(RuntimeEnvironment.getApplication(), false);
		FileDownloader downloader = new FileDownloader();
		// Listener results may be added from another thread while the test thread polls the size,
		// hence the copy-on-write list.
		List<DownloadStatus> got = new CopyOnWriteArrayList<DownloadStatus>();
		downloader.downloadWithHandler(base + "/files/native/video.mp4", handler);
		waitFor(() -> messages.size() == 1, 5000);
		downloader.downloadWithListener(base + "/files/native/icon.png", AdlibConfig.getInstance().getCachePath() + "icon.png", got::add);
		waitFor(() -> got.size() == 1, 5000);
		downloader.downloadWithHandler(base + "/files/native/image.png", handler);
		waitFor(() -> messages.size() == 2, 5000);
		assertEquals(2, messages.get(0).what);
		assertEquals(DownloadStatus.SUCCESS, got.get(0));
		assertEquals(2, messages.get(1).what);
	}
}

package com.rentanix.adnext.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.rentanix.adnext.AdlibConfig;

public class DialogCampaignTest extends PlatformBaseTest {

	@Test
	public void aNewCampaignIsDownloadedAndSaved() throws Exception {
		start("TESTKEY");
		File dlg = new File(activity.getCacheDir(), "adnext-data/dlg");
		// Each dialog writes its "ok" file once it is ready.
		waitFor(() -> new File(dlg, "d1/ok").exists() && new File(dlg, "d2/ok").exists(), 10000);

		// The first fetch saves the campaign once its dialogs are ready, on the fetcher's thread:
		// the campaign first, then its dialog list.
		waitFor(() -> pref("dialog", "TESTKEY").equals("[\"d1\",\"d2\"]"), 10000);
		// The campaign is saved before the dialog list, so it is already stored here.
		assertEquals("c1", pref("campaign", "TESTKEY"));
		String ok = AdlibConfig.readFile(new File(dlg, "d1/ok").getPath());
		assertTrue(ok.contains("src=\"file://" + new File(dlg, "d1/i1.png").getAbsolutePath() + "\""));
		assertTrue(ok.contains("(TESTKEY)"));
		assertTrue(ok.contains("?key=TESTKEY&udid=" + PlatformManager.getInstance().udid + "&cc="));
		assertTrue(ok.contains("&dlg=d1&ver=5.005\""));
	}
}

/*
 * Checks that the device id is written to uuid.dat on the first start. With the singletons, the
 * hasher's id and the randomUUID preference all cleared, the next start must read the same id back
 * from that file.
 */
package com.rentanix.adnext.platform;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.Md5Hasher;

public class DeviceIdTest extends PlatformBaseTest {

	@Test
	public void theIdIsCreatedOnceAndRestoredOnTheNextStart() throws Exception {
		start(null);
		String id = PlatformManager.getInstance().udid;
		File file = new File(activity.getFilesDir(), "co.adnext/common/uuid.dat");
		assertEquals(32, id.length());
		assertEquals(id, AdlibConfig.readFile(file.getPath()));

		// Next app start: fresh singletons, and the id kept only in uuid.dat.
		PlatformManager.reset();
		Md5Hasher.getInstance().deviceId = null;
		activity.getSharedPreferences("co.adnext", 0).edit().remove("randomUUID").commit();
		start(null);
		assertEquals(id, PlatformManager.getInstance().udid);
	}
}

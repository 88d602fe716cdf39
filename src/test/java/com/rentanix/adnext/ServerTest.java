package com.rentanix.adnext;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/**
 * Base of the tests that run the SDK against the stand-in ad server: the server runs in-process on a
 * free port, and the app's manifest meta-data ADLIB_GW_URL points the SDK at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected AdServer server;
	protected String base;
	/** Every message that handler got, in order. */
	protected final List<Message> messages = new ArrayList<Message>();
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles msg after handleMessage returns.
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new AdServer(new File("stubs/adserver/data"));
		// Port 0 takes a free port; the base url is returned.
		base = server.start(0);
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// Meta-data may be absent in the test manifest.
		if (info.metaData == null)
			info.metaData = new Bundle();
		info.metaData.putString("ADLIB_GW_URL", base + "/config");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, letting real and looper time pass, until cond holds; fails after ms. */
	protected void waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			// The timeout is checked only between steps, and cond is tested before the first step.
			if (System.currentTimeMillis() > end)
				fail("timed out after " + ms + " ms");
			step();
		}
	}

	/** Runs the main looper while ms of real time pass, advancing the looper clock alike. */
	protected void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			step();
	}

	private void step() {
		// Advances the looper clock 20 ms and runs due tasks, while the sleep lets the server and
		// download threads make progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}

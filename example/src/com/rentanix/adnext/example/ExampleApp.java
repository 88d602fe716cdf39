package com.rentanix.adnext.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.rentanix.adnext.ServerTest;

/**
 * The example app's launcher: Robolectric is the Android host. It starts the stand-in ad server (through
 * ServerTest, which points the manifest meta-data ADLIB_GW_URL at it), starts ExampleActivity, runs its
 * looper for a bounded time, starts the Activities the SDK asked for, prints what happened and saves PNGs
 * of the screens to target/. Run it with the command in README.md.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleApp extends ServerTest {

	@Test
	public void run() throws Exception {
		// This host has no app store, so the app turns the advertising-id lookup off, as its manifest can.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				"com.rentanix.adnext").applicationInfo.metaData.putBoolean("ADLIB_GAID_GATHERING", false);
		ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		idle(Long.getLong("example.seconds", 15) * 1000);
		ExampleActivity.log("banner container: " + describe(app.container));
		save(app, "example-app.png");

		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ExampleActivity.log("started " + intent.getComponent().getClassName() + " " + intent.getExtras());
			Activity started = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			idle(3000);
			ExampleActivity.log("it shows: " + describe(started.getWindow().getDecorView()));
			save(started, "example-" + started.getClass().getSimpleName() + ".png");
		}
		for (String hit : server.hits())
			ExampleActivity.log("server hit: " + hit);
	}

	private static String describe(View view) {
		String s = view.getClass().getSimpleName();
		if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
			s += "[";
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s += (i > 0 ? ", " : "") + describe(((ViewGroup) view).getChildAt(i));
			s += "]";
		}
		return s;
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ExampleActivity.log("saved " + file);
	}
}

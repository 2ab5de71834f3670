/*
 * Starts the app as the launcher would, inside Robolectric with native graphics so the screen can
 * really be drawn. It resolves the launcher intent against the manifest, builds and sets up that
 * activity, and drains the main looper before reading views. The toolbar title and the WebView's
 * last loaded URL are printed, and the decor view is rendered into a PNG file.
 */
package com.dalmeno.buildML2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start (README): opens the app as Android would, from its manifest's
 * launcher entry, prints the toolbar title and the page the WebView loaded, and writes a PNG of
 * the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// Putting the resolved class on the intent gives the activity the same intent a real
		// launch would carry.
		launch.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		// Idling runs work posted during setup, so the title and the page are read after it has
		// finished.
		shadowOf(activity.getMainLooper()).idle();

		System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		System.out.println("page: " + shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
		// alpha for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist; otherwise FileOutputStream throws and the test
		// fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}
}

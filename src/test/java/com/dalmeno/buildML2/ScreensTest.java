/*
 * Runs each test once per row of screens(), over five screens that each carry their own copy of
 * the page code. launch builds an activity through setup and idles the main looper, and LinksTest
 * and the other tests reuse it together with webView. The checks cover title, start page, refresh
 * item and banner, the NAVIGATION_PAGE extra and leaving the asset folder, state restore, refresh
 * progress, back, permissions, database quota, and pause and resume reaching the WebView.
 */
package com.dalmeno.buildML2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dalmeno.buildML2.ads.AdNetworkStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The jobs each of the five screens does with its own copy of the code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row is the screen name, which is also its asset folder and test label, the class,
		// and the expected toolbar title.
		return Arrays.asList(new Object[][] {
				{ "Html83141", Html83141.class, "HTML Archive" },
				{ "Html83142", Html83142.class, "HTML Archive 2" },
				{ "Html83143", Html83143.class, "HTML Archive 3" },
				{ "Html83144", Html83144.class, "HTML Archive 4" },
				{ "Html83145", Html83145.class, "HTML Archive 5" } });
	}

	private final String name;
	private final Class<? extends AndromoActivity> screen;
	private final String title;

	public ScreensTest(String name, Class<? extends AndromoActivity> screen, String title) {
		this.name = name;
		this.screen = screen;
		this.title = title;
	}

	/**
	 * A non-null page goes in as the same NAVIGATION_PAGE extra that openUri sets; setup runs
	 * create through resume, and idling lets posted work finish before callers look at views.
	 */
	static ActivityController<? extends AndromoActivity> launch(Class<? extends AndromoActivity> screen, String page) {
		Intent intent = new Intent().setClassName("com.dalmeno.buildML2", screen.getName());
		if (page != null) {
			intent.putExtra("com.dalmeno.buildML2.NAVIGATION_PAGE", page);
		}
		ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static WebView webView(Activity activity) {
		return activity.findViewById(R.id.webView1);
	}

	private String pageUrl(String page) {
		return "file:///android_asset/" + name + page;
	}

	@Test
	public void opensWithItsTitlePageRefreshItemAndBanner() {
		Activity activity = launch(screen, null).get();
		assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		// Without a page extra the screen loads index.html from its folder.
		assertEquals(pageUrl("/index.html"), shadowOf(webView(activity)).getLastLoadedUrl());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
		LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
		// AdLoader.loadAd adds exactly one banner to the content ad layout.
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AdNetworkStandIn.Banner);
	}

	@Test
	public void pageExtraLoadsThatPageAndTwoScreensRefuseLeavingTheirFolder() {
		assertEquals(pageUrl("/sub/a.html"), shadowOf(webView(launch(screen, "/sub/a.html").get())).getLastLoadedUrl());
		// Only Html83143 and Html83145 turn down a page whose path climbs out of their folder and
		// load index.html instead; the other three load the path as given, dots included.
		boolean refuses = screen == Html83143.class || screen == Html83145.class;
		String loaded = shadowOf(webView(launch(screen, "/../Html83141/index.html").get())).getLastLoadedUrl();
		assertEquals(refuses ? pageUrl("/index.html") : pageUrl("/../Html83141/index.html"), loaded);
	}

	@Test
	public void recreatingRestoresTheWebViewState() {
		ActivityController<? extends AndromoActivity> controller = launch(screen, null);
		// The entry is pushed straight into history; recreate saves and restores the WebView, so
		// the restored URL must be that entry.
		shadowOf(webView(controller.get())).pushEntryToHistory(pageUrl("/second.html"));
		controller.recreate();
		assertEquals(pageUrl("/second.html"), webView(controller.get()).getUrl());
	}

	@Test
	public void refreshReloadsAndShowsProgressWhileLoading() {
		Activity activity = launch(screen, null).get();
		WebView webView = webView(activity);
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// Selecting refresh is consumed and reloads the WebView once.
		assertTrue(activity.onOptionsItemSelected(refresh));
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// Between onPageStarted and onPageFinished the refresh item carries an action view, and it
		// loses it when the page finishes.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, pageUrl("/index.html"), null);
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, pageUrl("/index.html"));
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
	}

	@Test
	public void backStepsThroughHistoryThenLeaves() {
		Activity activity = launch(screen, null).get();
		ShadowWebView webView = shadowOf(webView(activity));
		webView.setCanGoBack(true);
		// Back goes back in WebView history while it can and keeps the screen open; once it
		// cannot, back finishes the activity without another goBack.
		pressBack(activity);
		assertEquals(1, webView.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		webView.setCanGoBack(false);
		pressBack(activity);
		assertEquals(1, webView.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(Activity activity) {
		// A full press, down then up, is sent so the back handling sees a complete key event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A fragment's permission request, to see a result reach the base class. */
	public static class Requester extends Fragment {
		/**
		 * -1 means no result has arrived yet.
		 */
		int resultCode = -1;

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			resultCode = requestCode;
		}
	}

	@Test
	public void locationIsRefusedAndOtherPermissionResultsReachTheBaseClass() {
		AndromoActivity activity = launch(screen, null).get();
		final boolean[] answer = { true, true };
		// The geolocation prompt is answered with allow and retain both false, so both flags flip
		// from their true start.
		shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
				new GeolocationPermissions.Callback() {
					public void invoke(String origin, boolean allow, boolean retain) {
						answer[0] = allow;
						answer[1] = retain;
					}
				});
		assertFalse(answer[0] || answer[1]);

		Requester requester = new Requester();
		activity.getSupportFragmentManager().beginTransaction().add(requester, "requester").commitNow();
		String[] camera = { Manifest.permission.CAMERA };
		requester.requestPermissions(camera, 7);
		// The fragment's request code 7 is rewritten by the activity; the shadow gives the code
		// actually sent.
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;
		// Code 1 is not that rewritten code, so nothing reaches the fragment; the rewritten code
		// then arrives there as 7, which shows the screen passes results on to its base class.
		activity.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(-1, requester.resultCode);
		activity.onRequestPermissionsResult(code, camera, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(7, requester.resultCode);
	}

	@Test
	public void databaseQuotaIsTwiceTheEstimate() {
		final long[] quota = { 0 };
		shadowOf(webView(launch(screen, null).get())).getWebChromeClient().onExceededDatabaseQuota(
				"https://example.com", "db", 0, 5000000, 0, new WebStorage.QuotaUpdater() {
					public void updateQuota(long newQuota) {
						quota[0] = newQuota;
					}
				});
		// The updater gets twice the estimated size, 5000000 becoming 10000000, with the current
		// quota of 0 ignored.
		assertEquals(10000000, quota[0]);
	}

	@Test
	public void pauseAndResumeReachTheWebView() {
		ActivityController<? extends AndromoActivity> controller = launch(screen, null);
		ShadowWebView webView = shadowOf(webView(controller.get()));
		// Pausing and resuming the controller must reach the WebView's own onPause and onResume.
		controller.pause();
		assertTrue(webView.wasOnPauseCalled());
		controller.resume();
		assertTrue(webView.wasOnResumeCalled());
	}
}

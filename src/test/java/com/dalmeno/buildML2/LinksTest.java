package com.dalmeno.buildML2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** How each screen's own copy of the link code routes the links of its pages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LinksTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreensTest.screens();
	}

	private final Class<? extends AndromoActivity> screen;
	private Activity activity;
	private WebView webView;
	private WebViewClient client;

	/**
	 * The name and title columns of the shared rows are not needed here; only the class is kept.
	 */
	public LinksTest(String name, Class<? extends AndromoActivity> screen, String title) {
		this.screen = screen;
	}

	@Before
	public void launch() {
		activity = ScreensTest.launch(screen, null).get();
		webView = ScreensTest.webView(activity);
		// Taking the client from the shadow means the tests call the very WebViewClient the screen
		// installed.
		client = shadowOf(webView).getWebViewClient();
	}

	private void noAppTakesLinks() {
		// With checkActivities(true), startActivity throws ActivityNotFoundException for an intent
		// nothing resolves, instead of just recording it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	@Test
	public void inAppLinkOpensTheScreenAtItsPageAndAnUnknownScreenShowsAToast() {
		// The host names the screen class and the path becomes the NAVIGATION_PAGE extra with its
		// leading slash, here /index.html.
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Html83142/index.html"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Html83142.class.getName(), started.getComponent().getClassName());
		assertEquals("/index.html", started.getStringExtra("com.dalmeno.buildML2.NAVIGATION_PAGE"));

		// An unknown host makes openUri return false; the link is still consumed, nothing starts,
		// and a toast names it.
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Nowhere/index.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Failed to open andromo://Nowhere/index.html", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void specialSchemesGoToOtherAppsOrShowTheirToast() {
		// Each row is the link, the expected intent action, the UriIntentFactory flags as hex, and
		// the toast shown when no app takes it; 0x3b for market is all five KEEP flags, 0x39 for
		// tel drops only KEEP_HOST, 0x29 keeps scheme, path and fragment.
		String[][] links = {
				{ "tel:555%201234", Intent.ACTION_DIAL, "0x39", "No dialer is available" },
				{ "mailto:a@b.example?subject=Hello%20World", Intent.ACTION_VIEW, "0x29", "No email app is set up" },
				{ "geo:0,0?q=Main%20Street", Intent.ACTION_VIEW, "0x29", "No app found to open the map location" },
				{ "market://details?id=com.example%2Eapp", Intent.ACTION_VIEW, "0x3b", "No app found to open the store link" },
				{ "vnd.youtube:abc%20def", Intent.ACTION_VIEW, "0x01", "No app found to open the link" } };
		ShadowActivity shadow = shadowOf(activity);
		for (String[] link : links) {
			// Integer.decode reads the 0x prefix; building the expected data with the same factory
			// checks which flags each scheme uses, for example mailto with 0x29 decodes only its
			// query to subject=Hello World.
			Uri expected = UriIntentFactory.toIntentUri(Uri.parse(link[0]), Integer.decode(link[2]));
			assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
			Intent started = shadow.getNextStartedActivity();
			assertEquals(link[1], started.getAction());
			assertEquals(expected, started.getData());
		}
		// Once nothing resolves, each link is still consumed and shows its scheme's own message.
		noAppTakesLinks();
		for (String[] link : links) {
			assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
			assertEquals(link[3], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void ordinaryLinksLoadInPlaceBlankReplaysTheLastAndEmptyIsSwallowed() {
		// A plain https link returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));
		// about:blank is consumed and replays the last handled link, here by loading the https
		// page again.
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());

		// After a tel link, about:blank replays it by starting the dial intent again instead of
		// loading a page.
		client.shouldOverrideUrlLoading(webView, "tel:5551234");
		shadowOf(activity).getNextStartedActivity();
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals(Uri.parse("tel:5551234"), shadowOf(activity).getNextStartedActivity().getData());

		// An empty URL is consumed and starts nothing.
		assertTrue(client.shouldOverrideUrlLoading(webView, ""));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void downloadGoesToAViewerForItsTypeElseToTheBrowser() {
		String url = "https://example.com/file.pdf";
		// The first try is a viewer intent carrying both the URL and the reported mime type.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", viewer.getType());
		assertEquals(Uri.parse(url), viewer.getData());

		// A browser for https views is registered and checking is on, so no pdf viewer resolves
		// but the browser does; the fallback intent has the URL and no type.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		noAppTakesLinks();
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertNull(opened.getType());
		assertEquals(Uri.parse(url), opened.getData());
	}
}

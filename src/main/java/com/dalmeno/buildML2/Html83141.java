/*
 * Runs one screen that shows HTML content in a WebView and sends some links to other apps.
 * onCreate configures the WebView and loads a page chosen from an intent extra, from saved state
 * or from a string resource. It then attaches ChromeClient for geolocation prompts and storage
 * quota, and PageClient for the loading indicator and URL routing. PageClient shares the loading
 * flag and refreshItem with the options menu. ChromeClient leaves a pending geolocation callback
 * in geoCallback/geoOrigin, which onRequestPermissionsResult answers under request code 1. Pause
 * and resume are forwarded to the WebView, and cookie syncing is stopped and started with them.
 */
package com.dalmeno.buildML2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html83141 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so one reachability checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	int appMode = -1;
	WebView webView;
	MenuItem refreshItem;
	private int lastIndex = -1;
	/**
	 * When true, handleUrl opens every non-internal URI in an outside app instead of the WebView;
	 * it is false here and nothing in this class changes it.
	 */
	private boolean openExternally = false;
	/**
	 * Written by PageClient; onCreateOptionsMenu reads it because a page may start loading before
	 * the menu exists.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether ChromeClient asks for
	 * permission or denies at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer, kept until the permission result arrives;
	 * onRequestPermissionsResult clears both fields after invoking it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. Any reflection failure is
	 * swallowed, so a method that is absent or throws just becomes a no-op.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method.
			} catch (IllegalAccessException e) {
				// Exception reflecting the method.
			} catch (InvocationTargetException e) {
				// Exception thrown by the method.
			}
		}
	}
	
	/**
	 * Swaps the refresh item for a progress view; before the menu is created this does nothing,
	 * and onCreateOptionsMenu repeats the call if loading is still true.
	 */
	protected final void showLoadingItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html83141_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 means the app mode has not been looked up yet.
		if (this.appMode == -1) {
			this.appMode = AnalyticsHelper.getAppMode(this);
		}

		this.setToolbarTitle(R.string.Html83141_activity_title);

		// The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
		// call getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, e.g.
		// "/data/data/<package>/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content and third-party cookies are configured only on Lollipop and later, where
		// these calls exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, the URL is passed to ExternalIntents.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException e) {
					// No app to handle download.
					com.dalmeno.buildML2.ExternalIntents.openUrl(webView.getContext(), url);
				}
			}
		});

		String initialPage = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			// The extra may be absent, which leaves initialPage null; the check below covers both
			// null and empty.
			initialPage = intent.getStringExtra("com.dalmeno.buildML2.NAVIGATION_PAGE");
		}
		if (initialPage != null && !initialPage.equals("")) {
			String assetUrl = "file:///android_asset/" + "Html83141" + initialPage;
			webView.loadUrl(assetUrl);
		} else {
			// Saved WebView state is used only when no navigation page was passed in, so an
			// explicit page always wins.
			if (savedInstanceState != null) {
				// Restore the previous state.
				webView.restoreState(savedInstanceState);
			} else {
				// Load the default content URL.
				webView.loadUrl(getString(R.string.Html83141_webview_content));
			}
		}

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		// Places a content ad in the layout's contentAdLayout container.
		com.dalmeno.buildML2.AdLoader.loadAd(this, layout, com.dalmeno.buildML2.ads.AdConfig.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so PageClient can swap the refresh item's action view as pages start and finish.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			this.showLoadingItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; the activity handles it only when there is no page
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			// The refresh item counts as handled even if the WebView is null.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused through reflection and cookie syncing stops; onResume reverses
		// both.
		this.callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Code 1 is the location request made by ChromeClient.
		case 1:
			if (geoCallback != null && geoOrigin != null) {
				// All granted?
				boolean granted = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
				
				// retain is false, so the WebView will ask again the next time a page requests
				// location.
				geoCallback.invoke(geoOrigin, granted, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// Without a pending request, fall through to the default handling.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Paired with restoreState in onCreate, which uses it only when no navigation page was
		// passed.
		webView.saveState(state);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// This layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the page's estimate; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (Html83141.this.geolocationEnabled) {
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html83141.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (android.support.v4.content.ContextCompat.checkSelfPermission(Html83141.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// With both permissions already held, the origin is allowed at once and not
					// remembered.
					callback.invoke(origin, true, false);
				} else {
					// Stored so the answer can be given later, from the permission result or from
					// the dialog.
					geoCallback = callback;
					geoOrigin = origin;
					// If the user should first see a reason, a dialog explains it: OK requests the
					// permissions, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html83141.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html83141.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html83141.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								default:
									break;
								}
								
							}
						};
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						
						new android.support.v7.app.AlertDialog.Builder(Html83141.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onButtonClick)
						.setNegativeButton(android.R.string.cancel, onButtonClick)
						.setOnCancelListener(onCancel)
						.create()
						.show();
					} else {
						// No reason to show, so the permissions are requested directly and the
						// result arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html83141.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation turned off for this screen, every origin is denied.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	private final class PageClient extends WebViewClient {
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag, removes the spinner and flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Sets the flag before showLoadingItem so a menu created later still shows the
			// spinner.
			loading = true;
			showLoadingItem();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * The last URL routed by this client; handleUrl replays it when the WebView is sent to
		 * about:blank.
		 */
		private String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return this.handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded as lastUrl and the load is cancelled by returning
			// true.
			if (url != null && !url.equals("")) {
				return this.handleUrl(view, Uri.parse(url));
			} else {
				this.lastUrl = url;
				return true;
			}
		}

		/**
		 * Returns true when the app handled the URI itself, so the WebView must not load it, or
		 * false to let the WebView load it. Checks run in order: app URIs, fixed schemes,
		 * openExternally, the webkit asset page, about:blank, then a plain load.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			boolean handled = true;
			String uriString = uri.toString();
			if (com.dalmeno.buildML2.UriUtils.isAndromoUri(uri)) {
				// A URI that cannot be opened still counts as handled; only a toast reports the
				// failure.
				if (!com.dalmeno.buildML2.ExternalIntents.openUri(Html83141.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.dalmeno.buildML2.UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// tel links open the dialer and keep path, query and fragment.
				this.startIntentFor(Intent.ACTION_DIAL,
						UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT),
						R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				// mailto and geo keep path and fragment but not the query.
				this.startIntentFor(Intent.ACTION_VIEW,
						UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT),
						R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				this.startIntentFor(Intent.ACTION_VIEW,
						UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT),
						R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				// market links use MARKET_FLAGS instead of DEFAULT_FLAGS.
				this.startIntentFor(Intent.ACTION_VIEW,
						UriIntentFactory.toIntentUri(uri, UriIntentFactory.MARKET_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT),
						R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				this.startIntentFor(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(uri), R.string.no_app_found_to_open_url);
			} else if (openExternally) {
				Uri decodedUri = null;
				String decodedUriString = null;
				try {
					// Only non-internal URIs leave the app; internal ones fall back to a normal
					// WebView load.
					if (!UriUtils.isInternalUri(uri)) {
						decodedUri = UriIntentFactory.toIntentUri(uri);
						decodedUriString = decodedUri.toString();
						try {
							com.dalmeno.buildML2.ExternalIntents.openUrl(view.getContext(), decodedUriString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = decodedUriString;
					} else {
						handled = false;
						this.lastUrl = uriString;
					}
				} catch (Exception e) {
					if (UriUtils.isInternalUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
						this.lastUrl = uriString;
					} else if (decodedUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(decodedUri)),
								Toast.LENGTH_SHORT).show();
						this.lastUrl = decodedUriString;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
						this.lastUrl = uriString;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				// This asset page is left for the WebView to load.
				handled = false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Replay the last URL: custom schemes go through this handler again, others are loaded.
				Uri lastUri = Uri.parse(this.lastUrl);
				boolean lastUrlIsCustom = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					lastUrlIsCustom = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme);
				}
				if (lastUrlIsCustom) {
					this.handleUrl(view, lastUri);
				} else {
					view.loadUrl(this.lastUrl);
				}
			} else {
				handled = false;
				this.lastUrl = uriString;
			}

			return handled;
		}

		/**
		 * Records the converted URI as lastUrl before launching so an about:blank replay can retry
		 * it. Any failure shows the given message, unless its id is 0, and returns false, which
		 * handleUrl ignores.
		 */
		private boolean startIntentFor(String action, Uri data, int activityNotFoundResourceId) {
			this.lastUrl = data.toString();
			try {
				Intent i = new Intent(action, data);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (activityNotFoundResourceId != 0) {
					Toast.makeText(getApplicationContext(), activityNotFoundResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
	}
}

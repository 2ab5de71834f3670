/*
 * Hosts a WebView that shows bundled HTML pages, opening on the page named by an intent extra, on
 * restored history, or on a default URL string resource. PageWebViewClient decides for each
 * navigation whether the WebView loads it or whether it goes to another app through an intent. It
 * records the last address in lastUrl so that an about:blank load can return to it.
 * PageChromeClient answers geolocation prompts, holding the WebView callback in pendingGeoCallback
 * and pendingGeoOrigin until onRequestPermissionsResult answers request code 1. The loading flag
 * and refreshMenuItem let the refresh spinner work whether the menu is created before or after a
 * page starts loading.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html83142 extends AndromoActivity {
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, while
	 * the refresh action and invokeWebViewMethod check it.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so showRefreshing and onPageFinished check it
	 * before changing the action view.
	 */
	MenuItem refreshMenuItem;
	int appMode = -1;
	private int pendingRequest = -1;
	
	/**
	 * When true, URLs that match no special scheme and are not internal go to an outside browser
	 * instead of loading here.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * show the spinner.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * One switch for all five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so every instance of this activity uses the same reachability helper.
	 */
	private static AndromoActivity.ParentReachability sharedActivityHelper = new AndromoActivity.ParentReachability();

	protected boolean isParentReachable() {
		return sharedActivityHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html83142_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	/**
	 * Holds the WebView's geolocation callback and origin while a permission request or rationale
	 * dialog is outstanding.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both permissions are requested together; the prompt handler grants access only when both are
	 * held.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 marks the app mode as not yet looked up.
		if (appMode == -1) {
			appMode = AnalyticsHelper.getAppMode(this);
		}

		setToolbarTitle(R.string.Html83142_activity_title);
		
		// Must run before CookieSyncManager.getInstance is called in onPause, onResume and
		// onPageFinished, which throws IllegalStateException if no instance was created.
		CookieSyncManager.createInstance(this);
		
	webView = findViewById(R.id.webView1);
	  
	webView.setWebChromeClient(new PageChromeClient());

	if (geolocationEnabled) {
		webView.getSettings().setGeolocationEnabled(true);
	}
	webView.setWebViewClient(new PageWebViewClient());
	webView.getSettings().setJavaScriptEnabled(true);
	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	webView.getSettings().setLightTouchEnabled(true);
	webView.getSettings().setDatabaseEnabled(true);
	// Keeps WebView databases under the app's own data directory, built from the package name.
	webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	webView.getSettings().setDomStorageEnabled(true);
	// Mixed content mode and third-party cookie control exist only from Lollipop, so older devices
	// skip both calls.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	}
	
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}
	webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	// Pinch zoom stays available through the built-in controls, but their on-screen buttons are
	// hidden.
	webView.getSettings().setDisplayZoomControls(false);
	webView.getSettings().setSupportZoom(zoomEnabled);
	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	webView.getSettings().setUseWideViewPort(zoomEnabled);
	// Downloads open in whatever app handles the URL and MIME type; if none exists, the URL alone
	// is passed to ExternalIntents.openUrl.
	webView.setDownloadListener(new DownloadListener() {
	    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setDataAndType(Uri.parse(url), mimetype);
	        try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				ExternalIntents.openUrl(webView.getContext(), url);
			}
	    }
	});

	  String pageUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageUrl = intent.getStringExtra("com.dalmeno.buildML2.NAVIGATION_PAGE");
		}
		
		
		if (pageUrl != null && !pageUrl.equals("")) {
			pageUrl = "file:///android_asset/Html83142" + pageUrl;
		    webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			// Only reached with no page extra, so an explicit page request replaces any restored
			// history.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html83142_webview_content));
		}
		
		// content ad
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.dalmeno.buildML2.ads.AdConfig.CONTENT);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
		
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A page may have started before the menu existed, so the loading flag decides whether the
		// spinner appears at once.
		if (loading) {
			showRefreshing();
		}
		
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
	    int id = item.getItemId();
	    switch (id) {
		    case R.id.refresh:
		    	// Refresh is always reported as handled, even if webView is null and nothing
		    	// reloads.
		    	if (webView != null) webView.reload();
				handled = true;
		        break;
		    default:
		        handled = super.onOptionsItemSelected(item);
		        break;
	    }
	    return handled;
	}
	
	
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first; default back handling runs only when there is
	    // no earlier page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	  }
	  
	  /**
	   * Calls a no-argument WebView method by name through reflection; if the method is missing or
	   * throws, the exception is dropped and the call does nothing.
	   */
	  private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	  }
	  
	  @Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume restarts both in the same pattern.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	  
	 @TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Request code 1 is the one PageChromeClient uses; the break sits inside the if, so with
	    // no pending callback case 1 falls through to default and super receives the result.
	    switch (requestCode) {
	        case 1: {
	        	if (pendingGeoCallback != null && pendingGeoOrigin != null) {
		        	boolean granted = false;
		            // Every entry must be granted: [GRANTED, DENIED] gives false, and an empty
		            // array (an interrupted request) also gives false.
		            if (grantResults.length > 0) {
				        granted = true;
		                for (int grantResult : grantResults) {
		                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
		                    	granted = false;
		                        break;
		                    }
		                }
		            } else {
		            	granted = false;
		            }
		            
		            // The final false tells the WebView not to retain this decision, so a later
		            // request prompts again.
		            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		            pendingGeoCallback = null;
		            pendingGeoOrigin = null;
		            break;
	        	}
	        }
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	  
	  @Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	 @Override
	  public void onSaveInstanceState(Bundle outState) {
		  super.onSaveInstanceState(outState);
		  // Saved after super; onCreate restores it only when no page extra is present.
		  webView.saveState(outState);
	  }
	  
	  @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	  
	  @Override
		protected void onStart()
		{
			super.onStart();
		}
		
		@Override
		protected void onStop()
		{
			super.onStop();
		}
		
		protected boolean isDetailActivity() {
			return false;
		}
	  
	  
	  @Override
	  public void onBackPressed() {
	    super.onBackPressed();
	  }
	
	/**
	 * Replaces the refresh item with a progress layout; onPageFinished removes it by setting the
	 * action view to null.
	 */
	final protected void showRefreshing()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	
	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With geolocation off, the origin is refused at once and the refusal is not retained.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html83142.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html83142.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// If no rationale is needed, the system permission request goes out directly;
				// otherwise a dialog explains first, OK sends the request, and Cancel or dismissal
				// refuses the origin.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html83142.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Html83142.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(Html83142.this, locationPermissions, 1);
				} else {
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	ActivityCompat.requestPermissions(Html83142.this, locationPermissions, 1);
					            break;
					        case DialogInterface.BUTTON_NEGATIVE:
					            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					            break;
					        }
					    }
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
					    public void onCancel(DialogInterface dialog) {
				            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					    }
					};

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html83142.this);
					builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener);
					android.support.v7.app.AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
	}
	
	/**
	 * Routes every navigation; lastUrl holds the last URL it launched, loaded or failed on, and is
	 * the target when about:blank shows up.
	 */
	private final class PageWebViewClient extends WebViewClient {
		
		String lastUrl = "";

		/**
		 * Returns true when the app dealt with the URL itself and the WebView must not load it,
		 * false to let the WebView load it; checks run as app URIs, then special schemes, then
		 * openExternally, then the default.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean handled = true;
			String scheme = uri.getScheme();

			String urlStr = uri.toString();
			// App URIs open through ExternalIntents, and the WebView never loads them, even when
			// opening fails.
			if (UriUtils.isAndromoUri(uri)) {
		    	if (!ExternalIntents.openUri(Html83142.this, uri)) {
	    	       	Toast.makeText(Html83142.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
		    	}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				//  can't load this in a webview, dial it!
				launchIntent(	Intent.ACTION_DIAL /* view dialer with number already entered */,
												UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT),
												R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				//  can't load this in a webview, email it!
				launchIntent(	Intent.ACTION_VIEW,
												UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT),
												R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				//  can't load this in a webview, open it in maps if possible!
				launchIntent(	Intent.ACTION_VIEW,
												UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT),
												R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				//  can't load this in a webview, open it in market if possible!
				launchIntent(	Intent.ACTION_VIEW,
												UriIntentFactory.toIntentUri(uri, UriIntentFactory.MARKET_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT),
												R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				//  can't load this in a webview, open it in youtube if possible!
				launchIntent(	Intent.ACTION_VIEW,
												UriIntentFactory.toIntentUri(uri),
												R.string.no_app_found_to_open_url);
			} else if (openExternally) {
				// Left null until the intent URI is built, so the catch block can tell a build
				// failure from a launch failure.
				Uri webIntentUri = null;
	    	    try {
	    	    	// Internal URIs still load in the WebView even when openExternally is set.
	    	    	if (!UriUtils.isInternalUri(uri)) {
	    	    		// redirect to web browser
		    	    	webIntentUri = UriIntentFactory.toIntentUri(uri);
		    	    	urlStr = webIntentUri.toString();
		                try {
				    		ExternalIntents.openUrl(view.getContext(), urlStr);
						} catch (ActivityNotFoundException e) {
			    	       	Toast.makeText(Html83142.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
	                	lastUrl = urlStr;
	    	    	} else {
	    	    		lastUrl = urlStr;
	    	    		handled = false;
	    	    	}
	    	    } catch (Exception e) {
	    	    	// The toast names the intent URI when it was built, otherwise the original
	    	    	// URI.
	    	    	if (UriUtils.isInternalUri(uri)) {
	    	    	       Toast.makeText(Html83142.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
	                	lastUrl = urlStr;
	    	    	} else {
	    	    		if (webIntentUri != null) {
		    	    		// failed to launch
		        	       Toast.makeText(Html83142.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(webIntentUri)), Toast.LENGTH_SHORT).show();
		                	lastUrl = webIntentUri.toString();
	    	    		} else {
	    	    			// failed to build the intent uri
		        	       Toast.makeText(Html83142.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	    	    			lastUrl = urlStr;
	    	    		}
	    	    	}
	    	    }
			} else {
				// The WebView's own webkit asset page passes straight through.
				boolean webkitAsset = ("file:///android_asset/webkit/".equals(urlStr));
				boolean aboutBlank = ("about:blank".equalsIgnoreCase(urlStr));
				if (webkitAsset) {
					handled = false;
				} else if (aboutBlank) {
					// go back to the last page instead of showing a blank one
					boolean restored = false;
					Uri lastUri = Uri.parse(lastUrl);
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						// If lastUrl used a scheme that is sent to another app, it goes back
						// through handleUrl so that app is launched again; otherwise the WebView
						// reloads it, e.g. "tel:123" reopens the dialer while an https page loads
						// in place.
						if (!"andromo".equals(lastScheme) && !"tel".equals(lastScheme) && !"mailto".equals(lastScheme) && !"geo".equals(lastScheme) && !"market".equals(lastScheme) && !"vnd.youtube".equals(lastScheme)) {
							restored = false;
						} else {
							restored = true;
						}
					}
					if (restored) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					// Ordinary URLs load in the WebView and become the return point for a later
					// about:blank.
					handled = false;
					lastUrl = urlStr;
				}
			}
			
			return handled;
		}

		/**
		 * Records lastUrl before trying, so a failed launch still updates it; returns true only if
		 * startActivity succeeds, and an errorMessage of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage)
		{
			boolean result = false;
			
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			} catch (Exception e1) {
				// unable to launch, notify user
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage,
										   Toast.LENGTH_SHORT).show();
				}
				result = false;
			}
			
			return result;
		}
		

		@Override
		public void onLoadResource(WebView view, String url) {
			
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the spinner and flushes cookies once each page finishes.
			loading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
			}
			
			CookieSyncManager.getInstance().sync();
		 }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap fav) {
			loading = true;
			showRefreshing();
		 }
		@Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		 }
		
		  @TargetApi(Build.VERSION_CODES.N)
		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Request-based variant used from Nougat on; both variants send the URL through
			// handleUrl.
			return handleUrl(view, request.getUrl());
		  }
		  
		  @SuppressWarnings("deprecation")
		@Override
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				
				// A null or empty URL is blocked by returning true, and it is still recorded in
				// lastUrl.
				if (url != null && !url.equals("")) {
					Uri uri = Uri.parse(url);
					handled = handleUrl(view, uri);
				} else {
					handled = true;
					lastUrl = url;
				}
				
				return handled;
			}
		  
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			  return super.shouldInterceptRequest(view, url);
		}
	  }
	}

/*
 * Shows web content in a WebView and routes what the page tries to open. onCreate configures the
 * view and picks the first page from three sources in turn: an intent extra that stays inside the
 * asset folder, then saved state, then a string resource. UrlWebViewClient sends special schemes,
 * and non-internal links when external links are enabled, to other apps. It keeps lastUrl so that
 * a later about:blank can repeat the last dispatch. Geolocation prompts park their callback and
 * origin in pendingGeoCallback and pendingGeoOrigin until the dialog or onRequestPermissionsResult
 * answers them. The loading flag and refreshMenuItem link the page callbacks to the refresh
 * spinner, whether the page starts or the menu is created first.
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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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
import java.util.List;

public class Html83145 extends AndromoActivity
{
  /**
   * Answers storage-quota and geolocation requests from page scripts. A geolocation answer goes
   * through the activity's pending fields when it must wait for a dialog or a permission request.
   */
  private final class ChromeWebClient
    extends WebChromeClient
  {
    private ChromeWebClient()
    {
    }

    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the size the page estimates it needs, so an estimate of 5,000,000 bytes
      // yields a quota of 10,000,000. The 2L keeps the product in long arithmetic.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // With geolocation off, every prompt is denied at once and the answer is not retained.
      if (Html83145.this.geolocationEnabled)
      {
        // An answer is given at once only if both fine and coarse location are already granted.
        // The last argument false means the answer is not retained for the
        // origin.
        if ((ContextCompat.checkSelfPermission(Html83145.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html83145.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
          callback.invoke(origin, true, false);
        else
        {
          // Remember the request until the permission result arrives
          Html83145.this.pendingGeoCallback = callback;
          Html83145.this.pendingGeoOrigin = origin;
          // The system request is made straight away unless the platform says a rationale should
          // be shown for either permission; in that case an in-app dialog explains first. Request
          // code 1 is the code onRequestPermissionsResult handles.
          if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html83145.this, Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html83145.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
            ActivityCompat.requestPermissions(Html83145.this, Html83145.locationPermissions, 1);
          else
          {
            String message = Html83145.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface dialog, int which)
              {
                // BUTTON_NEGATIVE denies the page; BUTTON_POSITIVE opens the
                // system prompt, whose result arrives later through onRequestPermissionsResult.
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                  Html83145.this.pendingGeoCallback.invoke(Html83145.this.pendingGeoOrigin, false, false);
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Html83145.this, Html83145.locationPermissions, 1);
                  break;
                default:
                  break;
                }
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Html83145.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              public final void onCancel(DialogInterface dialog)
              {
                // Dismissing the dialog without pressing a button denies the page, just as Cancel
                // does.
                Html83145.this.pendingGeoCallback.invoke(Html83145.this.pendingGeoOrigin, false, false);
              }
            }).create().show();
          }
        }
      }
      else
        callback.invoke(origin, false, false);
    }
  }

  /**
   * Decides which navigations the WebView performs itself. handleUrlLoad returns true when the
   * link was dispatched elsewhere or swallowed, and false when the WebView should load it.
   */
  private final class UrlWebViewClient extends WebViewClient
    {
    /**
     * Holds the last link that was handled or let through. The about:blank branch reads it to
     * repeat that link. It starts empty.
     */
    String lastUrl = "";

    private UrlWebViewClient()
    {
    }

    private boolean handleUrlLoad(WebView view, Uri uri)
    {
      // handled starts true. Only three branches set it to false: the internal-link branch, the
      // webkit asset URL and the plain fall-through.
      boolean handled = true;
      String scheme = uri.getScheme();
      String url = uri.toString();
      // Branch order matters. App URIs and the dial, mail, map, store and video schemes are
      // dispatched before the external-links check, so they leave the app even when external links
      // are off.
      if (UriUtils.isAndromoUri(uri))
      {
        if (!ExternalIntents.openUri(Html83145.this, uri))
          Toast.makeText(Html83145.this.getApplicationContext(), Html83145.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        // lastUrl is recorded even when opening failed, so the about:blank branch can dispatch it
        // again.
        this.lastUrl = uri.toString();
      }
      else if ("tel".equals(scheme))
        startActivityForUri(Intent.ACTION_DIAL, UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT), R.string.dialer_not_available);
      else if ("mailto".equals(scheme))
        startActivityForUri(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT), R.string.no_email_clients_configured);
      else if ("geo".equals(scheme))
        startActivityForUri(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT), R.string.no_app_found_to_open_map_location);
      else if ("market".equals(scheme))
        startActivityForUri(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(uri, UriIntentFactory.MARKET_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT), R.string.no_app_found_to_open_market_link);
      else if ("vnd.youtube".equals(scheme))
        startActivityForUri(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(uri), R.string.no_app_found_to_open_url);
      else if (Html83145.this.externalLinksEnabled)
      {
        // These are declared outside the try so the catch can tell how far it got. A null
        // resolvedUri means the resolution step itself threw.
        Uri resolvedUri = null;
        String resolvedUrl = null;
        try
        {
          // Internal links stay in the WebView. Every other link is turned into an intent-style
          // URI and handed to another app.
          if (!UriUtils.isInternalUri(uri))
          {
            resolvedUri = UriIntentFactory.toIntentUri(uri);
            resolvedUrl = resolvedUri.toString();
            try
            {
              ExternalIntents.openUrl(view.getContext(), resolvedUrl);
            }
            catch (ActivityNotFoundException e)
            {
              // Only a missing handler is caught here. Any other failure while opening reaches the
              // outer catch, which then reports resolvedUri.
              Toast.makeText(Html83145.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            this.lastUrl = resolvedUrl;
          }
          else
          {
            this.lastUrl = url;
            handled = false;
          }
        }
        catch (Exception e)
        {
          // The toast names the best URI known at the point of failure: the original for internal
          // links, the resolved one once resolution succeeded, otherwise the original. For
          // example, if toIntentUri throws for an external link, resolvedUri is still null and the
          // third branch reports uri.
          if (UriUtils.isInternalUri(uri))
          {
            Toast.makeText(Html83145.this.getApplicationContext(), Html83145.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            this.lastUrl = url;
          }
          else if (resolvedUri != null)
          {
            Toast.makeText(Html83145.this.getApplicationContext(), Html83145.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
            this.lastUrl = resolvedUrl;
          }
          else
          {
            Toast.makeText(Html83145.this.getApplicationContext(), Html83145.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            this.lastUrl = url;
          }
        }
      }
      else if ("file:///android_asset/webkit/".equals(url))
      {
        // Reached only when external links are disabled. This exact asset URL is left for the
        // WebView to load.
        handled = false;
      }
      else if ("about:blank".equalsIgnoreCase(url))
      {
        // Re-dispatch the previous link if it used one of the specially handled schemes
        Uri previousUri = Uri.parse(this.lastUrl);
        // about:blank itself is never loaded, because handled stays true. Either the previous
        // special link is dispatched again through this method, or lastUrl is reloaded in the
        // WebView. Example: after a tel: link, lastUrl holds the tel URI, so the dialer is opened
        // again.
        boolean specialScheme = false;
        if (previousUri != null)
        {
          String previousScheme = previousUri.getScheme();
          if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
              || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme))
            specialScheme = true;
        }
        // The recursive call cannot come back to this branch, since previousUri has a scheme other
        // than about.
        if (specialScheme)
          handleUrlLoad(view, previousUri);
        else
          view.loadUrl(this.lastUrl);
      }
      else
      {
        // Any other link, when external links are off, is loaded by the WebView and remembered.
        this.lastUrl = url;
        handled = false;
      }
      return handled;
    }

    /**
     * Starts an activity for the action and URI and returns whether that worked. On failure it
     * shows errorMessageId as a toast unless the id is 0.
     */
    private boolean startActivityForUri(String action, Uri uri, int errorMessageId)
    {
      // lastUrl is set before the attempt, so it holds the link even when no app takes it.
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        Html83145.this.startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        if (errorMessageId != 0)
          Toast.makeText(Html83145.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    public final void onLoadResource(WebView view, String url)
    {
    }

    public final void onPageFinished(WebView view, String url)
    {
      // Clears the loading flag and the spinner action view that onPageStarted set, then flushes
      // cookies to storage.
      Html83145.this.loading = false;
      if (Html83145.this.refreshMenuItem != null)
      {
        android.support.v4.view.MenuItemCompat.setActionView(Html83145.this.refreshMenuItem, null);
      }
      CookieSyncManager.getInstance().sync();
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // The flag lets onCreateOptionsMenu start the spinner if the menu is created after the page
      // began loading.
      Html83145.this.loading = true;
      Html83145.this.startRefreshSpinner();
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * API 24 and later pass a WebResourceRequest, while older versions call the String overload
     * below. Both end in handleUrlLoad.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrlLoad(view, request.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is recorded and reported as handled, so the WebView loads nothing.
      if ((url != null) && (!url.equals("")))
      {
        return handleUrlLoad(view, Uri.parse(url));
      }
      this.lastUrl = url;
      return true;
    }
  }

  private static boolean isInsideAssetFolder(String page)
  {
    // The page extra is appended to the asset prefix, with backslashes turned into slashes, and
    // the decoded path segments are checked. Example: "/docs/a.html" gives segments android_asset,
    // Html83145, docs and a.html, and passes. "\..\a.html" becomes "/../a.html" and fails on the
    // ".." segment. A slash left inside a decoded segment also fails.
    List<String> segments = Uri.parse("file:///android_asset/Html83145" + page.replace('\\', '/')).getPathSegments();
    for (String segment : segments)
    {
      if (".".equals(segment) || "..".equals(segment) || segment.indexOf('\\') >= 0 || segment.indexOf('/') >= 0)
        return false;
    }
    return true;
  }

  private void invokeWebViewMethod(String methodName)
  {
    // Does nothing until onCreate has found the view.
    if (this.webView == null)
      return;
    try
    {
      // Calls a public no-argument WebView method by name through reflection. A method that is
      // missing, inaccessible or throws is ignored.
      WebView.class.getMethod(methodName).invoke(this.webView);
      return;
    }
    catch (NoSuchMethodException e)
    {
      return;
    }
    catch (IllegalAccessException e)
    {
      return;
    }
    catch (InvocationTargetException e)
    {
    }
  }

  protected final void startRefreshSpinner()
  {
    // Replaces the refresh item's icon with a progress layout. Nothing happens until the menu
    // exists, which is why onCreateOptionsMenu checks loading again.
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html83145_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // -1 means the app mode has not been fetched yet.
    if (this.appMode == -1)
      this.appMode = AnalyticsHelper.getAppMode(this);
    setToolbarTitle(R.string.Html83145_activity_title);
    // The cookie sync manager must exist before onPageFinished, onPause and onResume call
    // getInstance.
    CookieSyncManager.createInstance(this);
    this.webView = findViewById(R.id.webView1);
    this.webView.setWebChromeClient(new ChromeWebClient());
    if (this.geolocationEnabled)
      this.webView.getSettings().setGeolocationEnabled(true);
    this.webView.setWebViewClient(new UrlWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases are stored in the app's databases directory, whose path is built from the
    // package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // The compatibility mixed-content mode and per-WebView third-party cookies exist
      // only from API 21.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    // Plugins are switched on only for versions newer than ECLAIR_MR1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    // A single zoom flag drives pinch zoom, overview fitting and wide viewport together. The
    // on-screen zoom buttons stay hidden either way.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    this.webView.setDownloadListener(new DownloadListener()
    {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        // A download is offered to any app that can view the URL with its MIME type. If no such
        // app exists, the URL goes to ExternalIntents.openUrl instead.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          Html83145.this.startActivity(intent);
          return;
        }
        catch (ActivityNotFoundException e)
        {
          ExternalIntents.openUrl(Html83145.this.webView.getContext(), url);
        }
      }
    });
    // page becomes null when the extra is absent, and the check below covers that case. An extra
    // such as "/../x" is rejected and falls through to saved state or the default resource.
    String page = "";
    Intent intent = getIntent();
    if (intent != null)
      page = intent.getStringExtra("com.dalmeno.buildML2.NAVIGATION_PAGE");
    if ((page != null) && (!page.equals("")) && isInsideAssetFolder(page))
    {
      String url = "file:///android_asset/Html83145" + page;
      this.webView.loadUrl(url);
    }
    else if (savedInstanceState != null)
      this.webView.restoreState(savedInstanceState);
    else
      this.webView.loadUrl(getString(R.string.Html83145_webview_content));
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.dalmeno.buildML2.ads.AdConfig.CONTENT);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // The item is kept so page callbacks can swap its action view. If a page is already loading,
    // the spinner starts now.
    this.refreshMenuItem = menu.findItem(R.id.refresh);
    if (this.loading)
      startRefreshSpinner();
    return super.onCreateOptionsMenu(menu);
  }

  protected void onDestroy()
  {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back steps through WebView history before it leaves the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the refresh item falls out of the switch. It reloads the current page and reports the
    // item as handled.
    switch (item.getItemId())
    {
    default:
      return super.onOptionsItemSelected(item);
    case R.id.refresh:
    }
    if (this.webView != null)
      this.webView.reload();
    return true;
  }

  protected void onPause()
  {
    super.onPause();
    // WebView.onPause and onResume are reached by name through invokeWebViewMethod. Cookie syncing
    // stops while the activity is paused and restarts on resume.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Code 1 is the location request made from ChromeWebClient.
    switch (requestCode)
    {
    case 1:
      // Only a stored request is answered. Every result must be granted for permission to count.
      // An empty result array, which the platform sends for an interrupted request, counts as
      // denied. The pending fields are cleared so each callback is answered once.
      if ((this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null))
      {
        boolean granted;
        if (grantResults.length > 0)
        {
          granted = true;
          for (int result : grantResults)
          {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
              granted = false;
              break;
            }
          }
        }
        else
          granted = false;
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
        break;
      }
      // Without a pending location request the result goes to the default handling
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
  }

  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The WebView history is saved here so onCreate can restore it when no page extra is given.
    this.webView.saveState(outState);
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onStop()
  {
    super.onStop();
  }

  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }

  WebView webView;
  MenuItem refreshMenuItem;
  int appMode = -1;
  private int savedIndex = -1;
  private boolean externalLinksEnabled = false;
  /**
   * True from onPageStarted until onPageFinished.
   */
  private boolean loading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Requested together under request code 1. Both must be granted for the page to get location.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  /**
   * Set while a geolocation prompt waits on a dialog or a permission request.
   * onRequestPermissionsResult clears it after answering.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
}

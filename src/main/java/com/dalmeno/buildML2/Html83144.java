/*
 * Hosts a WebView that shows bundled HTML pages, sends links with special schemes to other apps,
 * and answers web geolocation prompts. onCreate sets up the WebView, installs
 * GeolocationChromeClient and UrlLoadingClient, and picks the first page.
 * UrlLoadingClient.handleUrl decides which URLs stay in the view and records lastUrl, so that an
 * about:blank navigation can replay it. Page start and finish toggle the loading flag and the
 * refresh spinner in the menu. A location prompt waits in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers it under request code 1, and the lifecycle hooks pause
 * and resume the WebView and cookie syncing.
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

import com.dalmeno.buildML2.ads.AdConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html83144 extends AndromoActivity {
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable
    * queries it with the key "material".
    */
   private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
   /**
    * Both location permissions are requested together, and onRequestPermissionsResult grants
    * access only when every entry comes back granted.
    */
   private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
   /**
    * -1 means the mode has not been read yet; onCreate fills it from AnalyticsHelper only while it
    * is still -1.
    */
   int appMode = -1;
   /**
    * Stays null until onCreateOptionsMenu inflates the menu, so every spinner update checks it for
    * null first.
    */
   MenuItem refreshItem;
   private int initialState = -1;
   private boolean openExternally = false;
   /**
    * Set true in onPageStarted and false in onPageFinished, so a menu created in the middle of a
    * load can still start the spinner.
    */
   private boolean loading = false;
   /**
    * While false, onGeolocationPermissionsShowPrompt denies every prompt at once without asking
    * the user, and onCreate leaves WebView geolocation at its default.
    */
   private boolean geolocationEnabled = false;
   /**
    * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
    * onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * Holds a web prompt while the system permission dialog is open; onRequestPermissionsResult
    * answers it and then clears both pending fields.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   WebView webView;

   // Calls a no-argument WebView method by name, ignoring any failure.
   private void invokeWebViewMethod(String name) {
      if(this.webView != null) {
         try {
            // getMethod finds public no-argument methods only; a name it cannot find, or a call
            // that throws, is silently ignored.
            Method method = WebView.class.getMethod(name);
            method.invoke(this.webView);
         } catch (NoSuchMethodException ignored) {
         } catch (IllegalAccessException ignored) {
         } catch (InvocationTargetException ignored) {
         }

      }
   }

   protected final void startRefreshAnimation() {
      if(this.refreshItem != null) {
         // Swaps the item's icon for the refresh_progress layout; onPageFinished restores it by
         // setting a null action view.
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Html83144_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return reachabilityChecker.isReachable(this, "material");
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
      if(this.appMode == -1) {
         this.appMode = AnalyticsHelper.getAppMode(this);
      }

      this.setToolbarTitle(R.string.Html83144_activity_title);
      // Creates the CookieSyncManager instance that onResume, onPause and onPageFinished later
      // fetch with getInstance.
      CookieSyncManager.createInstance(this);
      this.webView = this.findViewById(R.id.webView1);
      // Installed before any page loads, so quota and geolocation callbacks from the first page
      // already reach this client.
      this.webView.setWebChromeClient(new Html83144.GeolocationChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Html83144.UrlLoadingClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // This selects the compatibility mixed-content mode. Third-party cookies need the
         // per-WebView call on API 21 and above.
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      // ECLAIR_MR1 is API level 7, so plugins are switched on only from API level 8 upward.
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in every case.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // A download is first offered to any app that can view the URL with its MIME type; if no
      // activity matches, ExternalIntents.openUrl gets the bare URL.
      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);

            try {
               Html83144.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               ExternalIntents.openUrl(Html83144.this.webView.getContext(), url);
            }

         }
      });
      String navigationPage = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         navigationPage = intent.getStringExtra("com.dalmeno.buildML2.NAVIGATION_PAGE");
      }

      if(navigationPage != null && !navigationPage.equals("")) {
         String url = "file:///android_asset/Html83144" + navigationPage;
         this.webView.loadUrl(url);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Html83144_webview_content));
      }

      AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      // Kept so that page callbacks can start and stop the spinner on this item.
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.loading) {
         this.startRefreshAnimation();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;
      // Back steps back through WebView history before leaving the activity.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
         this.webView.goBack();
         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      // Refresh reloads the current page and reports the item handled, even before the WebView
      // exists; every other item goes to the superclass.
      switch(item.getItemId()) {
      case R.id.refresh:
         if(this.webView != null) {
            this.webView.reload();
         }

         result = true;
         break;
      default:
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Pauses the WebView through reflection, then stops the cookie syncing that onResume
      // restarts.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      boolean granted = true;
      switch(requestCode) {
      case 1:
         // Request code 1 matches both requestPermissions calls for location. Access is granted
         // only if every result is PERMISSION_GRANTED, and an empty result array counts as a denial.
         if(this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            if(grantResults.length > 0) {
               for(int result : grantResults) {
                  if(result != PackageManager.PERMISSION_GRANTED) {
                     granted = false;
                     break;
                  }
               }
            } else {
               granted = false;
            }

            // Passing false for retain means the WebView does not remember this answer for the
            // origin. Clearing both fields lets a later result with no pending prompt fall through
            // to the superclass.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            break;
         }
         // no pending geolocation request: fall through to the default handling
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // The WebView history goes into the same bundle that onCreate restores when no navigation
      // extra is given.
      this.webView.saveState(savedInstanceState);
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
      this.setContentView(R.layout.webview_main);
   }

   /**
    * Grows web storage quotas and decides web geolocation prompts, asking the user for runtime
    * location permission when needed.
    */
   private final class GeolocationChromeClient extends WebChromeClient {
      private GeolocationChromeClient() {
      }

      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Each time a quota is exceeded, the new quota is twice the page's estimate: an estimate
         // of 5 MB becomes 10 MB.
         quotaUpdater.updateQuota(estimatedSize * 2L);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // Three outcomes: deny when geolocation is off, grant at once when both permissions are
         // already held, otherwise park the prompt and ask for permission.
         if(!Html83144.this.geolocationEnabled) {
            callback.invoke(origin, false, false);
         } else if(android.support.v4.content.ContextCompat.checkSelfPermission(Html83144.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html83144.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
         } else {
            Html83144.this.pendingGeoCallback = callback;
            Html83144.this.pendingGeoOrigin = origin;
            // With no rationale needed for either permission, the system dialog is shown directly;
            // otherwise an explanation dialog with OK and Cancel comes first.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(Html83144.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html83144.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
               ActivityCompat.requestPermissions(Html83144.this, Html83144.locationPermissions, 1);
            } else {
               String message = Html83144.this.getString(R.string.location_permission_request);
               DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     // The negative button denies; the positive button goes on to the system
                     // request.
                     switch(which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        Html83144.this.pendingGeoCallback.invoke(Html83144.this.pendingGeoOrigin, false, false);
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Html83144.this, Html83144.locationPermissions, 1);
                     }

                  }
               };
               // Dismissing the dialog with back or an outside tap denies the prompt, just like
               // the negative button.
               DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     Html83144.this.pendingGeoCallback.invoke(Html83144.this.pendingGeoOrigin, false, false);
                  }
               };
               new android.support.v7.app.AlertDialog.Builder(Html83144.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
            }
         }
      }
   }

   /**
    * Intercepts navigations from the WebView, keeps ordinary pages inside it and hands special
    * schemes to other apps through intents.
    */
   private final class UrlLoadingClient extends WebViewClient {
      /**
       * The last URL handled or loaded. It starts empty, and handleUrl re-dispatches it whenever
       * the page asks for about:blank.
       */
      String lastUrl;

      private UrlLoadingClient() {
         this.lastUrl = "";
      }

      /**
       * Returns true when the navigation is consumed so the WebView must not load it, and false to
       * let the WebView load it. The branches are tested in order, so a special scheme goes to its
       * app even when openExternally is set.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         boolean consumed = true;
         String scheme = uri.getScheme();
         String url = uri.toString();
         String intentUrl = null;
         Uri intentUri;
         if(UriUtils.isAndromoUri(uri)) {
            if(!ExternalIntents.openUri(Html83144.this, uri)) {
               Toast.makeText(Html83144.this.getApplicationContext(), Html83144.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }

            // lastUrl is updated whether or not the URI could be opened.
            this.lastUrl = uri.toString();
         } else if("tel".equals(scheme)) {
            // Dial and market links keep their query as written; mailto and geo links have it
            // decoded.
            this.startIntent(Intent.ACTION_DIAL, UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT), R.string.dialer_not_available);
         } else if("mailto".equals(scheme)) {
            this.startIntent(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT), R.string.no_email_clients_configured);
         } else if("geo".equals(scheme)) {
            this.startIntent(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(uri, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT), R.string.no_app_found_to_open_map_location);
         } else if("market".equals(scheme)) {
            this.startIntent(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(uri, UriIntentFactory.MARKET_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT), R.string.no_app_found_to_open_market_link);
         } else if("vnd.youtube".equals(scheme)) {
            this.startIntent(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(uri), R.string.no_app_found_to_open_url);
         } else if(Html83144.this.openExternally) {
            // In this mode only internal URIs stay in the WebView; any other URI is converted and
            // opened outside, and lastUrl records the converted form.
            intentUri = null;

            try {
               if(UriUtils.isInternalUri(uri)) {
                  this.lastUrl = url;
                  consumed = false;
               } else {
                  intentUri = UriIntentFactory.toIntentUri(uri);
                  intentUrl = intentUri.toString();

                  try {
                     ExternalIntents.openUrl(view.getContext(), intentUrl);
                  } catch (ActivityNotFoundException e) {
                     Toast.makeText(Html83144.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }

                  this.lastUrl = intentUrl;
               }
            } catch (Exception e) {
               // intentUri is non-null only if toIntentUri succeeded, so the toast shows the built
               // URI when it exists and the raw one otherwise.
               if(UriUtils.isInternalUri(uri)) {
                  Toast.makeText(Html83144.this.getApplicationContext(), Html83144.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                  this.lastUrl = url;
               } else if(intentUri != null) {
                  Toast.makeText(Html83144.this.getApplicationContext(), Html83144.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                  this.lastUrl = intentUrl;
               } else {
                  Toast.makeText(Html83144.this.getApplicationContext(), Html83144.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                  this.lastUrl = url;
               }
            }
         } else if("file:///android_asset/webkit/".equals(url)) {
            consumed = false;
         } else if("about:blank".equalsIgnoreCase(url)) {
            // Re-dispatch the last URL: special schemes are handled again, others reloaded in the view.
            Uri lastUri = Uri.parse(this.lastUrl);
            boolean isSpecialScheme = false;
            if(lastUri != null) {
               isSpecialScheme = false;
               String lastScheme = lastUri.getScheme();
               if("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)) {
                  isSpecialScheme = true;
               }
            }

            if(isSpecialScheme) {
               this.handleUrl(view, lastUri);
            } else {
               view.loadUrl(this.lastUrl);
            }
         } else {
            // Any other URL loads in the WebView and becomes the one replayed on about:blank.
            this.lastUrl = url;
            consumed = false;
         }

         return consumed;
      }

      /**
       * Records the intent URI as lastUrl before launching, so even a failed launch is what
       * about:blank replays. Any launch exception shows the given message, unless the resource id
       * is 0, and the method then returns false.
       */
      private boolean startIntent(String action, Uri intentUri, int errorMessageResource) {
         boolean success = false;
         this.lastUrl = intentUri.toString();

         try {
            Intent intent = new Intent(action, intentUri);
            Html83144.this.startActivity(intent);
            success = true;
         } catch (Exception e) {
            if(errorMessageResource != 0) {
               Toast.makeText(Html83144.this.getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
            }
         }

         return success;
      }

      @Override
      public final void onLoadResource(WebView view, String url) {
      }

      @Override
      public final void onPageFinished(WebView view, String url) {
         // Ends the loading state, removes the spinner and flushes cookies once the page has
         // finished.
         Html83144.this.loading = false;
         if(Html83144.this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(Html83144.this.refreshItem, null);
         }

         CookieSyncManager.getInstance().sync();
      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         Html83144.this.loading = true;
         Html83144.this.startRefreshAnimation();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      /**
       * From API level 24 the request form is used and delegates with the request's URL; older
       * levels call the String form below.
       */
      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.handleUrl(view, request.getUrl());
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         boolean result = false;
         // A null or empty URL is consumed without loading anything and is stored as lastUrl.
         if(url != null && !url.equals("")) {
            Uri uri = Uri.parse(url);
            result = this.handleUrl(view, uri);
         } else {
            this.lastUrl = url;
            result = true;
         }

         return result;
      }
   }
}

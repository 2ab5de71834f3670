/*
 * Hosts a WebView that shows a bundled HTML asset page or a configured start URL, and handles its
 * navigation, downloads, geolocation prompts and lifecycle. onCreate installs a chrome client for
 * storage quota and location prompts, and a view client that decides for each URL whether the
 * WebView loads it or another app gets it through an intent. When a location prompt needs runtime
 * permission, the WebView callback and origin are parked in fields; a dialog listener or
 * onRequestPermissionsResult (request code 1) answers them later. Page start and finish set
 * pageLoading and toggle a spinner on the refresh menu item, and onCreateOptionsMenu replays the
 * spinner if the menu appears mid-load.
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
import java.lang.reflect.Method;

public class Html83143 extends AndromoActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult allows the origin only
     * if every returned entry is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Answers WebView requests for more storage quota and for location access on behalf of a web
     * origin.
     */
    private final class GeoChromeClient extends WebChromeClient {

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimate: a database estimated at 5 MB gets a 10 MB quota, so it
            // can grow before it asks again.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off every origin is denied, and retain is false, so the WebView
            // asks again on the next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html83143.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html83143.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // A location permission is missing, so the answer comes later and the callback and
                // origin are kept in fields for the dialog listeners or
                // onRequestPermissionsResult. Only one prompt can be pending: a newer prompt
                // overwrites an older one.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When Android says a rationale should be shown, a dialog explains first, and
                // permissions are requested only if the user taps OK.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html83143.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html83143.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String rationale = Html83143.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Positive starts the system request; negative denies the origin; any
                            // other button leaves the callback unanswered.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html83143.this, Html83143.locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    return;
                                default:
                                    return;
                            }
                        }

                    };
                    // Cancelling the dialog, for example with the back key, counts as a denial so
                    // the page is not left waiting for an answer.
                    new android.support.v7.app.AlertDialog.Builder(Html83143.this).setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // No rationale needed, so the system request goes out directly; its result arrives
                // in onRequestPermissionsResult with code 1.
                ActivityCompat.requestPermissions(Html83143.this, locationPermissions, 1);
            } else {
                // Both permissions are already held; the origin is allowed for this request but
                // not remembered, since retain is false.
                callback.invoke(origin, true, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads the URL itself (false) or the activity
     * handles it (true), and tracks the last URL so an about:blank request can return to it.
     */
    private final class UrlOverrideClient extends WebViewClient {

        /**
         * The last URL loaded or handed off; read when about:blank is requested, to reload it or
         * send it out again.
         */
        String lastUrl;

        private UrlOverrideClient() {
            this.lastUrl = "";
        }

        /**
         * Schemes are checked in a fixed order: app-specific URIs, then tel, mailto, geo, market
         * and vnd.youtube (each mapped to an intent), then open-externally mode, then two special
         * page strings, and finally ordinary loading. A special scheme is handled by its intent
         * even when openExternally is set. The result is true when the WebView must not load the
         * URL.
         */
        private boolean handleUrl(WebView webView, Uri url) {
            boolean urlOverridden = true;
            String proto = url.getScheme();
            String urlString = url.toString();

            // A failure only shows a toast; urlOverridden stays true, so the WebView still does
            // not load the URI, and it is still recorded.
            if (UriUtils.isAndromoUri(url)) {
                if (!ExternalIntents.openUri(Html83143.this, url)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)),
                            Toast.LENGTH_SHORT)
                            .show();
                }

                lastUrl = url.toString();
            } else if ("tel".equals(proto)) {
                // tel keeps path, query and fragment and goes to ACTION_DIAL, which shows the
                // number in the dialer without calling it.
                startIntent(Intent.ACTION_DIAL, UriIntentFactory.toIntentUri(url, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT), R.string.dialer_not_available);
            } else if ("mailto".equals(proto)) {
                startIntent(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(url, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT), R.string.no_email_clients_configured);
            } else if ("geo".equals(proto)) {
                startIntent(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(url, UriIntentFactory.DEFAULT_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_FRAGMENT), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(proto)) {
                // Market links use MARKET_FLAGS rather than DEFAULT_FLAGS and, unlike mailto and
                // geo, keep the query.
                startIntent(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(url, UriIntentFactory.MARKET_FLAGS | UriIntentFactory.KEEP_PATH | UriIntentFactory.KEEP_QUERY | UriIntentFactory.KEEP_FRAGMENT), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(proto)) {
                startIntent(Intent.ACTION_VIEW, UriIntentFactory.toIntentUri(url), R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                Uri uri = null;
                String uriStr = null;
                try {
                    // Internal URIs still load inside the WebView in open-externally mode;
                    // returning false lets the load proceed.
                    if (UriUtils.isInternalUri(url)) {
                        lastUrl = urlString;
                        return false;
                    }
                    uri = UriIntentFactory.toIntentUri(url);
                    uriStr = uri.toString();
                    try {
                        // When no app can take the URL, only a toast is shown; the load still
                        // counts as handled, so the WebView never shows the page.
                        ExternalIntents.openUrl(webView.getContext(), uriStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriStr;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isInternalUri(url)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = urlString;
                    } else if (uri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = uriStr;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = urlString;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                urlOverridden = false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // reopen the last url instead of the blank page
                boolean lastUrlIsCustom = false;
                // If lastUrl used one of the custom schemes, for example a tel link, it goes
                // through handleUrl again and re-sends the dial intent; an http lastUrl is simply
                // reloaded. The blank page itself is not loaded, since urlOverridden stays true.
                Uri lastUrlUri = Uri.parse(lastUrl);
                if (lastUrlUri != null) {
                    String scheme = lastUrlUri.getScheme();
                    lastUrlIsCustom = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme);
                }

                if (lastUrlIsCustom) {
                    handleUrl(webView, lastUrlUri);
                } else {
                    webView.loadUrl(lastUrl);
                }
            } else {
                // Ordinary URLs load in the WebView and become the URL to return to.
                lastUrl = urlString;
                urlOverridden = false;
            }

            return urlOverridden;
        }

        /**
         * Sets lastUrl before trying, so it is recorded even when no app handles the intent.
         * Returns whether the activity started; an error resource of 0 suppresses the toast.
         */
        private boolean startIntent(String action, Uri uri, int errorMessageResource) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errorMessageResource != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Removes the spinner action view so the plain refresh icon returns, and flushes cookies
         * to storage after each page.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // The flag lets onCreateOptionsMenu start the spinner if the menu is created after the
            // page began loading.
            pageLoading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView webView, int errorCode, String description, String failingURL) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Called on Android N and later with a request object; older versions use the String
         * overload below, and both end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrl(webView, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Null or empty URLs are cancelled here and never reach handleUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }
    }

    /**
     * -1 means the mode has not been read yet; onCreate fills it once from AnalyticsHelper.
     */
    int appMode = -1;
    private int pendingValue = -1;
    WebView webView;
    private boolean openExternally = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Null until onCreateOptionsMenu runs, so every spinner update checks it first.
     */
    MenuItem refreshItem;

    /**
     * Invoke the <code>methodName</code> method in the web view. Failures are ignored.
     *
     * @param methodName onPause or onResume
     */
    private void invokeWebViewMethod(String methodName) {
        // The method is looked up by name at run time, so a missing method ends as a caught
        // NoSuchMethodException.
        if (this.webView != null) {
            try {
                Method webviewMethod = WebView.class.getMethod(methodName);
                webviewMethod.invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Accepts a page name only if, once appended to the asset base and parsed, no path segment is
     * "..". Example: "/index.html" passes, but "/../other.html" is rejected. Backslashes are
     * treated as separators too, and a null path is rejected.
     */
    private static boolean isAssetPageName(String pageName) {
        String path = Uri.parse("file:///android_asset/Html83143" + pageName).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout; onPageFinished restores the icon by
     * clearing the action view.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html83143_activity_title);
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
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the WebView, then picks the first page: a valid page extra wins over saved state,
     * which wins over the configured start URL.
     */
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        if (appMode == -1) {
            appMode = AnalyticsHelper.getAppMode(this);
        }

        setToolbarTitle(R.string.Html83143_activity_title);

        // The sync manager must exist before onPageFinished, onPause or onResume call getInstance
        // on it.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new GeoChromeClient());
        // The WebView setting is turned on only with the flag; when the flag is off, the chrome
        // client also denies every prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlOverrideClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go to the databases directory under the app's package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings are applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives zoom, overview mode and wide viewport together; on-screen zoom buttons
        // stay hidden while pinch zoom works.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to an app that can view the MIME type; if none exists, ExternalIntents
        // opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalIntents.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.dalmeno.buildML2.NAVIGATION_PAGE");
        }

        // The extra is appended to the asset base only after isAssetPageName has rejected any ".."
        // segment.
        if (null != pageName && !pageName.equals("") && isAssetPageName(pageName)) {
            String url = "file:///android_asset/Html83143" + pageName;
            webView.loadUrl(url);
        } else if (null != bundle) {
            // Restores the WebView state that onSaveInstanceState stored in the bundle.
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Html83143_webview_content));
        }

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.dalmeno.buildML2.ads.AdConfig.CONTENT);

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap its icon for a spinner.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // reload fires onPageStarted again, which restarts the spinner.
                    webView.reload();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops with the activity and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Code 1 answers the pending location prompt: it is allowed only if the result array is
     * non-empty and every entry is granted, so {GRANTED, DENIED} or an empty array denies. The
     * fields are cleared afterwards; if nothing is pending, the code falls through to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allowed = true;
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    } else {
                        allowed = false;
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending geolocation request: fall through to the default handling
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // onCreate restores the WebView state when no page extra is given.
        webView.saveState(bundle);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Supplies the webview_main layout, which holds the webView1 and contentAdLayout views looked
     * up in onCreate.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}

/*
 * Hosts one WebView screen that routes link taps by URI scheme, either to other apps or back into
 * the page, and asks for location permission when a page requests it. onCreate configures the
 * WebView and attaches the inner CustomWebViewClient and CustomWebChromeClient. It then loads a
 * bundled asset page named by an intent extra, else the saved WebView state, else a URL from a
 * string resource. The clients share activity fields: pageUrl feeds refresh and error retry,
 * pageLoading and refreshItem drive the refresh spinner, and resumed gates dialogs. A location
 * prompt parks its callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers request code 1.
 */
package com.mivorio.dev893577.app1071762;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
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

public class Custompage968905 extends MivorioActivity {
  /**
   * Shared by every instance; isParentReachable asks it about this activity using the "material"
   * key.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * -1 means unresolved; onCreate resolves it once through ThemeResolver.
   */
  int themeIndex = -1;
  private int unusedCounter = -1;
  /**
   * When false, sms and smsto links go to launchExternalIntent and unknown schemes load in the
   * WebView. When true, those links skip that branch and reach the catch-all branch in handleUrl,
   * which sends any non-web URI to a browser.
   */
  private boolean tryExternalIntents = false;
  WebView webView;
  /**
   * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
   * built mid-load still shows the spinner.
   */
  private boolean pageLoading = false;
  /**
   * Null until the options menu is inflated, so every use checks for null first.
   */
  MenuItem refreshItem;
  /**
   * Private and set to false here, so onCreate skips enabling WebView geolocation and the chrome
   * client denies each prompt at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * One switch for the built-in zoom, zoom support, overview mode and wide viewport settings in
   * onCreate.
   */
  private boolean zoomEnabled = true;

  /**
   * Both are requested together with request code 1, the code onRequestPermissionsResult matches.
   */
  private static String[] locationPermissions =
      {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  /**
   * Holds a page's location prompt while the rationale or system permission dialog is open, so the
   * result handler can answer it later.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Decides for each navigation whether the WebView loads it or another app handles it, and keeps
   * the refresh spinner and the error dialog in step with page loads.
   */
  final class CustomWebViewClient extends WebViewClient {
    /**
     * The last URI that handleUrl handled or let through; when a navigation to about:blank is
     * intercepted, it is re-dispatched or reloaded instead.
     */
    String lastUrl = "";

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
      pageLoading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      // Cookies are synced after each finished page so they reach persistent storage.
      CookieSyncManager.getInstance().sync();

      // Clearing history on the blank error page means canGoBack is false there, so the back key
      // in onKeyDown leaves the activity instead of returning to the failed page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    /**
     * Acts only when the failing URL equals pageUrl, so errors reported for any other URL are
     * ignored.
     */
    private void showConnectionError(final WebView view, String url) {
      if (pageUrl != null && pageUrl.equals(url)) {
        // Replace the error page with a blank one; onReceivedError can be called multiple
        // times...
        view.loadUrl("about:blank");

        // The dialog is skipped while paused or finishing, so it is never shown on an activity
        // that is in the background or closing.
        if (resumed && !isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(Custompage968905.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (pageUrl != null) {
                // Retry uses pageUrl, which onPageStarted left on the real page because
                // about:blank never overwrites it.
                view.loadUrl(pageUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });

          builder.create().show();
        }
      }
    }

    @Override
    public void onReceivedError(final WebView view, int errorCode, String description,
        final String failingUrl) {
      showConnectionError(view, failingUrl);
    }

    /**
     * Newer-API overload; like the older one, it only passes the failing URL to
     * showConnectionError.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(final WebView view, WebResourceRequest request,
        WebResourceError error) {
      int errorCode = error.getErrorCode();
      showConnectionError(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is excluded so refresh and retry still target the page that failed.
      if (!url.equals("about:blank")) {
        pageUrl = url;
      }
      // The spinner starts here and stops in onPageFinished.
      pageLoading = true;
      startRefreshIndicator();
    }

    /**
     * Records the URI in lastUrl before launching. It returns true only if startActivity succeeds;
     * any exception shows the given message, unless the message id is 0. Callers ignore the result
     * and return true, so the WebView never loads these URIs.
     */
    private boolean launchIntentWithFallback(String action, Uri intentUri,
        int errorMessageId) {
      lastUrl = intentUri.toString();
      try {
        Intent intent = new Intent(action, intentUri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorMessageId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

    /**
     * Like launchIntentWithFallback, but FeatureFlags.buildIntent builds the intent from the URI
     * and scheme, and a failure always shows the same message.
     */
    private boolean launchExternalIntent(Uri intentUri, String scheme) {
      lastUrl = intentUri.toString();
      try {
        Intent intent = FeatureFlags.buildIntent(intentUri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
            Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Returns true when the navigation is consumed and false to let the WebView load it. The first
     * matching branch wins, so app URLs come first and the fixed schemes precede the
     * tryExternalIntents catch-all. Example: an https link with tryExternalIntents false matches
     * no branch, so lastUrl is set and false is returned, and the WebView loads it.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String stringValue = uri.toString();
      
      // App URLs are always consumed; a failed launch only shows a message naming the URI.
      if (UrlUtils.isAppUrl(uri)) {
        // Let Mivorio handle the link
        if (!FeatureFlags.tryLaunchUri(Custompage968905.this, uri)) {
          Toast.makeText(
                  getApplicationContext(),
                  Custompage968905.this.getString(R.string.failed_to_open_url,
                      UrlUtils.toDisplayString(uri)),
                  Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;

      } else if ("tel".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_DIAL,
            UriHelper.buildUri(UrlUtils.getPhoneNumber(uri), 5432),
            R.string.dialer_not_available);
        return true;

      } else if (!tryExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchExternalIntent(UriHelper.buildUri(uri, 5432), scheme);
        return true;

      } else if ("mailto".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5418),
            R.string.no_email_clients_configured);
        return true;

      } else if ("geo".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5418),
            R.string.no_app_found_to_open_map_location);
        return true;

      } else if ("market".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5432),
            R.string.no_app_found_to_open_market_link);
        return true;

      } else if ("vnd.youtube".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5383),
            R.string.no_app_found_to_open_url);
        return true;

      } else if (tryExternalIntents) {
        Uri uriExternal = null;
        try {
          if (!UrlUtils.isWebUrl(uri)) {
            uriExternal = UriHelper.normalize(uri);
            lastUrl = uriExternal.toString();

            try {
              FeatureFlags.openInBrowser(view.getContext(), lastUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                  Toast.LENGTH_SHORT).show();
            }

            // Consumed even when no app could open it, because a message has already been shown.
            return true;
          } else {
            // Let's try to load it as HTTP
            lastUrl = stringValue;
            return false;
          }
        } catch (Exception e) {
          if (UrlUtils.isWebUrl(uri)) {
            Toast.makeText(
                getApplicationContext(),
                getString(R.string.failed_to_open_url,
                    UrlUtils.formatForDisplay(UrlUtils.toDisplayString(uri))),
                Toast.LENGTH_SHORT).show();
          } else {
            if (uriExternal != null) {
              Toast.makeText(
                  getApplicationContext(),
                  Custompage968905.this.getString(R.string.failed_to_open_url,
                      UrlUtils.toDisplayString(uriExternal)),
                  Toast.LENGTH_SHORT).show();
              lastUrl = uriExternal.toString();
              return true;
            } else {
              Toast.makeText(
                  getApplicationContext(),
                  Custompage968905.this.getString(R.string.failed_to_open_url,
                      UrlUtils.toDisplayString(uri)),
                  Toast.LENGTH_SHORT).show();
            }
          }
          lastUrl = stringValue;
        }
        return true;

      } else if ("file:///android_asset/webkit/".equals(stringValue)) {
        return false;
      } else if ("about:blank".equalsIgnoreCase(stringValue)) {
        // Retry the last URL instead of showing a blank page
        boolean redispatch = false;

        // retryUri is checked for null before its scheme is read.
        Uri retryUri = Uri.parse(lastUrl);
        if (retryUri != null) {
          redispatch = "mivorio".equals(retryUri.getScheme())
              || "tel".equals(retryUri.getScheme())
              || "mailto".equals(retryUri.getScheme())
              || "geo".equals(retryUri.getScheme())
              || "market".equals(retryUri.getScheme())
              || "vnd.youtube".equals(retryUri.getScheme())
              || "sms".equals(retryUri.getScheme())
              || "smsto".equals(retryUri.getScheme());
        }

        if (redispatch) {
          handleUrl(view, retryUri);
        } else {
          view.loadUrl(lastUrl);
        }

        return true;
      }

      // Any other URI is recorded and loaded by the WebView.
      lastUrl = stringValue;
      return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed so the WebView does nothing with it.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      return handleUrl(view, Uri.parse(url));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Newer-API overload that routes the request URI through the same handleUrl logic.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true tells the WebView the app handled the render crash, so the dead view is
      // destroyed and nulled. Every later webView use in this class checks for null.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }
  }

  /**
   * Answers storage quota and geolocation requests raised by pages in the WebView.
   */
  final class CustomWebChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
        long currentQuota, long estimatedSize,
        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grant twice the estimated size.
      long newQuota = estimatedSize * 2;
      quotaUpdater.updateQuota(newQuota);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
        GeolocationPermissions.Callback callback) {
      if (!geolocationEnabled) {
        // Denied without retaining, so the page may ask again.
        callback.invoke(origin, false, false);
        return;
      }

      // Allowed only when both fine and coarse location are already granted; retain is false, so
      // the next prompt is checked again.
      if (ContextCompat.checkSelfPermission(Custompage968905.this,
              Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(Custompage968905.this,
              Manifest.permission.ACCESS_COARSE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        callback.invoke(origin, true, false);
        return;
      }

      // Stored before any dialog or request, because the answer arrives later in
      // onRequestPermissionsResult or the dialog listeners.
      pendingGeoCallback = callback;
      pendingGeoOrigin = origin;

      // If Android says a rationale is due for either permission, the user first sees an
      // explanation dialog. OK requests the permissions, and Cancel denies.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage968905.this,
              Manifest.permission.ACCESS_FINE_LOCATION)
          || ActivityCompat.shouldShowRequestPermissionRationale(Custompage968905.this,
              Manifest.permission.ACCESS_COARSE_LOCATION)) {
        String message =
            getString(R.string.location_permission_request);

        DialogInterface.OnClickListener confirmationListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Custompage968905.this, locationPermissions, 1);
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
            // Dismissing with back or an outside tap also denies the page.
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
          }
        };

        new AlertDialog.Builder(Custompage968905.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmationListener)
            .setNegativeButton(android.R.string.cancel, confirmationListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
      } else {
        // No rationale is needed, so the system dialog is requested directly.
        ActivityCompat.requestPermissions(Custompage968905.this, locationPermissions, 1);
      }
    }
  }

  /**
   * Loads the ad into the same contentAdLayout container that onCreate fills.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.loadAd(
        this,
        (LinearLayout) findViewById(R.id.contentAdLayout),
        AdSettings.AdPlacement.DEFAULT);
  }

  /**
   * The expanded refresh action view serves as the loading indicator; onPageFinished collapses it.
   */
  protected final void startRefreshIndicator() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    refreshItem = menu.findItem(R.id.refresh);
    // The menu can be inflated after a load has started, so the spinner is restored from
    // pageLoading.
    if (pageLoading) {
      startRefreshIndicator();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Reloads pageUrl rather than calling reload(), because after a connection error the WebView
      // is showing about:blank.
      case R.id.refresh:
        if (webView != null) {
          if (pageUrl != null) {
            webView.loadUrl(pageUrl);
          } else {
            webView.reload();
          }
        }
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage968905_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper using the "material" key.
    return parentChecker.isParentReachable(this, "material");
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // -1 marks the theme index as not yet resolved.
    if (themeIndex == -1) {
      themeIndex = ThemeResolver.getThemeIndex(this);
    }

    setToolbarTitle(R.string.Custompage968905_activity_title);

    // CookieSyncManager.getInstance in onPageFinished, onResume and onPause needs this instance to
    // exist first.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new CustomWebChromeClient());
    // As set above, this stays false, so the WebView keeps its default geolocation setting.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(geolocationEnabled);
    }
    webView.setWebViewClient(new CustomWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Page databases are stored under the app's own databases directory, built from the package
    // name.
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookies are set only from Lollipop on, since those calls
    // need that level.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are handed to any app that views the URL with its MIME type; if none exists, the
    // URL opens in a browser.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
          String mimeType, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimeType);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          // No matches, open in browser
          FeatureFlags.openInBrowser(webView.getContext(), url);
        }
      }
    });

    String navigationPage = "";
    Intent intent = getIntent();
    // getStringExtra can return null, which the next check handles along with the empty default.
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.mivorio.dev893577.app1071762.NAVIGATION_PAGE");
    }

    String assetContent = null;
    if (navigationPage != null && !navigationPage.equals("")) {

      assetContent = "file:///android_asset/Custompage968905" + navigationPage;
      // A path containing a ".." part is rejected, and the default page loads instead.
      if (!isWithinAssetFolder(assetContent)) {
        assetContent = null;
      }
    }

    // Priority: requested asset page, then saved WebView state on recreation, then the default URL
    // resource.
    if (assetContent != null) {
      webView.loadUrl(assetContent);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Custompage968905_webview_content));

    }

    AdLoader.loadAd(
        this,
        (LinearLayout) findViewById(R.id.contentAdLayout),
        AdSettings.AdPlacement.DEFAULT);
  }

  private static boolean isWithinAssetFolder(String url) {
    for (String segment : Uri.parse(url).getPathSegments()) {
      // The Java literal is the regex \\, which matches a single backslash.
      for (String part : segment.split("\\\\")) {
        if (part.equals("..")) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Stores the WebView's history so onCreate can restore it when no asset page is requested.
      webView.saveState(outState);
    }
  }

  /**
   * URL of the last non-blank page started; refresh and error retry reload it.
   */
  private String pageUrl;

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * True between onResume and onPause; showConnectionError shows dialogs only while it is true.
   */
  private boolean resumed;

  @Override
  public void onResume() {
    super.onResume();
    
    // Resumes the WebView and cookie syncing; onPause pauses both.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();

    resumed = true;
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it on webView. Lookup, access
   * and invocation failures are swallowed, and nothing happens when webView is null.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Class webViewClass = WebView.class;
        Method method = webViewClass.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException nsme) {
      } catch (IllegalAccessException iae) {
      } catch (InvocationTargetException ite) {
        // The method is optional; failures are ignored.
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

  }

  @Override
  public void onPause() {
    super.onPause();

    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();

    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Request code 1 matches both requestPermissions calls in the chrome client.
    if (requestCode == 1) {
      if (pendingGeoCallback != null && pendingGeoOrigin != null) {
        // An empty result array means the request was interrupted, so the page is denied.
        if (grantResults.length == 0) {
          pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
          pendingGeoCallback = null;
          pendingGeoOrigin = null;
          return;
        }
        // Any denied permission denies the page; only when all are granted is it allowed. Every
        // path clears the pending pair.
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
          }
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
        return;
      }
    }

    // Other request codes, or a result with no pending prompt, go to the superclass.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      // Back steps through WebView history first and leaves the activity only when there is none.
      if (webView != null && webView.canGoBack()) {
        webView.goBack();
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}

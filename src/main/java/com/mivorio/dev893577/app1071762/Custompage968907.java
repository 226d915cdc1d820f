/*
 * Shows one web page in a WebView inside a toolbar activity, with an ad area below it. onCreate
 * configures the WebView, attaches PageWebViewClient and PageChromeClient, and picks the first
 * page: an asset path from the intent extra, then saved WebView state, then a URL from a string
 * resource. PageWebViewClient keeps lastUrl for refresh and retry, drives the refresh item's
 * action view through the loading flag, and routes links, sending special schemes to other apps
 * through intents. PageChromeClient and onRequestPermissionsResult share geolocationCallback and
 * geolocationOrigin: a pending location prompt is stored there and answered when the permission
 * result for request code 1 arrives. The lifecycle methods forward pause and resume to the WebView
 * and stop or start cookie syncing.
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Custompage968907 extends MivorioActivity {
   /**
    * Both permissions are requested together, and onRequestPermissionsResult allows location only
    * when every returned entry is granted.
    */
   private static String[] LOCATION_PERMISSIONS = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
   };
   /**
    * Static, so one helper serves every instance of this activity; here it only answers the
    * parent-reachability check.
    */
   private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
   /**
    * onRenderProcessGone destroys the view and sets this to null, which is why most later uses
    * check for null first.
    */
   WebView webView;
   /**
    * Stays null until onCreateOptionsMenu runs, so every use checks it before expanding or
    * collapsing the action view.
    */
   MenuItem refreshItem;
   /**
    * URL of the last page that started loading, excluding about:blank; refresh reloads it and
    * handleLoadError compares failures against it.
    */
   private String lastUrl;
   /**
    * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
    */
   private boolean resumed;
   /**
    * -1 means not yet resolved; onCreate fills it from ThemeResolver only in that case.
    */
   int themeStyle = -1;
   private int contentMode = -1;
   /**
    * When true, handleUrl sends non-web links to a browser and no longer routes sms and smsto
    * links to the messaging app.
    */
   private boolean openExternalLinks = false;
   /**
    * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
    * still start the loading indicator.
    */
   private boolean loading = false;
   /**
    * Gates both the WebView geolocation setting in onCreate and the chrome client's prompt
    * handling; while false every prompt is denied.
    */
   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   /**
    * Holds a prompt's answer while a runtime permission request is pending;
    * onRequestPermissionsResult invokes it once and clears both fields.
    */
   private GeolocationPermissions.Callback geolocationCallback = null;
   private String geolocationOrigin = null;

   // Calls a no-argument WebView method by name, ignoring it when unavailable.
   private void invokeWebViewMethod(String methodName) {
      // Reflection means a missing method, an access failure, or an exception thrown inside the
      // called method are all swallowed, so the lifecycle call always continues.
      if(this.webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
         }
      }
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.webview_main);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Custompage968907_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Custom Page";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return activityHelper.isParentReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * The expanded action view acts as the loading indicator; onPageFinished collapses it again.
    * Before the menu exists this does nothing.
    */
   protected final void startRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      }

   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The theme index is resolved only once; a value already set on the field is kept.
      if(this.themeStyle == -1) {
         this.themeStyle = ThemeResolver.getThemeIndex(this);
      }

      this.setToolbarTitle(R.string.Custompage968907_activity_title);
      // CookieSyncManager.getInstance throws unless createInstance has run, and onResume, onPause
      // and onPageFinished all call getInstance, so this must come first.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new Custompage968907.PageChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Custompage968907.PageWebViewClient());
      // JavaScript, DOM storage and WebSQL database storage are enabled, with the database files
      // kept under the app's own data directory.
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // Third-party cookies are enabled for this view only.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // Compatibility mode lets HTTPS pages load some HTTP subresources instead of blocking all
         // mixed content.
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         // Runs on API 8 and above, the only versions this check admits.
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // zoomEnabled drives built-in zoom, overview mode and the wide viewport together; on-screen
      // zoom buttons stay hidden either way, so zooming is by pinch only.
      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // A download is handed to any app that handles its URL and MIME type; if none exists, the
      // URL goes to FeatureFlags.openInBrowser instead.
      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);

            try {
               Custompage968907.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               FeatureFlags.openInBrowser(Custompage968907.this.webView.getContext(), url);
            }

         }
      });
      // getStringExtra returns null when the extra is absent, so the check below covers both null
      // and the empty default.
      String navigationPage = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         navigationPage = intent.getStringExtra("com.mivorio.dev893577.app1071762.NAVIGATION_PAGE");
      }

      if(navigationPage != null && !navigationPage.equals("") && isWithinPageFolder("file:///android_asset/Custompage968907" + navigationPage)) {
         String pageUrl = "file:///android_asset/Custompage968907" + navigationPage;
         this.webView.loadUrl(pageUrl);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Custompage968907_webview_content));
      }

      // onDelayedAdLoad repeats this same call into the same layout and placement.
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
   }

   // Returns whether the page URL has no parent-directory segments leaving the page's asset folder.
   private static boolean isWithinPageFolder(String pageUrl) {
      // Uses the URL's path only; a null path counts as outside the folder.
      String path = Uri.parse(pageUrl).getPath();
      if(path == null) {
         return false;
      }

      // Backslashes become slashes before splitting, so "a\..\b" is rejected like "a/../b". Only
      // an exact ".." segment is refused; "." or "..." pass.
      for(String segment : path.replace('\\', '/').split("/")) {
         if(segment.equals("..")) {
            return false;
         }
      }

      return true;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // If a load was already running when the menu appears, the indicator is started now so it
      // matches the page state.
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.loading) {
         this.startRefreshAnimation();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back steps through WebView history before leaving the activity.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Loading lastUrl rather than calling reload matters after an error: the view then shows
      // about:blank, but lastUrl still holds the failed page, so refresh returns to it.
      if(item.getItemId() == R.id.refresh) {
         if(this.webView != null) {
            if(this.lastUrl != null) {
               this.webView.loadUrl(this.lastUrl);
            } else {
               this.webView.reload();
            }
         }

         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // resumed becomes false here, so load errors arriving while paused show no dialog.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request code 1 is the one PageChromeClient uses; other codes, or a result with no pending
      // prompt, go to the superclass.
      if(requestCode == 1 && this.geolocationCallback != null && this.geolocationOrigin != null) {
         boolean retain = false;
         boolean allowed = false;
         // Location is allowed only when every entry is PERMISSION_GRANTED. An empty array,
         // which the platform sends when a request is interrupted, counts as denied. retain stays
         // false, so WebView does not remember the answer.
         if(grantResults.length > 0) {
            int count = grantResults.length;
            int index = 0;

            while(true) {
               if(index >= count) {
                  allowed = true;
                  break;
               }

               if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                  break;
               }

               ++index;
            }
         }

         // Clearing both fields after answering means a later result with code 1 but no new prompt
         // is passed to the superclass.
         this.geolocationCallback.invoke(this.geolocationOrigin, allowed, retain);
         this.geolocationCallback = null;
         this.geolocationOrigin = null;
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.webView != null) {
         // Saves the WebView history into the bundle that onCreate restores when no navigation
         // extra is present.
         this.webView.saveState(outState);
      }

   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   /**
    * lastHandledUrl starts empty and records the last link routed through handleUrl, which the
    * about:blank branch replays.
    */
   final class PageWebViewClient extends WebViewClient {
      String lastHandledUrl = "";

      @Override
      public final void onLoadResource(WebView view, String url) {}

      @Override
      public final void onPageFinished(WebView view, String url) {
         // Ends the load: clears the flag, collapses the indicator and flushes cookies to storage.
         Custompage968907.this.loading = false;
         if(Custompage968907.this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(Custompage968907.this.refreshItem);
         }

         CookieSyncManager.getInstance().sync();
         // about:blank is the placeholder handleLoadError loads; clearing history after it means
         // Back in onKeyDown leaves the activity instead of stepping into earlier pages.
         if(url.equals("about:blank")) {
            view.clearHistory();
         }

      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // Skipping about:blank keeps lastUrl on the failed page, which Retry and refresh both
         // need.
         if(!url.equals("about:blank")) {
            Custompage968907.this.lastUrl = url;
         }

         Custompage968907.this.loading = true;
         Custompage968907.this.startRefreshAnimation();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Both error callbacks end in handleLoadError, which acts only when the failing URL is
         // the current page.
         this.handleLoadError(view, failingUrl);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         this.handleLoadError(view, request.getUrl().toString());
      }

      @Override
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // The destroyed view is nulled so later null checks skip it; returning true reports the
         // crash as handled, so the system does not kill the app.
         if(Custompage968907.this.webView != null) {
            Custompage968907.this.webView.destroy();
            Custompage968907.this.webView = null;
         }

         return true;
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // Both overloads share handleUrl; true means the link was handled here and the WebView
         // loads nothing.
         return this.handleUrl(view, request.getUrl());
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is consumed by returning true, so the WebView loads nothing for it.
         if(url != null && !url.equals("")) {
            return this.handleUrl(view, Uri.parse(url));
         }
         this.lastHandledUrl = url;
         return true;
      }

      // When the current page fails to load, blanks the view and offers a retry.
      private void handleLoadError(final WebView view, final String failingUrl) {
         if(Custompage968907.this.lastUrl != null && Custompage968907.this.lastUrl.equals(failingUrl)) {
            view.loadUrl("about:blank");
            if(Custompage968907.this.resumed && !Custompage968907.this.isFinishing()) {
               AlertDialog.Builder builder = new AlertDialog.Builder(Custompage968907.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     // Reads lastUrl at click time; it still holds the failing URL because
                     // about:blank never replaces it.
                     if(Custompage968907.this.lastUrl != null) {
                        view.loadUrl(Custompage968907.this.lastUrl);
                     }

                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }

      }

      /**
       * Records the URI first, then starts the intent built by FeatureFlags.buildIntent; any
       * exception gives a toast and false, though handleUrl ignores the result.
       */
      private boolean openMessageApp(Uri uri, String scheme) {
         this.lastHandledUrl = uri.toString();

         try {
            Intent intent = FeatureFlags.buildIntent(uri, scheme);
            Custompage968907.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            Toast.makeText(Custompage968907.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Checks in a fixed order: app URLs, tel, sms and smsto, mailto, geo, market, vnd.youtube,
       * the openExternalLinks branch, the webkit asset folder, about:blank, then everything else.
       * Returning true keeps the WebView from loading; false lets it load.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String uriString = uri.toString();
         if(UrlUtils.isAppUrl(uri)) {
            // A launch failure shows a toast, but the result is still true, so the WebView never
            // loads an app URL itself.
            if(!FeatureFlags.tryLaunchUri(Custompage968907.this, uri)) {
               Toast.makeText(Custompage968907.this.getApplicationContext(), Custompage968907.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastHandledUrl = uri.toString();
            return true;
         } else if("tel".equals(scheme)) {
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            this.startExternalActivity(Intent.ACTION_DIAL, UriHelper.buildUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            return true;
         } else if(!Custompage968907.this.openExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.openMessageApp(UriHelper.buildUri(uri, 5432), scheme);
            return true;
         } else if("mailto".equals(scheme)) {
            this.startExternalActivity(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5418), R.string.no_email_clients_configured);
            return true;
         } else if("geo".equals(scheme)) {
            this.startExternalActivity(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         } else if("market".equals(scheme)) {
            this.startExternalActivity(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         } else if("vnd.youtube".equals(scheme)) {
            this.startExternalActivity(Intent.ACTION_VIEW, UriHelper.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         } else if(Custompage968907.this.openExternalLinks) {
            String externalUrl = null;
            Uri externalUri = null;

            // Any failure while converting or opening the link falls through to the error toast below.
            try {
               if(UrlUtils.isWebUrl(uri)) {
                  this.lastHandledUrl = uriString;
                  return false;
               }

               externalUri = UriHelper.normalize(uri);
               externalUrl = externalUri.toString();

               try {
                  FeatureFlags.openInBrowser(view.getContext(), externalUrl);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(Custompage968907.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }

               this.lastHandledUrl = externalUrl;
               return true;
            } catch (Exception e) {
            }

            // Reached only when isWebUrl, normalize, or openInBrowser threw something other than
            // ActivityNotFoundException; the toast names the normalized URI when one was built, or
            // else the original link.
            Object[] formatArgs;
            if(UrlUtils.isWebUrl(uri)) {
               formatArgs = new Object[]{UrlUtils.formatForDisplay(UrlUtils.toDisplayString(uri))};
            } else {
               if(externalUri != null) {
                  Toast.makeText(Custompage968907.this.getApplicationContext(), Custompage968907.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                  this.lastHandledUrl = externalUrl;
                  return true;
               }

               formatArgs = new Object[]{UrlUtils.toDisplayString(uri)};
            }

            Toast.makeText(Custompage968907.this.getApplicationContext(), Custompage968907.this.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
            this.lastHandledUrl = uriString;
            return true;
         } else if("file:///android_asset/webkit/".equals(uriString)) {
            return false;
         } else if("about:blank".equalsIgnoreCase(uriString)) {
            // Re-dispatches the last handled link when it needs an external app, otherwise reloads it.
            Uri previousUri = Uri.parse(this.lastHandledUrl);
            boolean external = false;
            if(previousUri != null) {
               String previousScheme = previousUri.getScheme();
               if("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                  external = true;
               }
            }

            if(external) {
               this.handleUrl(view, previousUri);
            } else {
               view.loadUrl(this.lastHandledUrl);
            }

            return true;
         } else {
            // Any other link is recorded and left for the WebView to load.
            this.lastHandledUrl = uriString;
            return false;
         }
      }

      /**
       * The URI is recorded before the attempt, so the about:blank branch can replay it even if
       * starting fails. An error id of 0 suppresses the toast; handleUrl returns true whatever
       * this returns.
       */
      private boolean startExternalActivity(String action, Uri uri, int errorMessageId) {
         Toast toast = null;
         boolean started = false;
         this.lastHandledUrl = uri.toString();

         try {
            Intent intent = new Intent(action, uri);
            Custompage968907.this.startActivity(intent);
            started = true;
         } catch (Exception e) {
            if(errorMessageId != 0) {
               toast = Toast.makeText(Custompage968907.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT);
               toast.show();
            }

            started = false;
         }

         return started;
      }
   }

   final class PageChromeClient extends WebChromeClient {
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Each time a database outgrows its quota, the new quota is twice the estimated size: an
         // estimate of 5 MB grants 10 MB.
         quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if(Custompage968907.this.geolocationEnabled) {
            // The prompt is answered at once only when both location
            // permissions are already held.
            if(ContextCompat.checkSelfPermission(Custompage968907.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage968907.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
               // retain is false, so WebView asks again on every new prompt and the permission
               // check is repeated.
               callback.invoke(origin, true, false);
            } else {
               // Stored before any request, because the answer arrives later in
               // onRequestPermissionsResult or in this dialog's listeners.
               Custompage968907.this.geolocationCallback = callback;
               Custompage968907.this.geolocationOrigin = origin;
               // With no rationale to show for either permission, the system request goes out
               // directly; otherwise an explanation dialog comes first.
               if(!ActivityCompat.shouldShowRequestPermissionRationale(Custompage968907.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage968907.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  ActivityCompat.requestPermissions(Custompage968907.this, Custompage968907.LOCATION_PERMISSIONS, 1);
               } else {
                  String message = Custompage968907.this.getString(R.string.location_permission_request);
                  // One listener serves both buttons; which tells them apart.
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // The negative button denies the origin. The positive button requests
                        // permission; its answer arrives in onRequestPermissionsResult.
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           Custompage968907.this.geolocationCallback.invoke(Custompage968907.this.geolocationOrigin, false, false);
                        default:
                           break;
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Custompage968907.this, Custompage968907.LOCATION_PERMISSIONS, 1);
                        }
                     }
                  };
                  // Dismissing the dialog with Back or a tap outside denies the origin, just as
                  // the negative button does.
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        Custompage968907.this.geolocationCallback.invoke(Custompage968907.this.geolocationOrigin, false, false);
                     }
                  };
                  (new AlertDialog.Builder(Custompage968907.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
               }
            }
         } else {
            callback.invoke(origin, false, false);
         }

      }
   }
}

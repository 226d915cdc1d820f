/*
 * Shows one WebView screen. Its first page comes from an asset path in the intent extra, from
 * saved state, or from a string resource. Link clicks are routed so that app-specific and non-web
 * schemes start other apps, and web links stay in the view unless openExternally is set.
 * ChromeClient answers database-quota and geolocation prompts, keeping a pending prompt in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers request code 1. PageClient
 * keeps currentUrl, lastUrl and loading up to date, which drive the refresh action view and the
 * blank-page retry dialog. The lifecycle methods pause and resume the WebView and cookie sync, and
 * resumed controls whether error dialogs may appear.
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

public class Custompage968906 extends MivorioActivity {

	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * grants location only if every returned result is granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * -1 means not yet resolved, so onCreate asks ThemeResolver only on the first pass.
	 */
	int colorTheme = -1;
	/**
	 * Static, so one helper is shared by every instance of this screen.
	 */
	private static ActivityHelper helper = new ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage968906_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int savedIndex = -1;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (colorTheme == -1) {
			colorTheme = ThemeResolver.getThemeIndex(this);
		}

		setToolbarTitle(R.string.Custompage968906_activity_title);

		// The CookieSyncManager instance is created here because onPause, onResume and
		// onPageFinished call getInstance and depend on it existing.
		android.webkit.CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// When this flag is false, ChromeClient also denies every geolocation prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so a package com.example gives
		// /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath("/data/data/"  + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		//Zoom controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app as ACTION_VIEW with the URL and MIME type. If no app
		// can take them, the URL goes to FeatureFlags.openInBrowser.
		webView.setDownloadListener(new DownloadListener(){

				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), mimetype);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ane) {
						FeatureFlags.openInBrowser(webView.getContext(), url);
					}
				}

			});

		String target = "";
		Intent intent = getIntent();
		if (intent != null) {
			target = intent.getStringExtra("com.mivorio.dev893577.app1071762.NAVIGATION_PAGE");
		}
		if (target != null && !target.equals("")) {
			webView.loadUrl("file:///android_asset/Custompage968906"  + target);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage968906_webview_content));
		}

		// onDelayedAdLoad repeats this same call into contentAdLayout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	WebView webView;
	MenuItem refreshItem;

	/**
	 * The refresh item's action view is expanded as a loading indicator, and onPageFinished
	 * collapses it again.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after a page has started loading, so the loading state is applied
		// again here.
		if (loading) {
			updateRefreshIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. Only when there is no history, or webView was
		// nulled after a renderer crash, does the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {// Handle item selection
		case R.id.refresh:
			// Loading currentUrl instead of calling reload matters after an error: the view then
			// shows about:blank, and reload would only reload that blank page.
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Calls WebView.onPause through reflection, and any lookup or invocation failure is
		// ignored.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Clearing resumed stops showConnectionError from opening a dialog while the screen is
		// paused.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request code 1 is consumed here only while a geolocation prompt is pending;
				// otherwise it goes to the superclass.
				if (geoCallback != null && geoOrigin != null) {
					boolean allGranted = true;
					// An empty grantResults array, such as from an interrupted request, counts as
					// a denial.
					if (grantResults.length > 0) {
						for (int granted : grantResults) {
							if (granted != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
						}
					} else {
						allGranted = false;
					}
					geoCallback.invoke(geoOrigin, allGranted, false);
					// The pending prompt is cleared so that a later result with code 1 cannot
					// answer it a second time.
					geoCallback = null;
					geoOrigin = null;
					return;
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// This saved state is read back in onCreate only when the intent carries no
			// NAVIGATION_PAGE extra.
			webView.saveState(outState);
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private boolean openExternally = false;
	private boolean loading = false;

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current view.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Holds the last non-blank URL that started loading. Refresh, the error check and Retry all
	 * read it.
	 */
	private String currentUrl;
	private boolean resumed;

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(
			String url,
			String databaseIdentifier,
			long currentQuota,
			long estimatedSize,
			long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				int permissionCheck = ContextCompat.checkSelfPermission(Custompage968906.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int permissionCheck2 = ContextCompat.checkSelfPermission(Custompage968906.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				// Both fine and coarse location must already be granted for the origin to be
				// allowed at once, and the grant is not retained.
				if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are stored so that the asynchronous permission
					// result or the dialog buttons can answer later.
					geoCallback = callback;
					geoOrigin = origin;
					// The rationale dialog appears only when the system asks for it for either
					// permission. OK requests the permissions, while Cancel or dismissing the
					// dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage968906.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage968906.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
						        public void onClick(DialogInterface dialog, int which) {
									 switch (which){
										 case DialogInterface.BUTTON_POSITIVE:
							                ActivityCompat.requestPermissions(Custompage968906.this, locationPermissions, 1);
							                break;
					
										 case DialogInterface.BUTTON_NEGATIVE:
											 geoCallback.invoke(geoOrigin, false, false);
							                break;
									 }
								}
							};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									geoCallback.invoke(geoOrigin, false, false);
								}
							};
						new AlertDialog.Builder(Custompage968906.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogClickListener)
								.setNegativeButton(android.R.string.cancel, dialogClickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Custompage968906.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation turned off, every origin is denied and nothing is remembered.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageClient extends WebViewClient {

		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// After the renderer dies, the WebView is destroyed and the field is set to null,
			// which the null checks in the back key, refresh, save and reflection paths depend on.
			// Returning true reports the crash as handled.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			// When the blank error page finishes loading, history is cleared, so the back key then
			// falls through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the failed page for Retry and
			// refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshIcon();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		private void showConnectionError(WebView view, String failingUrl) {
			// Only a failure of the page itself replaces the content. For example, a failing image
			// URL differs from currentUrl and is ignored.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is shown only while the activity is in front and not finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder ad = new AlertDialog.Builder(Custompage968906.this);
					ad.setTitle("No Internet connection");
					ad.setMessage("Please check your connection and try again.");
					ad.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								if (currentUrl != null) {
									view.loadUrl(currentUrl);
								}
							}

						});

					ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						});

					ad.create().show();
				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: returning true keeps the WebView from loading it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Holds the last URL handed to another app or let through. The about:blank branch of
		 * handleUrl replays it.
		 */
		private String lastUrl = "";

		/**
		 * handleUrl ignores the boolean this returns and reports the URL as handled either way.
		 */
		private boolean launchIntent(Uri url, String scheme) {
			lastUrl = url.toString();
			try {
				final Intent intent = FeatureFlags.buildIntent(url, scheme);
				startActivity(intent);
				return true;
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean launchAction(String action, Uri url, int failureMessageId) {
			lastUrl = url.toString();
			try {
				final Intent intent = new Intent(action, url);
				startActivity(intent);
				return true;
			} catch (final Exception e) {
				// A message id of 0 means the failure is silent.
				if (failureMessageId != 0) {
					Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Checks run in order: app URL, tel, sms only when openExternally is off, mailto, geo,
		 * market, vnd.youtube, external mode, the webkit asset page, about:blank, then everything
		 * else. A true result stops the WebView from loading the URL, while false lets it load.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String scheme = url.getScheme();
			String urlString = url.toString();

			if (UrlUtils.isAppUrl(url)) {
				if (!FeatureFlags.tryLaunchUri(Custompage968906.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				launchAction(Intent.ACTION_DIAL, UriHelper.buildUri(UrlUtils.getPhoneNumber(url), 5432), R.string.dialer_not_available);
				return true;
			} else if (openExternally == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(UriHelper.buildUri(url, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriHelper.buildUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriHelper.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriHelper.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriHelper.buildUri(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				Uri browserUrl = null;
				String urlStringToOpen = null;
				try {
					if (UrlUtils.isWebUrl(url)) {
						lastUrl = urlString;
						return false;
					}

					browserUrl = UriHelper.normalize(url);
					urlStringToOpen = browserUrl.toString();
					try {
						FeatureFlags.openInBrowser(view.getContext(), urlStringToOpen);
					} catch (ActivityNotFoundException ane) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlStringToOpen;
					return true;

				} catch (Exception ex) {
					// fall through and report the failure below
				}

				// Reached only when something in the try block threw. A non-null browserUrl means
				// normalize succeeded and a later step failed.
				if (UrlUtils.isWebUrl(url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
				} else {
					if (browserUrl != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(browserUrl)), Toast.LENGTH_SHORT).show();
						lastUrl = urlStringToOpen;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = urlString;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Navigating to about:blank replays lastUrl. If its scheme is one of the external
				// ones, handleUrl dispatches it again; otherwise the view loads it. For example, a
				// tel link seen last dials again.
				Uri restoreUri = Uri.parse(lastUrl);
				String restoreScheme = restoreUri != null ? restoreUri.getScheme() : null;
				boolean handled = "mivorio".equals(restoreScheme) || "tel".equals(restoreScheme) || "mailto".equals(restoreScheme) || "geo".equals(restoreScheme)
					|| "market".equals(restoreScheme) || "vnd.youtube".equals(restoreScheme) || "sms".equals(restoreScheme) || "smsto".equals(restoreScheme);
				if (handled) {
					handleUrl(view, restoreUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL is recorded and left for the WebView to load itself.
				lastUrl = urlString;
				return false;
			}
		}
	}
}

/*
 * Checks the three custom page screens under Robolectric. Each screen is started with an optional
 * navigation page extra. Tests then drive its WebView client, chrome client and download listener
 * directly, and read the loaded URL, the started activities, toasts and dialogs back from shadows.
 * start idles the main looper after setup, so work posted during creation has run before any
 * assertion. The tests cover asset loading, link routing to other apps, refresh progress, error
 * pages with a retry dialog, downloads, back-key history and geolocation prompts.
 */
package com.mivorio.dev893577.app1071762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CustompageTest {
    /**
     * Extra key the screens read to pick a page inside their asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev893577.app1071762.NAVIGATION_PAGE";
    private static final String ASSETS = "file:///android_asset/";

    /**
     * A null page starts the screen without the extra, so it loads its default content string.
     */
    private static ActivityController<? extends Activity> start(Class<? extends Activity> type, String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (page != null) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    /**
     * The last URL passed to loadUrl, as recorded by the shadow.
     */
    private static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void eachScreenLoadsItsFirstPageFromItsAssetFolder() {
        int[] content = {R.string.Custompage968905_webview_content, R.string.Custompage968906_webview_content,
                R.string.Custompage968907_webview_content};
        Class<?>[] screens = {Custompage968905.class, Custompage968906.class, Custompage968907.class};
        // For each screen, the content string must point inside the asset folder named after its
        // class, and it must be the first URL loaded.
        for (int i = 0; i < screens.length; i++) {
            Activity activity = start(screens[i].asSubclass(Activity.class), null).get();
            String url = activity.getString(content[i]);
            assertTrue(url, url.startsWith(ASSETS + screens[i].getSimpleName() + "/"));
            assertEquals(url, loaded(activity));
        }
    }

    @Test
    public void navigationPageLoadsFromTheFolderAndOnly968906TakesADotDotPath() {
        // A navigation page is appended to the screen's own asset folder.
        assertEquals(ASSETS + "Custompage968906/page2.html", loaded(start(Custompage968906.class, "/page2.html").get()));
        // With this dot-dot path, 968905 falls back to its default page, 968907 does the same for
        // a backslash variant, and only 968906 loads the path appended as given.
        String escape = "/../Custompage968906/index.html";
        Activity a905 = start(Custompage968905.class, escape).get();
        assertEquals(a905.getString(R.string.Custompage968905_webview_content), loaded(a905));
        Activity a907 = start(Custompage968907.class, "/..\\Custompage968906/index.html").get();
        assertEquals(a907.getString(R.string.Custompage968907_webview_content), loaded(a907));
        assertEquals(ASSETS + "Custompage968906" + escape, loaded(start(Custompage968906.class, escape).get()));
    }

    /**
     * The expected data doubles as the failure message, so a broken row names its link.
     */
    private static void assertStarted(Activity activity, String action, String data) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(data, action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void linksOpenTheirAppsOrToastWhereNoneTakesThem() {
        Activity activity = start(Custompage968905.class, null).get();
        WebView web = webView(activity);
        WebViewClient client = client(activity);
        // Each row holds the link, the expected action, the expected data (null means the link
        // itself) and the name of the string shown when no app takes the link. A tel link's plus
        // sign arrives encoded as %2B.
        String[][] links = {
            {"tel:+15550100", Intent.ACTION_DIAL, "tel:%2B15550100", "dialer_not_available"},
            {"sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100", "no_app_found_to_open_url"},
            {"smsto:+15550100", Intent.ACTION_SENDTO, "smsto:+15550100", "no_app_found_to_open_url"},
            {"mailto:info@example.com", Intent.ACTION_VIEW, null, "no_email_clients_configured"},
            {"geo:51.5,-0.1", Intent.ACTION_VIEW, null, "no_app_found_to_open_map_location"},
            {"market://details?id=x", Intent.ACTION_VIEW, null, "no_app_found_to_open_market_link"},
            {"vnd.youtube:mivorio0001", Intent.ACTION_VIEW, null, "no_app_found_to_open_url"},
        };
        for (String[] link : links) {
            // True means the client handled the link, so the WebView does not load it.
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            assertStarted(activity, link[1], link[2] == null ? link[0] : link[2]);
        }
        // about:blank re-runs the last link: an intent again, or the last web page in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertStarted(activity, Intent.ACTION_VIEW, "vnd.youtube:mivorio0001");
        // False lets the WebView load the web page itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After a web page, about:blank loads that page in the WebView instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("https://www.example.com/", loaded(activity));

        // The app's own scheme names a screen: a known name starts that activity, and an unknown
        // one starts nothing and shows failed_to_open_url.
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Custompage968906"));
        Intent own = shadowOf(activity).getNextStartedActivity();
        assertEquals(Custompage968906.class.getName(), own.getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://NoSuchScreen"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"),
                ShadowToast.getTextOfLatestToast());

        // checkActivities(true) makes starting an unresolvable intent throw
        // ActivityNotFoundException, so each link now falls back to its toast.
        shadowOf((Application) activity.getApplicationContext()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            // The message is looked up by resource name from the table's fourth column.
            int message = activity.getResources().getIdentifier(link[3], "string", activity.getPackageName());
            assertEquals(link[0], activity.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshReloadsTheShownPageAndShowsProgressWhileItLoads() {
        Activity activity = start(Custompage968905.class, null).get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        String page = ASSETS + "Custompage968905/page2.html";
        // Starting a page expands the refresh item's action view as a progress sign, and finishing
        // collapses it.
        client(activity).onPageStarted(webView(activity), page, null);
        assertTrue(refresh.isActionViewExpanded());
        client(activity).onPageFinished(webView(activity), page);
        assertFalse(refresh.isActionViewExpanded());

        // About:blank is loaded and then reported as started, yet refresh still reloads the page
        // shown before it.
        webView(activity).loadUrl("about:blank");
        client(activity).onPageStarted(webView(activity), "about:blank", null);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(page, loaded(activity));
    }

    @Test
    public void errorOnTheLoadedPageBlanksItAndRetryLoadsItAgain() {
        Activity activity = start(Custompage968905.class, null).get();
        WebView web = webView(activity);
        String page = activity.getString(R.string.Custompage968905_webview_content);
        client(activity).onPageStarted(web, page, null);
        // An error for another URL than the page being loaded is ignored: nothing reloads and no
        // dialog shows.
        client(activity).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", ASSETS + "style.css");
        assertEquals(page, loaded(activity));
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the page itself blanks the WebView and shows a dialog; its positive button
        // loads the page again once the looper idles.
        client(activity).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", loaded(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, loaded(activity));
    }

    @Test
    public void errorWhilePausedBlanksThePageWithoutADialog() {
        ActivityController<? extends Activity> controller = start(Custompage968905.class, null);
        // The screen is paused before the error arrives.
        Activity activity = controller.pause().get();
        String page = activity.getString(R.string.Custompage968905_webview_content);
        client(activity).onPageStarted(webView(activity), page, null);
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_CONNECT, "offline", page);
        assertEquals("about:blank", loaded(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadGoesToAViewerOfItsTypeElseToTheBrowser() {
        Activity activity = start(Custompage968905.class, null).get();
        String url = "https://www.example.com/brochure.pdf";
        // Nothing is resolved here, so a viewer intent typed with the download's MIME type is
        // started.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(url, viewer.getDataString());

        // A fake browser is registered for https links, so only a browsable, untyped view of the
        // URL can resolve.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf((Application) activity.getApplicationContext()).checkActivities(true);
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Once the typed intent cannot resolve, the fallback carries no type and adds the
        // browsable category.
        assertNull(opened.getType());
        assertEquals(url, opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void backStepsThroughThePageHistoryBeforeLeaving() {
        Activity activity = start(Custompage968905.class, null).get();
        // While the WebView reports history, a back press goes back in the page and the activity
        // stays.
        shadowOf(webView(activity)).setCanGoBack(true);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(down);
        // Both key down and key up are sent; one full press gives one goBack.
        activity.dispatchKeyEvent(up);
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        // With no history, the count stays at 1 and the same press finishes the screen.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesEachScreen() {
        for (Class<? extends Activity> type : Arrays.asList(Custompage968905.class, Custompage968906.class, Custompage968907.class)) {
            Activity activity = start(type, null).get();
            // Returning true marks the renderer loss as handled; a back press afterwards still
            // finishes the screen.
            assertTrue(client(activity).onRenderProcessGone(webView(activity), null));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void locationRequestIsRefusedWhileGeolocationIsOff() {
        Activity activity = start(Custompage968905.class, null).get();
        // Holds the origin, allow flag and retain flag that the callback is invoked with.
        final Object[] answer = new Object[3];
        // The chrome client answers at once with no dialog: the origin is refused, and the refusal
        // is not kept.
        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        assertEquals("https://www.example.com", answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
    }
}

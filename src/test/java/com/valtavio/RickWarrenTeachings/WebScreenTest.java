/*
 * Builds the web screen before each test and drives its WebViewClient, its WebChromeClient and its
 * download listener directly, reading the results from the WebView shadow, the started intents,
 * toasts and dialogs. shouldOverrideUrlLoading sends non-web schemes to other apps and keeps
 * http(s) links in the WebView. It also remembers the last link, which about:blank replays. Page
 * errors, refresh, back, geolocation prompts and downloads are each followed through from the
 * callback to their visible effect. Some tests make startActivity fail when nothing resolves, to
 * reach the toast and fallback paths.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web screen: its page, its link routing, errors, refresh, geolocation and downloads. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * The asset page loaded when no page is asked for. An asked-for page is appended to this name
     * before ".html".
     */
    private static final String PAGE = "file:///android_asset/Facebook69509.html";
    private Facebook69509 screen;
    private WebView web;
    private WebViewClient client;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(Facebook69509.class).setup().get();
        web = screen.findViewById(R.id.webView1);
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Fails unless the client claims the URL, then returns the intent it started, or null if it
     * started none.
     */
    private Intent route(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(web, url));
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Installs a browser: an app that views http links of no given type. */
    private static void installBrowser() throws Exception {
        ComponentName browser = new ComponentName("some.browser", "some.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT is needed for the activity to match an implicit startActivity intent.
        // No data type is given, so only untyped http intents resolve to it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void loadsItsPageAnAskedForPageOrItsSavedState() {
        assertEquals(screen.getString(R.string.Facebook69509_activity_title), screen.getTitle().toString());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // "_2.html" is appended to the asset base name, giving Facebook69509_2.html.
        Intent asked = new Intent().putExtra("com.valtavio.RickWarrenTeachings.NAVIGATION_PAGE", "_2.html");
        Facebook69509 other = Robolectric.buildActivity(Facebook69509.class, asked).setup().get();
        assertEquals("file:///android_asset/Facebook69509_2.html",
                shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl());

        shadowOf(web).pushEntryToHistory("http://localhost:8765/");
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        // The restored screen shows the pushed history URL from the bundle rather than loading
        // PAGE.
        Facebook69509 restored = Robolectric.buildActivity(Facebook69509.class).setup(state).get();
        assertEquals("http://localhost:8765/", ((WebView) restored.findViewById(R.id.webView1)).getUrl());
    }

    @Test
    public void routesLinksByScheme() {
        Intent dial = route("tel:5551234");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertEquals(Intent.ACTION_SENDTO, route("sms:5551234").getAction());
        assertEquals(Intent.ACTION_SENDTO, route("smsto:5551234").getAction());
        for (String url : new String[] {"mailto:a@b.c", "geo:0,0?q=x", "market://details?id=x", "vnd.youtube:abc"}) {
            Intent view = route(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        Intent launched = route("intent://scan/#Intent;scheme=zxing;package=com.example;end");
        assertEquals("zxing://scan/", launched.getDataString());
        assertTrue(launched.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An https link returns false so the WebView loads it itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aboutBlankReplaysTheLastLink() {
        // The http link is not overridden but is remembered. about:blank then loads it again in
        // the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost:8765/a"));
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("http://localhost:8765/a", shadowOf(web).getLastLoadedUrl());
        route("mailto:a@b.c");
        // A routed link is remembered too, so about:blank now starts the mailto intent again
        // instead of loading a page.
        assertEquals("mailto:a@b.c", route("about:blank").getDataString());
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        // From here startActivity throws when no activity resolves, which sends each link down its
        // failure path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = {
                {"tel:1", screen.getString(R.string.dialer_not_available)},
                {"mailto:a@b.c", screen.getString(R.string.no_email_clients_configured)},
                {"geo:0,0", screen.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x", screen.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc", screen.getString(R.string.no_app_found_to_open_url)},
                {"sms:1", screen.getString(R.string.no_app_found_to_open_url)},
                {"intent:#Intent;action=x.Y;end", screen.getString(R.string.failed_to_open_url, "intent:#Intent;action=x.Y;end")},
                {"intent:%%bad", screen.getString(R.string.failed_to_open_url, "intent:%%bad")}};
        for (String[] c : cases) {
            // Each failing link is still claimed (true) and shows its own toast. sms and
            // vnd.youtube share the generic message, and unresolvable or malformed intent: URLs
            // show failed_to_open_url with the URL filled in.
            assertTrue(client.shouldOverrideUrlLoading(web, c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aFailedPageGivesWayToTheRetryDialog() {
        client.onPageStarted(web, PAGE, null);
        // An error for a URL other than the page that started is ignored, so a failed image does
        // not interrupt the page.
        client.onReceivedError(web, -2, "net::ERR", "http://other/resource.png");
        assertNull(ShadowDialog.getLatestDialog());
        // An error for the page itself blanks the WebView and shows the retry dialog, whose
        // positive button reloads PAGE.
        client.onReceivedError(web, -2, "net::ERR", PAGE);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsWithItsSpinnerAndBackWalksTheHistory() {
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The spinner is shown from page start until page finish.
        client.onPageStarted(web, "http://localhost:8765/b", null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(web, "http://localhost:8765/b");
        assertNull(refresh.getActionView());
        // Refresh reloads the last page that started, not whatever the WebView shows at that
        // moment, which here is about:blank.
        web.loadUrl("about:blank");
        screen.onOptionsItemSelected(refresh);
        assertEquals("http://localhost:8765/b", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).setCanGoBack(true);
        // Back is consumed and calls goBack only while the WebView can go back. Without history,
        // the count stays at 1.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // once the renderer is gone there is no history left to walk
        shadowOf(web).setCanGoBack(true);
        client.onRenderProcessGone(web, null);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void geolocationIsAnsweredInEveryCase() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://o", callback);
        // With the feature off, the prompt is answered false straight away.
        assertEquals(List.of(false), answers);

        // the remaining branches, with the feature switched on as a build could have it
        java.lang.reflect.Field enabled = Facebook69509.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(screen, true);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://o", callback);
        assertEquals("android.permission.ACCESS_FINE_LOCATION", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // One granted and one denied result still answers false, so every requested permission
        // must be granted.
        screen.onRequestPermissionsResult(1, new String[2], new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false, false), answers);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        // With both location permissions already held, the prompt is answered true with no
        // request. Each prompt adds exactly one answer.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://o", callback);
        assertEquals(List.of(false, false, true), answers);
    }

    @Test
    public void aDownloadLinkGoesToAnAppOrTheBrowser() throws Exception {
        // The download is first offered as a VIEW intent carrying the URL and its MIME type.
        shadowOf(web).getDownloadListener().onDownloadStart("http://localhost:8765/episode1.wav", "", "", "audio/wav", 8044);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("audio/wav", intent.getType());
        assertEquals("http://localhost:8765/episode1.wav", intent.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installBrowser();
        // With only an untyped http handler installed, the typed intent cannot resolve, so the
        // listener starts a fallback with no type and FLAG_ACTIVITY_NEW_TASK.
        shadowOf(web).getDownloadListener().onDownloadStart("http://localhost:8765/episode1.wav", "", "", "audio/wav", 8044);
        // Started intents are queued, so the loop drains the queue and keeps the last one, the
        // fallback, for the assertions below.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        assertNull(intent.getType());
        assertEquals("http://localhost:8765/episode1.wav", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

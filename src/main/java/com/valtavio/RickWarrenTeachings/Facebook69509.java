/*
 * Hosts one WebView that opens a bundled asset page, restores saved state, or loads a default
 * address from resources, and decides for each link whether the WebView loads it or an Intent
 * hands it to another app. UrlWebViewClient routes URLs by scheme, tracks loading state for the
 * refresh menu item, and shows a retry dialog when the current page fails. GeoChromeClient answers
 * page geolocation prompts; when Android permissions are missing it parks the callback and origin
 * in fields that onRequestPermissionsResult or a dialog button later answers. currentUrl,
 * pageLoading, refreshItem and resumed are shared between the clients, the menu code and the
 * lifecycle methods.
 */
package com.valtavio.RickWarrenTeachings;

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

/**
 * Activity built on AndromoActivity; most small overrides below only supply the analytics type and
 * title, layout, toolbar and parent-navigation answers that the base class asks for.
 */
public class Facebook69509 extends AndromoActivity
{
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only this code
     * and passes every other one to the superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST_ID = 1;

    /**
     * Static, so one instance serves every instance of the activity; it is used only by
     * isParentReachable.
     */
    private static MaterialChecker helper = new MaterialChecker();

    private int unusedId = -1;

    /**
     * Assigned in onCreate and set back to null after the render process dies, which is why every
     * later use checks it for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; updateRefreshItem and onPageFinished skip the spinner
     * work while it is null.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet loaded; onCreate fetches it from AppStrings only in that case.
     */
    int configId = -1;

    /**
     * While false, sms and smsto links go through their own branch and the generic
     * launch-in-another-app branch of handleUrlScheme is skipped.
     */
    private boolean externalAppsAllowed  = false;
    private boolean pageLoading          = false;
    /**
     * While false, GeoChromeClient denies every prompt at once and onCreate does not enable
     * geolocation in the WebView settings.
     */
    private boolean geolocationEnabled   = false;
    /**
     * Drives four WebView settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled          = true;
    /**
     * True between onResume and onPause; the connection-error dialog is shown only while it is
     * true.
     */
    private boolean resumed;

    /**
     * Both permissions are checked one by one but requested together, so a single grantResults
     * array answers for both.
     */
    private static String[] locationPermissions =
            {
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"
            };

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);

        return parentClasses;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown by the method is swallowed, so the call simply does
     * nothing. It also does nothing when the view is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            Class c_WebView = WebView.class;
            try {
                Method m_ = c_WebView.getMethod(name);
                m_.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Last URL whose load started, except about:blank; null until the first page starts. It
     * filters error callbacks, and it is what Retry and Refresh reload.
     */
    private String currentUrl = null;

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back walks the WebView's own history first; the superclass sees the key only when there
        // is no view or no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    final class GeoChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates and ignores the current and total quota; an
            // estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota( estimatedDatabaseSize * 2L );
        }

        @Override
        public void onGeolocationPermissionsShowPrompt( final String origin, final GeolocationPermissions.Callback callback) {

            // The third argument false means the answer is not retained, so the page prompts again
            // next time.
            if (!geolocationEnabled)
            {
                callback.invoke( origin, false, false );
                return;
            }

            // Both fine and coarse location must already be granted to allow the origin without
            // asking.
            if ((ContextCompat.checkSelfPermission(Facebook69509.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(Facebook69509.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) )
            {
                callback.invoke( origin, true, false );
                return;
            }

            // Kept in fields because the answer comes later, from onRequestPermissionsResult or a
            // dialog listener; only one prompt can be pending, and a new prompt overwrites the old
            // one.
            geoCallback = callback;
            geoOrigin   = origin;

            // If neither permission needs a rationale, the system request is shown directly;
            // otherwise an explanation dialog comes first and OK leads to the same request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale( Facebook69509.this, locationPermissions[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale( Facebook69509.this, locationPermissions[1]) )
                ActivityCompat.requestPermissions(Facebook69509.this, locationPermissions, LOCATION_PERMISSION_REQUEST_ID);
            else
            {
                // One listener serves both buttons and tells them apart by which; Cancel denies
                // the pending origin.
                DialogInterface.OnClickListener requestPermissionsListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Facebook69509.this, locationPermissions, LOCATION_PERMISSION_REQUEST_ID);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke( geoOrigin, false, false );
                                break;
                        }
                    }
                };

                // Dismissing the dialog with Back or a touch outside also denies, so the page is
                // not left waiting for an answer.
                DialogInterface.OnCancelListener requestPermissionsCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke( geoOrigin, false, false );
                    }
                };

                String rationale = getString(R.string.location_permission_request);

                AlertDialog.Builder builder = new AlertDialog.Builder( Facebook69509.this );
                builder.setMessage( rationale )
                        .setPositiveButton( android.R.string.ok, requestPermissionsListener)
                        .setNegativeButton( android.R.string.cancel, requestPermissionsListener)
                        .setOnCancelListener( requestPermissionsCancelListener )
                        .create().show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        // Handled here only for the location code while a prompt is pending; anything else goes to
        // the superclass unchanged.
        if ((requestCode != LOCATION_PERMISSION_REQUEST_ID) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        else
        {
            int grantCount = grantResults.length;
            // an empty result means the request was cancelled
            boolean permissionGranted = grantCount > 0;
            // Every entry must be granted: {GRANTED, DENIED} gives false, and an empty array stays
            // false because grantCount is 0.
            for ( int i = 0; i < grantCount; i++ ) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
            geoCallback.invoke( geoOrigin, permissionGranted, false );
            // Cleared after answering so each callback is invoked once, and a later result with no
            // pending prompt goes to the superclass.
            geoCallback = null;
            geoOrigin   = null;
        }
    }

    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Decides how each URL is loaded and shows the error dialog. lastUrl holds the last URL handed
     * off, blocked or let through, so an about:blank navigation can replay it.
     */
    final class UrlWebViewClient extends WebViewClient {

        String lastUrl = "";

        private void showConnectionErrorDialog(final WebView view, String url)
        {
            // Errors for any URL other than the page being loaded, such as an image or a script,
            // are ignored; only a failing main page blanks the view.
            if ((currentUrl == null) || !currentUrl.equals( url) )
                return;

            // Replaces the error page with a blank one. onPageStarted skips about:blank, so
            // currentUrl keeps the failed URL for Retry, and onPageFinished clears history so Back
            // cannot return to the blank page.
            view.loadUrl("about:blank");

            // The view is blanked even when the dialog is skipped because the activity is paused
            // or finishing.
            if (!resumed || isFinishing())
                return;

            AlertDialog.Builder popup = new AlertDialog.Builder(Facebook69509.this);
            popup.setTitle("No Internet connection");
            popup.setMessage("Please check your connection and try again.");
            popup.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    // Retry reloads the last real page, not the blank one now showing.
                    if (currentUrl != null)
                        view.loadUrl(currentUrl);
                }
            });
            popup.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = popup.create();
            dialog.show();
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
        	int errorCode = error.getErrorCode();
				// handle error display to user
        	String url = request.getUrl().toString();
            showConnectionErrorDialog(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            showConnectionErrorDialog(view, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is left out so Retry and Refresh keep pointing at the last real page.
            if (!url.equals("about:blank"))
                currentUrl = url;
            // Remembered so that onCreateOptionsMenu can show the spinner if the menu is built
            // after loading has already begun.
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies the WebView cannot be used again; nulling it makes Back,
            // Refresh, state saving and the reflective pause/resume calls skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Returning true tells the framework the loss was handled; false would end the app
            // process.
            return true;   // return 'true' to prevent crash
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Removing the action view brings back the plain refresh icon that updateRefreshItem
            // swapped for a progress layout.
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            // Flushes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads send the URI to handleUrlScheme, so scheme routing lives in one
            // place.
            Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is recorded and consumed, so the WebView does not try to load
            // it.
            if ((url == null) || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlScheme( view, uri );
        }

        /**
         * Records the URL before trying, starts the Intent built by IntentUtils for the scheme,
         * and on any exception shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme)
        {
            String urlString = uri.toString();
            lastUrl = urlString;
            try
            {
                Intent intent = IntentUtils.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Starts a plain Intent of the given action; a resource id of 0 means fail silently.
         * lastUrl is set even when the launch fails.
         */
        private boolean launchIntentWithToast( String action, Uri uri, int error_message_resource )
        {
            String urlString = uri.toString();
            lastUrl = urlString;
            try
            {
                Intent intent   = new Intent(action, uri);
                startActivity( intent );
                return true;
            }
            catch (Exception e) {
                if (error_message_resource != 0)
                    Toast.makeText(getApplicationContext(), error_message_resource, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the navigation is consumed (handed to another app or blocked) and
         * false when the WebView should load it. The checks run in order: intent URIs, fixed
         * schemes, the generic external-app branch, the asset base, then the about:blank replay.
         */
        private boolean handleUrlScheme( WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Intent URIs are always consumed; a failed launch shows a toast with the display form
            // of the URL.
            if (UriUtils.isIntentUri( uri))
            {
                boolean success = IntentUtils.tryLaunchUri(Facebook69509.this, uri);
                if (!success)
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl( uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // The number is pulled out of the link and rebuilt into a new URI; ACTION_DIAL
                // opens the dialer with it filled in rather than placing a call.
                Uri phoneUri   = IntentFactory.buildUri( UriUtils.getNumber( uri), 5432);

                launchIntentWithToast( Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available );
                return true;
            }

            // Only while external apps are off; when they are on, these schemes fall through to
            // the generic branch below.
            if ( !externalAppsAllowed && ("sms".equals(scheme) || "smsto".equals(scheme)) )
            {
                Uri smsUri = IntentFactory.buildUri( uri, 5432);

                launchUriIntent( smsUri, scheme );
                return true;
            }

            // The mailto, geo, market and vnd.youtube branches all open an ACTION_VIEW Intent with
            // their own failure toast and return true even if no app handled the link.
            if ("mailto".equals(scheme))
            {
                Uri mailtoUri  = IntentFactory.buildUri( uri, 5418);

                launchIntentWithToast( Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured );
                return true;
            }

            if ("geo".equals(scheme))
            {
                Uri geoUri   = IntentFactory.buildUri( uri, 5418);

                launchIntentWithToast( Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location );
                return true;
            }

            if ("market".equals(scheme))
            {
                Uri geoUri   = IntentFactory.buildUri( uri, 5432);

                launchIntentWithToast( Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_market_link );
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                Uri ytuUri   =  IntentFactory.buildUri( uri, 5383);

	            launchIntentWithToast( Intent.ACTION_VIEW, ytuUri, R.string.no_app_found_to_open_url );
	            return true;
            }

            // Web URIs still load in the WebView; any other URI is converted by IntentFactory and
            // launched, and each path ends by returning a value.
            if (externalAppsAllowed)
            {
                // Try to load an app to display it
                String appUrlString = null;
                Uri appUri = null;

                // leaving this block falls back to an error toast
                resolve:
                {
                    try
                    {
                        if (UriUtils.isWebUri(uri))
                        {
                            lastUrl = urlString;
                            return false;
                        }

                        // If this conversion throws, appUri stays null and the toasts after the
                        // block fall back to the original URI.
                        appUri = IntentFactory.buildUri(uri );

                        appUrlString = appUri.toString();
                    }
                    catch (Exception e) {
                        break resolve;
                    }

                    try
                    {
                        // A missing activity only shows a toast; the URL still counts as handled
                        // and true is returned. Any other exception leaves the block and reaches
                        // the toasts below.
                        try
                        {
                            IntentUtils.launchUrl( view.getContext(), appUrlString);
                        }
                        catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = appUrlString;
                        return true;
                    }
                    catch (Exception e) {
                    }
                }

                // Toast choice: a web URI shows its sanitized display form; a built appUri shows
                // that URI and returns early; otherwise the original URI is shown.
                if (UriUtils.isWebUri(uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toSafeText( UriUtils.getDisplayUrl( uri))), Toast.LENGTH_SHORT).show();
                else if (appUri != null)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl( appUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = appUrlString;
                    return true;
                }
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl( uri)), Toast.LENGTH_SHORT).show();

                lastUrl = urlString;
                return true;
            }

            // This exact asset base URL is always loaded by the WebView.
            if ("file:///android_asset/webkit/".equals( urlString))
                return false;

            // A navigation to about:blank replays lastUrl: for example, if lastUrl is a mailto
            // link it goes through the mailto branch again, and an ordinary page URL is loaded
            // into the view. The navigation itself is always consumed.
            if ("about:blank".equalsIgnoreCase(urlString))
            {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isSpecialCaseScheme = (lastUri != null) && (("andromo".equals(lastUri.getScheme())
                        || "tel".equals(lastUri.getScheme())
                        || "mailto".equals(lastUri.getScheme())
                        || "geo".equals(lastUri.getScheme())
                        || "market".equals(lastUri.getScheme())
                        || "vnd.youtube".equals(lastUri.getScheme())
                        || "sms".equals(lastUri.getScheme())
                        || "smsto".equals(lastUri.getScheme() )));
                if (isSpecialCaseScheme)
                    handleUrlScheme( view, lastUri );
                    else
                    view.loadUrl( lastUrl );
                return true;
            }

            // Default case: the URL is recorded and the WebView loads it.
            lastUrl = urlString;
            return false;
        }
    }

    /**
     * Fixed answers the base activity reads for analytics, toolbar, detail mode, layout and window
     * colour.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook69509_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is left to the shared MaterialChecker with the
        // "material" key.
        return helper.isParentReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		// Runs after the superclass's delayed ad step and puts a content ad into the same layout
		// that onCreate fills.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

   	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.webview_options_menu, menu );
        // Kept so page callbacks can change it later; if a page is already loading when the menu
        // is built, the spinner goes on at once.
        refreshItem = menu.findItem( R.id.refresh );

        if ( pageLoading )
            updateRefreshItem();

        return super.onCreateOptionsMenu( menu );
    }

    protected final void updateRefreshItem() {
        // Swaps the refresh icon for a progress layout; onPageFinished sets the action view back
        // to null.
        if ( refreshItem != null )
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        // default comes first but a switch picks its label by value, not by order, so refresh is
        // still matched.
        switch ( item.getItemId() ) {

            default:
                return super.onOptionsItemSelected( item );

            case R.id.refresh:
                if (webView != null)
                {
                    // currentUrl is preferred over reload() because after an error the view is
                    // showing about:blank, and reload would only reload the blank page.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        if (configId == -1)
            configId = AppStrings.getConfigId(this);

        setToolbarTitle(R.string.Facebook69509_activity_title);

        // The cookie sync instance must exist before the getInstance calls in onPageFinished,
        // onPause and onResume.
        CookieSyncManager.createInstance(this);
        webView = ( WebView ) findViewById( R.id.webView1 );

        // Both clients are attached before any loadUrl, so the first page already goes through
        // scheme routing and the prompt handling.
        webView.setWebChromeClient( new GeoChromeClient() );
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled( true);

        webView.setWebViewClient(new UrlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases are stored under the app's own data directory, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        //accept cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies are set only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(android.os.Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls( zoomEnabled);
        // On-screen zoom buttons stay hidden whatever zoomEnabled says; pinch zoom follows the
        // flag.
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setSupportZoom( zoomEnabled );
        webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
        webView.getSettings().setUseWideViewPort( zoomEnabled );

        // A download opens an ACTION_VIEW Intent with the URL and MIME type; if no activity
        // matches, the URL is passed to IntentUtils.launchUrl.
        webView.setDownloadListener( new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent );
                } catch (ActivityNotFoundException anfe) {
                    IntentUtils.launchUrl(webView.getContext(), url);
                }
            }
        });

        // if we were passed a param to identify which page to load, let's look for it here..

        String navigatePageIndex = "";

        Intent startingIntent = getIntent();
        if (startingIntent != null)
            navigatePageIndex = startingIntent.getStringExtra( "com.valtavio.RickWarrenTeachings.NAVIGATION_PAGE" );

        // The extra is appended to the asset prefix with no separator, so an extra of "/a.html"
        // gives the prefix followed by "/a.html". A non-empty extra wins over saved state, and
        // saved state wins over the default resource address.
        if ((navigatePageIndex != null) && !navigatePageIndex.equals(""))
        {
            String url = "file:///android_asset/Facebook69509" + navigatePageIndex;
            webView.loadUrl( url );
        }
        else if (savedInstanceState != null) {
            //restore the state of the webview from the savedInstanceState bundle
            webView.restoreState(savedInstanceState);
        }

        else {
            String defaultFile = getString( R.string.Facebook69509_webview_content);
            webView.loadUrl( defaultFile );
        }

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, so no error dialog opens
        // while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause in reverse: resume the view, restart cookie sync, then allow error
        // dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped once the view has been destroyed; the saved state is restored in onCreate only
        // when no navigation extra is given.
        if ( webView != null) {
            webView.saveState(outState);
        }
    }

}

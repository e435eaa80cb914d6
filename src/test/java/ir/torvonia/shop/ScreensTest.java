/*
 * Robolectric tests that drive MainActivity's WebView screens by calling its WebViewClient and
 * WebChromeClient callbacks directly and by pressing back through the activity's dispatcher.
 * Before each test a fresh activity is launched, and its WebView and that view's ShadowWebView are
 * cached. The shadow records the last loaded URL, the last evaluated script and its callback, and
 * reload and goBack counts, which the tests assert on. AppStart.idle runs posted work; calls add
 * up, as idle(700) followed by idle(100) reaches the 800 ms dialog.
 */
package ir.torvonia.shop;

import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static ir.torvonia.shop.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 5: launch, page finished, load error, back and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MainActivity activity;
    private WebView webView;
    /**
     * Shadow of webView; tests use it to reach the installed clients and the bridge, and to read
     * what the activity asked the WebView to do.
     */
    private ShadowWebView engine;

    @Before
    public void launch() {
        activity = AppStart.launch(AppStart.launcherIntent());
        webView = activity.getBridge().getWebView();
        engine = shadowOf(webView);
    }

    /**
     * Reads the visibility of the view's parent, not the view itself, because the overlays are
     * shown and hidden as whole containers.
     */
    private int visibility(int viewId) {
        return ((View) activity.findViewById(viewId).getParent()).getVisibility();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void launchLoadsTheShopWithTheLoadingOverlay() {
        assertEquals("https://storefront.example", engine.getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().contains("Chrome/124.0.0.0 Mobile"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(engine.getJavascriptInterface("TorvoniaShop") instanceof TorvoniaWebBridge);
        assertEquals(View.VISIBLE, visibility(R.id.loadingStatusText));
        assertEquals(activity.getString(R.string.loading_status), text(R.id.loadingStatusText));

        // Reporting 40 percent progress appends " 40%" to the loading text, so the overlay reads
        // the loading string plus " 40%".
        engine.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(activity.getString(R.string.loading_status) + " 40%", text(R.id.loadingStatusText));
    }

    @Test
    public void pageFinishedHidesOverlaysAndInjectsHelpers() {
        engine.getWebViewClient().onPageFinished(webView, "https://storefront.example/");
        // idle(0) runs work posted with no delay, which must happen before the overlays and the
        // injected script can be checked.
        idle(0);

        assertEquals(View.GONE, visibility(R.id.loadingStatusText));
        assertEquals(View.GONE, visibility(R.id.errorMessage));
        String js = engine.getLastEvaluatedJavascript();
        assertTrue(js.contains("window.print=function"));
        assertTrue(js.contains("torvonia-native-font-fix"));
        assertTrue(js.contains("input[type=color]"));
        assertTrue(js.contains("/enamad/go"));
    }

    /**
     * Builds a fake request in which only the URL and the main-frame flag vary, letting tests tell
     * a page failure from a sub-resource failure.
     */
    static WebResourceRequest mainFrameRequest(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /**
     * Sends the same lookup error twice. The sub-resource copy must leave the loading overlay up;
     * only the main-frame copy brings up the error overlay.
     */
    private void failMainFrame() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        engine.getWebViewClient().onReceivedError(webView, mainFrameRequest("https://storefront.example", false), error);
        idle(0);
        assertEquals("a sub-resource error shows nothing", View.VISIBLE, visibility(R.id.loadingStatusText));
        engine.getWebViewClient().onReceivedError(webView, mainFrameRequest("https://storefront.example", true), error);
        idle(0);
    }

    @Test
    public void loadErrorShowsTheErrorOverlayAndRetryReloads() {
        failMainFrame();
        assertEquals(View.VISIBLE, visibility(R.id.errorMessage));
        assertEquals(View.GONE, visibility(R.id.loadingStatusText));
        assertEquals(activity.getString(R.string.error_connection_message), text(R.id.errorMessage));

        // Retry with a network available reloads once and puts the loading overlay back in place
        // of the error overlay.
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(1, engine.getReloadInvocations());
        assertEquals(View.VISIBLE, visibility(R.id.loadingStatusText));
        assertEquals(View.GONE, visibility(R.id.errorMessage));

        failMainFrame();
        // While the error overlay is showing, back reloads instead of navigating, taking the
        // reload count from 1 to 2.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Back on the error overlay retries", 2, engine.getReloadInvocations());

        failMainFrame();
        // With no active default network, retry shows the connection message as a toast, keeps the
        // error overlay, and does not reload, so the count stays at 2.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setDefaultNetworkActive(false);
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(2, engine.getReloadInvocations());
        assertEquals(View.VISIBLE, visibility(R.id.errorMessage));
        assertEquals(activity.getString(R.string.error_connection_message), ShadowToast.getTextOfLatestToast());

        SslErrorHandler sslHandler = Shadow.newInstanceOf(SslErrorHandler.class);
        // A null SslError is passed; the handler must still be cancelled, so the page never
        // proceeds past the certificate failure.
        engine.getWebViewClient().onReceivedSslError(webView, sslHandler, null);
        assertTrue(shadowOf(sslHandler).wasCancelCalled());
    }

    /**
     * pageAnswer plays the page's reply to the last evaluated script; null leaves that callback
     * unanswered.
     */
    private void pressBack(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        if (pageAnswer != null) {
            engine.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        }
    }

    @Test
    public void backClosesOverlaysThenGoesBackThenAsksToExit() {
        TorvoniaWebBridge page = (TorvoniaWebBridge) engine.getJavascriptInterface("TorvoniaShop");
        // With the bridge's overlay flag set, back only runs the close-overlay script and clears
        // the flag.
        page.setOverlayOpen(true);
        pressBack(null);
        assertEquals("window.diaraTryCloseTopOverlay&&window.diaraTryCloseTopOverlay();", engine.getLastEvaluatedJavascript());
        assertFalse(page.isOverlayOpen());

        // The page answering "true" means it closed an overlay itself, so back stops there.
        pressBack("true");
        assertTrue(engine.getLastEvaluatedJavascript().contains("return !!(window.diaraTryCloseTopOverlay"));

        // History exists and the page has no overlay, so back first runs the back-loading script.
        // goBack waits until its callback answers, then for a delay: 0 calls at once, 1 after
        // idle(120).
        engine.setCanGoBack(true);
        pressBack("false");
        assertTrue(engine.getLastEvaluatedJavascript().contains("NavigationLoading.showForBack"));
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, engine.getGoBackInvocations());
        idle(120);
        assertEquals(1, engine.getGoBackInvocations());
        assertNull(activity.findViewById(R.id.exitConfirmCard));

        // With no history, back opens the exit card; a second back closes it once 400 ms have
        // passed, and the activity keeps running.
        engine.setCanGoBack(false);
        pressBack("false");
        assertNotNull(activity.findViewById(R.id.exitConfirmCard));
        pressBack(null);
        idle(400);
        assertNull(activity.findViewById(R.id.exitConfirmCard));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitDialogStaysOnStayAndScrimAndFinishesOnExit() {
        // The exit dialog is closed in turn by Stay, by tapping the scrim, and by Exit; only Exit
        // finishes the activity.
        pressBack("false");
        activity.findViewById(R.id.btnStayInApp).performClick();
        idle(400);
        assertNull(activity.findViewById(R.id.exitConfirmCard));

        pressBack("false");
        activity.findViewById(R.id.exitConfirmScrim).performClick();
        idle(400);
        assertNull(activity.findViewById(R.id.exitConfirmCard));

        pressBack("false");
        activity.findViewById(R.id.btnExitApp).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithShowExitSheetOpensTheDialogAfter800ms() {
        // Launching with show_exit_sheet opens the exit card after 800 ms: it is absent at 700 and
        // visible at 800, with the loading overlay hidden.
        activity = AppStart.launch(AppStart.launcherIntent().putExtra("show_exit_sheet", true));
        idle(700);
        assertNull(activity.findViewById(R.id.exitConfirmCard));
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exitConfirmCard).getVisibility());
        assertEquals(View.GONE, visibility(R.id.loadingStatusText));
    }
}

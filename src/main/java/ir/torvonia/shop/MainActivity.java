/*
 * Hosts the shop's web pages in the Capacitor bridge WebView and adds native behavior around them:
 * loading and retryable error overlays driven by page callbacks, a JavaScript interface and
 * injected scripts that send print, invoice saving, location and external links back to the
 * activity, file downloads, and a back chain that ends in an exit sheet. onCreate sets up the
 * splash, overlays, back handling and network watching, and each onResume reapplies WebView setup
 * while flags keep one-time attachments single. Permission flows park the pending web request in a
 * field until an ActivityResult launcher answers it, and results reach the page as evaluated
 * JavaScript.
 */
package ir.torvonia.shop;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends BridgeActivity so getBridge() supplies the WebView; the helpers null-check both the
 * bridge and its WebView instead of assuming they already exist when they run.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Both overlays are inflated once by attachLoadingOverlays and stay in the content root;
     * afterwards only their visibility changes.
     */
    private View loadingOverlay;
    private View errorOverlay;
    /**
     * Shows the percentage from onProgressChanged before the first load, and the offline message
     * when showLoadingState finds no network.
     */
    private TextView loadingStatusText;
    private TextView errorMessageView;
    private TextView errorDetailView;
    /**
     * overlaysAttached and webClientsAttached turn repeated onResume calls into no-ops once the
     * matching setup has succeeded.
     */
    private boolean overlaysAttached;
    private boolean webClientsAttached;
    /**
     * Set only when a page finishes with no error overlay showing; while it is true, onPageStarted
     * and onProgressChanged stop touching the loading overlay, so later in-app navigations show no
     * overlay. retryPageLoad resets it.
     */
    private boolean initialPageLoaded;
    /**
     * The WebView's pending chooser callback; every path answers it, with null on cancel or
     * failure, and then clears the field, and handleShowFileChooser answers a stale one with null
     * before replacing it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Chooser intent parked while storage permissions are requested; storagePermissionLauncher
     * consumes and clears it.
     */
    private Intent pendingFileChooserIntent;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Non-null while the exit sheet is attached; exitDialogVisible also keeps the loading overlay
     * hidden while the sheet is up.
     */
    private View exitConfirmOverlay;
    private boolean exitDialogVisible;
    /**
     * Created and registered under the name TorvoniaShop only once per activity; webBridgeAttached
     * stops a second addJavascriptInterface on later resumes.
     */
    private TorvoniaWebBridge webBridge;
    private boolean webBridgeAttached;

    /**
     * Runs the IME polls on the main thread; stopImeMonitor clears every pending message on it,
     * which ends the poll chain.
     */
    private final Handler imeHandler = new Handler(Looper.getMainLooper());
    private boolean imeMonitorRunning = false;
    /**
     * Last composing text seen, used to send the page an event only when the text changes.
     */
    private String lastImeComposingText = null;

    /**
     * One slot for a web permission request waiting on Android permissions; the launcher callback
     * answers whatever is stored and then clears it.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Callback and origin are saved together so the location launcher can answer the WebView's
     * geolocation prompt with the same origin it was asked about.
     */
    private GeolocationPermissions.Callback pendingGeolocationCallback;
    private String pendingGeolocationOrigin;
    /**
     * Request id from a page-initiated native location call waiting on permission; it selects the
     * native branch in locationPermissionLauncher.
     */
    private String pendingNativeLocationRequestId;
    /**
     * Holds the single 20-second timeout of the current native location fetch;
     * clearNativeLocationUpdates removes all of its messages.
     */
    private final Handler locationTimeoutHandler = new Handler(
            Looper.getMainLooper()
    );
    /**
     * Listener registered for both location providers during a fetch; null when no fetch is
     * running.
     */
    private android.location.LocationListener activeNativeLocationListener;

    /**
     * Grants the page every resource it asked for only when all requested Android permissions were
     * granted; any single denial denies the whole request and shows a toast.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // A result with nothing pending is ignored.
                        if (pendingPermissionRequest == null) return;
                        if (allGranted(result)) {
                            pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                        } else {
                            pendingPermissionRequest.deny();
                            Toast.makeText(this, "برای استفاده از این قابلیت، دسترسی لازم را فعال کنید.", Toast.LENGTH_LONG).show();
                        }
                        pendingPermissionRequest = null;
                    }
            );

    /**
     * On full grant the parked chooser intent is launched; otherwise the page's callback is
     * answered with null so its file input gets an empty result, and a toast explains why.
     */
    private final ActivityResultLauncher<String[]> storagePermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // If permissions are granted but no intent is parked, neither branch's
                        // launch runs and the callback stays as it is.
                        if (allGranted(result) && pendingFileChooserIntent != null) {
                            launchFileChooserIntent(pendingFileChooserIntent);
                        } else if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                            filePathCallback = null;
                            Toast.makeText(this, "برای انتخاب فایل، دسترسی حافظه را فعال کنید.", Toast.LENGTH_LONG).show();
                        }
                        // Cleared in every branch so a later result cannot relaunch an old intent.
                        pendingFileChooserIntent = null;
                    }
            );

    /**
     * Serves two callers: WebView geolocation prompts and native location requests from the page.
     * The prompt callback is answered first, then the native request if one is waiting.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        boolean granted = allGranted(result);
                        if (pendingGeolocationCallback != null) {
                            // The third argument, retain, is false, so the WebView does not
                            // remember the decision and prompts again on a later request.
                            pendingGeolocationCallback.invoke(pendingGeolocationOrigin, granted, false);
                            pendingGeolocationCallback = null;
                            pendingGeolocationOrigin = null;
                        }
                        if (pendingNativeLocationRequestId != null) {
                            // The id is copied and the field cleared before fetching, so another
                            // result cannot deliver to the same request twice; a denial is
                            // reported to the page as code 1, permission-denied.
                            String requestId = pendingNativeLocationRequestId;
                            pendingNativeLocationRequestId = null;
                            if (granted) {
                                fetchNativeLocation(requestId);
                            } else {
                                deliverNativeLocationError(requestId, 1, "permission-denied");
                                Toast.makeText(
                                        this,
                                        "برای دریافت موقعیت، دسترسی مکان را فعال کنید.",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                            // Returning here skips the generic denial toast below, so a denied
                            // native request shows exactly one toast.
                            return;
                        }
                        // Reached for the geolocation-prompt case, or when no caller is pending.
                        if (!granted) {
                            Toast.makeText(
                                    this,
                                    "برای دریافت موقعیت، دسترسی مکان را فعال کنید.",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
            );

    /**
     * parseResult turns the activity result into an array of content Uris, or null when the user
     * cancelled; either way the page's callback gets exactly one answer.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // No callback means the request was already answered elsewhere, so the
                        // result is dropped.
                        if (filePathCallback == null) return;
                        Uri[] results = WebChromeClient.FileChooserParams.parseResult(
                                result.getResultCode(),
                                result.getData()
                        );
                        filePathCallback.onReceiveValue(results);
                        filePathCallback = null;
                    }
            );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The AndroidX splash screen has to be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // After super.onCreate, the window background is replaced, overlays are attached, the back
        // callback is added and network status watching starts.
        clearSplashWindowBackground();
        attachLoadingOverlays();
        configureBackNavigation();
        registerNetworkCallback();

        // When the launching intent carries show_exit_sheet set to true, the exit sheet opens 800
        // ms later instead of immediately.
        if (getIntent() != null && getIntent().getBooleanExtra("show_exit_sheet", false)) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    this::showExitConfirmDialog,
                    800L
            );
        }
    }

    /**
     * Replaces the window background with solid white, so whatever background the window had from
     * the splash theme no longer shows behind the content; also called when the exit sheet opens.
     */
    private void clearSplashWindowBackground() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onDestroy() {
        // The network callback is unregistered before super so it cannot call into the WebView
        // during teardown.
        unregisterNetworkCallback();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs on every resume: overlay and chrome-client attachment are guarded by flags, but
        // configureWebView reapplies settings and installs a new WebViewClient each time, and IME
        // polling restarts.
        super.onResume();
        attachLoadingOverlays();
        configureWebView();
        attachWebClients();
        startImeMonitor();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the poll keeps JavaScript from being evaluated while the activity is paused.
        stopImeMonitor();
    }

    private void startImeMonitor() {
        // The flag check prevents two poll chains from running at once.
        if (imeMonitorRunning) return;
        imeMonitorRunning = true;
        scheduleImePoll();
    }

    private void stopImeMonitor() {
        imeMonitorRunning = false;
        imeHandler.removeCallbacksAndMessages(null);
        // Forgetting the last text means that after a resume the first non-empty composing text is
        // sent again even if it did not change.
        lastImeComposingText = null;
    }

    private void scheduleImePoll() {
        // 80 ms between polls, about twelve per second.
        imeHandler.postDelayed(this::pollImeComposing, 80L);
    }

    /**
     * Reads window.__torvonia_ime_composing from the page and forwards changes to the focused
     * search field as a custom event. evaluateJavascript returns the value JSON-encoded: a string
     * comes back quoted, anything else as null.
     */
    private void pollImeComposing() {
        if (!imeMonitorRunning) return;
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) {
            // No WebView yet: keep polling so forwarding starts once it appears.
            if (imeMonitorRunning) scheduleImePoll();
            return;
        }
        webView.evaluateJavascript(
                "(function(){var v=window.__torvonia_ime_composing;return typeof v==='string'?v:null;})()",
                value -> {
                    // Both a Java null and the literal text null mean nothing is composing; in
                    // that case nothing changes and only a reschedule happens.
                    if (value != null && !value.equals("null")) {
                        String text = value;
                        // Strips the JSON quotes: the 4-character result "ab" becomes ab through
                        // substring(1, 3).
                        if (text.length() >= 2 && text.startsWith("\"")) {
                            text = text.substring(1, text.length() - 1);
                        }
                        // An empty string still updates the last value but dispatches nothing, so
                        // clearing the field and then typing the same text again fires a new
                        // event.
                        if (!text.equals(lastImeComposingText)) {
                            lastImeComposingText = text;
                            if (!text.isEmpty()) {
                                // text is still JSON-escaped, which a JS string literal reads
                                // the same; only its single quotes need escaping.
                                String escaped = text.replace("'", "\\'");
                                // The event is dispatched only when the focused element has one of
                                // the three search input ids; other inputs get nothing. It is
                                // posted to the view's thread rather than evaluated inside this
                                // callback.
                                webView.post(() -> webView.evaluateJavascript(
                                        "(function(){"
                                                + "var el=document.activeElement;"
                                                + "if(el&&(el.id==='searchInputMobile'||el.id==='searchInput'||el.id==='searchInputHeaderMobile')){"
                                                + "var ev=new Event('torvonia-ime',{bubbles:true});"
                                                + "ev.imeData='" + escaped + "';"
                                                + "el.dispatchEvent(ev);"
                                                + "}"
                                                + "})()",
                                        null
                                ));
                            }
                        }
                    }
                    // Rescheduling from the result callback starts the next poll 80 ms after this
                    // one returns, so polls never overlap.
                    if (imeMonitorRunning) scheduleImePoll();
                }
        );
    }

    /**
     * Inflates both overlays without attaching them, then adds them at the end of the content root
     * so they draw above views added to it earlier.
     */
    private void attachLoadingOverlays() {
        if (overlaysAttached) return;

        ViewGroup root = findViewById(android.R.id.content);
        // No content root: the flag stays false so the next onResume tries again.
        if (root == null) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        loadingOverlay = inflater.inflate(R.layout.overlay_app_loading, root, false);
        errorOverlay = inflater.inflate(R.layout.overlay_load_error, root, false);

        loadingStatusText = loadingOverlay.findViewById(R.id.loadingStatusText);
        errorMessageView = errorOverlay.findViewById(R.id.errorMessage);
        errorDetailView = errorOverlay.findViewById(R.id.errorDetail);
        Button retryButton = errorOverlay.findViewById(R.id.btnRetry);
        retryButton.setOnClickListener(v -> retryPageLoad());

        root.addView(loadingOverlay);
        root.addView(errorOverlay);
        errorOverlay.setVisibility(View.GONE);
        // Overlays attached late, for example on a resume after the first page already loaded or
        // while the exit sheet is open, start with the loading overlay hidden.
        loadingOverlay.setVisibility(initialPageLoaded || exitDialogVisible ? View.GONE : View.VISIBLE);
        overlaysAttached = true;
    }

    /**
     * Reapplied on every resume. The first call also registers the JavaScript interface; every
     * call installs a new WebViewClient subclass.
     */
    private void configureWebView() {
        if (getBridge() == null || getBridge().getWebView() == null) return;

        WebView webView = getBridge().getWebView();
        WebSettings settings = webView.getSettings();

        // UA همراستا با Chrome
        String mobileUa = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";
        // A fixed mobile user-agent replaces the WebView default, so the server sees the same
        // string on every device.
        settings.setUserAgentString(mobileUa);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Lets media start playing without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setGeolocationEnabled(true);
        // Text zoom is pinned at 100 so the system font size setting does not rescale page text;
        // pinch and control zoom are also off.
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // Accepts first- and third-party cookies for this WebView; flush writes the cookie store
        // to persistent storage.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.flush();

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // The bridge is given five callbacks: one that asks the page to close its top overlay,
        // then native location, opening external links, printing and saving invoices.
        if (!webBridgeAttached) {
            webBridge = new TorvoniaWebBridge(
                    () -> {
                        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                        if (wv != null) {
                            wv.evaluateJavascript(
                                    "window.diaraTryCloseTopOverlay&&window.diaraTryCloseTopOverlay();",
                                    null
                            );
                        }
                    },
                    this::requestNativeLocationFromJs,
                    url -> runOnUiThread(() -> {
                        try {
                            // If the URL cannot be parsed, the bare /enamad/go path is used
                            // instead; buildEnamadGoUri then prefixes it with the site origin and
                            // no query.
                            openEnamadInExternalBrowser(Uri.parse(url));
                        } catch (Exception ignored) {
                            openEnamadInExternalBrowser(Uri.parse("/enamad/go"));
                        }
                    }),
                    this::triggerPrint,
                    this::saveInvoiceToDownloads);
            webView.addJavascriptInterface(
                    webBridge,
                    "TorvoniaShop"
            );
            webBridgeAttached = true;
        }

        // Subclassing BridgeWebViewClient and calling super keeps Capacitor's own page handling
        // while adding external links, downloads and overlay control.
        getBridge().setWebViewClient(new com.getcapacitor.BridgeWebViewClient(getBridge()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    Uri url = request.getUrl();
                    // Matching links open outside the WebView, and returning true stops the
                    // WebView from loading them itself.
                    if (shouldOpenEnamadExternally(url)) {
                        openEnamadInExternalBrowser(url);
                        return true;
                    }
                    // Matching is done on the lowercased full URL: .../report.XLSX matches, but
                    // .../report.xlsx?v=2 does not, because endsWith sees the query.
                    String u = url.toString().toLowerCase(Locale.ROOT);
                    if (u.endsWith(".pdf") || u.endsWith(".apk") || u.endsWith(".xlsx") || u.endsWith(".xls") || u.endsWith(".zip")
                            || u.contains("exportorderinvoiceexcel")) {
                        // No user agent, content disposition or MIME type is known here, so
                        // guessFileName works from the URL alone.
                        handleFileDownload(url.toString(), null, null, null);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Only the first load shows the loading overlay.
                if (!initialPageLoaded) {
                    showLoadingState(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Flushes cookies after every page so a session set on that page survives the
                // process being killed.
                CookieManager.getInstance().flush();

                // The WebView's internal error page must not mark the app as loaded or hide the
                // error overlay.
                if (url != null && url.startsWith("chrome-error://")) {
                    return;
                }
                // A failed load still finishes; leaving the error overlay up and initialPageLoaded
                // false lets retry show the loading state again.
                if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
                    return;
                }

                initialPageLoaded = true;
                hideOverlays();
                // Helpers are injected after every finished page because each new document starts
                // with fresh window state.
                injectNativeHelpers(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the error overlay; failed images or scripts are
                // ignored. A null error is reported as ERROR_UNKNOWN.
                if (request != null && request.isForMainFrame()) {
                    showErrorForCode(
                            error != null ? error.getErrorCode() : WebViewClient.ERROR_UNKNOWN,
                            request.getUrl()
                    );
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the request, so such a page never loads.
                handler.cancel();
            }
        });
    }

    /**
     * Sets the native-app flag, routes window.print to the bridge, adds a font style once by
     * element id, turns color inputs into 7-character text fields, rewrites seal images to the
     * local /enamad/logo route and seal links to /enamad/go with their query kept, for example
     * ?id=5 becoming /enamad/go?id=5. The capture-phase click handler is bound once per document
     * through a window flag and sends seal clicks, but not logo clicks, to
     * TorvoniaShop.openEnamad.
     */
    private void injectNativeHelpers(WebView view) {
        if (view == null) return;
        String js =
                "(function(){"
                        + "window.__TORVONIA_NATIVE_APP__=true;"
                        + "window.print=function(){try{if(window.TorvoniaShop&&window.TorvoniaShop.print){window.TorvoniaShop.print();}}catch(e){}};"
                        // فونت فارسی یکدست و تبدیل input[type=color] به فیلد متنی
                        + "try{var s=document.getElementById('torvonia-native-font-fix');"
                        + "if(!s){s=document.createElement('style');s.id='torvonia-native-font-fix';"
                        + "s.textContent='html,body,button,input,select,textarea,.font-sans{font-family:var(--default-font-family),Peyda,Vazirmatn,Shabnam,Tahoma,sans-serif!important;-webkit-font-smoothing:antialiased;text-rendering:optimizeLegibility;}';"
                        + "document.documentElement.appendChild(s);}"
                        + "document.querySelectorAll('input[type=color]').forEach(function(el){"
                        + "el.setAttribute('type','text');el.setAttribute('maxlength','7');el.setAttribute('dir','ltr');el.placeholder='#RRGGBB';el.style.minWidth='3rem';});"
                        + "document.addEventListener('focusin',function(e){var t=e.target;if(t&&t.tagName==='INPUT'&&(t.type||'').toLowerCase()==='color'){"
                        + "t.setAttribute('type','text');t.setAttribute('maxlength','7');t.setAttribute('dir','ltr');t.placeholder='#RRGGBB';}},true);"
                        + "document.querySelectorAll('img').forEach(function(img){"
                        + "var s=img.getAttribute('src')||'';"
                        + "if(/trustseal\\.enamad\\.ir\\/logo\\.aspx/i.test(s)){"
                        + "img.setAttribute('src', s.replace(/^(?:https?:)?\\/\\/trustseal\\.enamad\\.ir\\/logo\\.aspx/i, '/enamad/logo'));"
                        + "img.setAttribute('referrerpolicy','origin');}"
                        + "});"
                        + "document.querySelectorAll('a[href*=\"enamad.ir\"],a[href*=\"/enamad/go\"]').forEach(function(a){"
                        + "var h=a.getAttribute('href')||'';"
                        + "if(/trustseal\\.enamad\\.ir/i.test(h)&&!/logo\\.aspx/i.test(h)){"
                        + "try{var u=new URL(h,location.href);a.setAttribute('href','/enamad/go'+(u.search||''));}catch(e){}}"
                        + "a.setAttribute('target','_blank');a.setAttribute('rel','noopener');"
                        + "});"
                        + "if(!window.__torvoniaEnamadClickBound){"
                        + "window.__torvoniaEnamadClickBound=true;"
                        + "document.addEventListener('click',function(ev){"
                        + "var t=ev.target;if(!t||!t.closest)return;"
                        + "var a=t.closest('a[href*=\"enamad.ir\"],a[href*=\"/enamad/go\"],.diara-trust-badge a');"
                        + "if(!a)return;"
                        + "var href=a.href||a.getAttribute('href')||'';"
                        + "if(!/enamad\\.ir|\\/enamad\\/go/i.test(href))return;"
                        + "if(/logo\\.aspx|\\/enamad\\/logo/i.test(href))return;"
                        + "ev.preventDefault();ev.stopPropagation();"
                        + "try{if(window.TorvoniaShop&&TorvoniaShop.openEnamad){TorvoniaShop.openEnamad(href);return;}}catch(e){}"
                        + "},true);"
                        + "}"
                        + "}catch(e){}"
                        + "})();";
        view.evaluateJavascript(js, null);
    }

    /**
     * On the two listed hosts, every path except logo.aspx opens externally, so the seal image
     * still loads inside the WebView. On other hosts only paths containing /enamad/go match, for
     * example the site's own /enamad/go?id=5.
     */
    private boolean shouldOpenEnamadExternally(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost();
        String path = uri.getPath() != null ? uri.getPath().toLowerCase(Locale.US) : "";
        if (host != null) {
            host = host.toLowerCase(Locale.US);
            if (host.contains("enamad.ir") || host.contains("samandehi.ir")) {
                return !path.contains("logo.aspx");
            }
        }
        return path.contains("/enamad/go");
    }

    /**
     * The raw URL is never opened; buildEnamadGoUri turns it into the site's /enamad/go route with
     * the source query. Any failure, such as no app to handle the intent, shows a toast.
     */
    private void openEnamadInExternalBrowser(Uri uri) {
        try {
            Uri openUri = buildEnamadGoUri(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW, openUri);
            // NEW_TASK starts the browser as a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "امکان باز کردن اینماد نیست", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The encoded query is copied verbatim when present; a source ?id=5&Code=ab on the current
     * https site gives the site origin plus /enamad/go?id=5&Code=ab. The decoded query is the
     * fallback, and the id/Code branch reads Code in either letter case and always writes it as
     * Code.
     */
    private Uri buildEnamadGoUri(Uri sourceUri) {
        String siteOrigin = resolveSiteOrigin();
        String rawQuery = sourceUri != null ? sourceUri.getEncodedQuery() : null;
        if ((rawQuery == null || rawQuery.isEmpty()) && sourceUri != null) {
            rawQuery = sourceUri.getQuery();
        }
        Uri.Builder builder = Uri.parse(siteOrigin + "/enamad/go").buildUpon();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            builder.encodedQuery(rawQuery);
        } else if (sourceUri != null) {
            String id = sourceUri.getQueryParameter("id");
            String code = sourceUri.getQueryParameter("Code");
            if (code == null) {
                code = sourceUri.getQueryParameter("code");
            }
            if (id != null) {
                builder.appendQueryParameter("id", id);
            }
            if (code != null) {
                builder.appendQueryParameter("Code", code);
            }
        }
        return builder.build();
    }

    /**
     * Uses scheme and host of the current page when it is http or https and not a local host; the
     * port is dropped, so a page on port 8443 yields an origin without it. Anything else,
     * including exceptions, gives the fixed fallback origin.
     */
    private String resolveSiteOrigin() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            String currentUrl = webView != null ? webView.getUrl() : null;
            if (currentUrl != null
                    && (currentUrl.startsWith("http://") || currentUrl.startsWith("https://"))) {
                Uri current = Uri.parse(currentUrl);
                String host = current.getHost();
                if (host != null && !isLocalHost(host)) {
                    return current.getScheme() + "://" + host;
                }
            }
        } catch (Exception ignored) {
        }
        return "https://storefront.example";
    }

    /**
     * A null host counts as local. The matches are exact, apart from the .local suffix check.
     */
    private static boolean isLocalHost(String host) {
        if (host == null) return true;
        String h = host.toLowerCase(Locale.US);
        return h.equals("localhost")
                || h.equals("127.0.0.1")
                || h.equals("10.0.2.2")
                || h.endsWith(".local");
    }

    /**
     * Does nothing while the exit sheet is up. The status text becomes the offline message when
     * there is no network; otherwise a non-empty URL resets it to the plain loading text.
     */
    private void showLoadingState(String url) {
        runOnUiThread(() -> {
            if (exitDialogVisible) return;
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.VISIBLE);
            if (errorOverlay != null) errorOverlay.setVisibility(View.GONE);
            if (loadingStatusText != null) {
                if (!isNetworkAvailable()) {
                    loadingStatusText.setText(R.string.error_offline_message);
                } else if (url != null && !url.isEmpty()) {
                    loadingStatusText.setText(getString(R.string.loading_status));
                }
            }
        });
    }

    private void hideOverlays() {
        runOnUiThread(() -> {
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
            if (errorOverlay != null) errorOverlay.setVisibility(View.GONE);
        });
    }

    /**
     * Always shows the same generic connection message and hides the detail line, whatever the
     * error code is.
     */
    private void showErrorForCode(int errorCode, Uri url) {
        runOnUiThread(() -> {
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
            if (errorOverlay == null) return;

            if (errorMessageView != null) {
                errorMessageView.setText(R.string.error_connection_message);
            }
            if (errorDetailView != null) {
                errorDetailView.setVisibility(View.GONE);
            }
            errorOverlay.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Offline: only a toast, and the error overlay stays. Online: resetting initialPageLoaded lets
     * onPageStarted and onProgressChanged drive the loading overlay again during the reload.
     */
    private void retryPageLoad() {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.error_connection_message, Toast.LENGTH_LONG).show();
            return;
        }

        initialPageLoaded = false;
        if (loadingOverlay != null) loadingOverlay.setVisibility(View.VISIBLE);
        if (errorOverlay != null) errorOverlay.setVisibility(View.GONE);
        if (loadingStatusText != null) loadingStatusText.setText(R.string.loading_status);

        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().reload();
        }
    }

    /**
     * True only when an active network exists and advertises the INTERNET capability; reachability
     * of the site itself is not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void attachWebClients() {
        // The flag is set before the clients are installed, and the WebChromeClient set here
        // replaces whatever chrome client the WebView had.
        if (webClientsAttached || getBridge() == null || getBridge().getWebView() == null) return;

        WebView webView = getBridge().getWebView();
        webClientsAttached = true;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Permission handling is moved onto the UI thread before launching anything.
                runOnUiThread(() -> handlePermissionRequest(request));
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams
            ) {
                // Returning true tells the WebView that the callback will be answered later.
                return handleShowFileChooser(filePathCallback, fileChooserParams);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin,
                    GeolocationPermissions.Callback callback
            ) {
                runOnUiThread(() -> handleGeolocationPermissionRequest(origin, callback));
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress appears only before the first load and only between 1 and 99; at 45 the
                // text becomes the loading string followed by 45%.
                if (!initialPageLoaded && loadingStatusText != null) {
                    if (newProgress > 0 && newProgress < 100) {
                        loadingStatusText.setText(
                                getString(R.string.loading_status) + " " + newProgress + "%"
                        );
                    }
                }
            }
        });

        webView.setDownloadListener(createDownloadListener());
    }

    /**
     * When location permissions are already held, the prompt is allowed at once without being
     * remembered; otherwise the callback is parked and only the missing permissions are requested.
     */
    private void handleGeolocationPermissionRequest(
            String origin,
            GeolocationPermissions.Callback callback
    ) {
        List<String> missing = AppPermissionsHelper.getMissingPermissions(
                this,
                AppPermissionsHelper.getLocationPermissions()
        );

        if (missing.isEmpty()) {
            callback.invoke(origin, true, false);
            return;
        }

        pendingGeolocationCallback = callback;
        pendingGeolocationOrigin = origin;
        locationPermissionLauncher.launch(missing.toArray(new String[0]));
    }

    /**
     * Called with a page-supplied id; permission checks and launches run on the UI thread. Only
     * one id can wait for permission at a time.
     */
    private void requestNativeLocationFromJs(String requestId) {
        runOnUiThread(() -> {
            List<String> missing = AppPermissionsHelper.getMissingPermissions(
                    this,
                    AppPermissionsHelper.getLocationPermissions()
            );
            if (!missing.isEmpty()) {
                pendingNativeLocationRequestId = requestId;
                locationPermissionLauncher.launch(missing.toArray(new String[0]));
            } else {
                fetchNativeLocation(requestId);
            }
        });
    }

    /**
     * Cancels any earlier fetch, checks the providers, and immediately delivers a cached fix that
     * is at most two minutes old, but still registers for live updates. A live fix is delivered
     * only if nothing was delivered yet. After 20 s the timeout falls back to any last-known fix
     * regardless of age, or reports code 3. Codes: 1 permission, 2 unavailable or failed, 3
     * timeout.
     */
    private void fetchNativeLocation(String requestId) {
        clearNativeLocationUpdates();

        android.location.LocationManager manager =
                (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        if (manager == null) {
            deliverNativeLocationError(requestId, 2, "location-manager-unavailable");
            return;
        }

        // An exception from isProviderEnabled counts as the provider being off.
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            networkEnabled = manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!gpsEnabled && !networkEnabled) {
            deliverNativeLocationError(requestId, 2, "providers-disabled");
            return;
        }

        android.location.Location best = null;
        try {
            if (gpsEnabled) {
                best = manager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                // 120000 ms is two minutes, so a GPS fix three minutes old is dropped.
                if (!isFreshEnough(best, 120000L)) {
                    best = null;
                }
            }
            if (networkEnabled) {
                android.location.Location network =
                        manager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                // The newer fix wins: GPS from 100 s ago and network from 30 s ago gives the
                // network fix.
                if (isFreshEnough(network, 120000L)
                        && (best == null || network.getTime() > best.getTime())) {
                    best = network;
                }
            }
        } catch (SecurityException e) {
            deliverNativeLocationError(requestId, 1, "permission-denied");
            return;
        }

        if (best != null) {
            deliverNativeLocationSuccess(requestId, best);
        }

        // A one-element array gives the listener and the timeout lambda a shared, changeable flag,
        // since captured locals must be effectively final.
        final boolean[] delivered = new boolean[] {best != null};

        activeNativeLocationListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                // The first non-null fix is delivered only when nothing was sent yet; any fix then
                // unregisters the listener and cancels the timeout.
                if (location == null) return;
                if (!delivered[0]) {
                    delivered[0] = true;
                    deliverNativeLocationSuccess(requestId, location);
                }
                clearNativeLocationUpdates();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        try {
            // Updates arrive on the main looper, the same thread as the timeout handler, so the
            // delivered flag is only touched on one thread.
            Looper looper = Looper.getMainLooper();
            if (gpsEnabled) {
                // Zero minimum time and distance ask for every update the provider produces.
                manager.requestLocationUpdates(
                        android.location.LocationManager.GPS_PROVIDER,
                        0L,
                        0f,
                        activeNativeLocationListener,
                        looper
                );
            }
            if (networkEnabled) {
                manager.requestLocationUpdates(
                        android.location.LocationManager.NETWORK_PROVIDER,
                        0L,
                        0f,
                        activeNativeLocationListener,
                        looper
                );
            }
        } catch (SecurityException e) {
            // If a cached fix was already delivered, a failed registration stays silent toward the
            // page.
            if (!delivered[0]) {
                deliverNativeLocationError(requestId, 1, "permission-denied");
            }
            clearNativeLocationUpdates();
            return;
        } catch (Exception e) {
            if (!delivered[0]) {
                deliverNativeLocationError(requestId, 2, "request-failed");
            }
            clearNativeLocationUpdates();
            return;
        }

        // Copies into final locals so the timeout lambda can capture them.
        final boolean useGps = gpsEnabled;
        final boolean useNetwork = networkEnabled;
        // The 20000 ms timeout ignores the two-minute age limit and prefers GPS; exceptions while
        // reading the fallback leave it null and lead to a timeout error.
        locationTimeoutHandler.postDelayed(() -> {
            if (!delivered[0]) {
                delivered[0] = true;
                android.location.Location fallback = null;
                try {
                    if (useGps) {
                        fallback = manager.getLastKnownLocation(
                                android.location.LocationManager.GPS_PROVIDER
                        );
                    }
                    if (fallback == null && useNetwork) {
                        fallback = manager.getLastKnownLocation(
                                android.location.LocationManager.NETWORK_PROVIDER
                        );
                    }
                } catch (Exception ignored) {
                }
                if (fallback != null) {
                    deliverNativeLocationSuccess(requestId, fallback);
                } else {
                    deliverNativeLocationError(requestId, 3, "timeout");
                }
            }
            // Runs in both cases so the listener is removed even after a delivered fix.
            clearNativeLocationUpdates();
        }, 20000L);
    }

    /**
     * Age is the current time minus the fix time: a fix from 90000 ms ago passes the 120000 limit.
     * A fix stamped in the future has a negative age and also passes.
     */
    private boolean isFreshEnough(android.location.Location location, long maxAgeMs) {
        if (location == null) return false;
        return System.currentTimeMillis() - location.getTime() <= maxAgeMs;
    }

    private void clearNativeLocationUpdates() {
        // The timeout is removed before the null check, so it is cancelled even when no listener
        // is registered.
        locationTimeoutHandler.removeCallbacksAndMessages(null);
        if (activeNativeLocationListener == null) return;
        try {
            android.location.LocationManager manager =
                    (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(activeNativeLocationListener);
            }
        } catch (Exception ignored) {
        }
        activeNativeLocationListener = null;
    }

    /**
     * Sends ok true, lat, lng, accuracy in meters or JSON null when the fix has none, and source
     * native. A JSON failure becomes error code 2, encode-failed.
     */
    private void deliverNativeLocationSuccess(String requestId, android.location.Location location) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ok", true);
            payload.put("lat", location.getLatitude());
            payload.put("lng", location.getLongitude());
            payload.put(
                    "accuracy",
                    location.hasAccuracy() ? Float.valueOf(location.getAccuracy()) : JSONObject.NULL
            );
            payload.put("source", "native");
            deliverNativeLocationPayload(requestId, payload);
        } catch (Exception e) {
            deliverNativeLocationError(requestId, 2, "encode-failed");
        }
    }

    /**
     * A null message becomes error; if building the payload throws, nothing is sent.
     */
    private void deliverNativeLocationError(String requestId, int code, String message) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ok", false);
            payload.put("code", code);
            payload.put("message", message != null ? message : "error");
            deliverNativeLocationPayload(requestId, payload);
        } catch (Exception ignored) {
        }
    }

    /**
     * Calls window.__torvoniaOnNativeLocation(id, payload) when the page defines it. Backslashes
     * are escaped before quotes so the backslash added for a quote is not doubled: the id a'b
     * becomes 'a\'b'. A null id is sent as '0', and the payload goes in as a JSON object literal.
     */
    private void deliverNativeLocationPayload(String requestId, JSONObject payload) {
        runOnUiThread(() -> {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            String safeId = requestId != null ? requestId : "0";
            safeId = safeId.replace("\\", "\\\\").replace("'", "\\'");
            String script = String.format(
                    Locale.US,
                    "(function(){try{if(window.__torvoniaOnNativeLocation){window.__torvoniaOnNativeLocation('%s', %s);}}catch(e){}})();",
                    safeId,
                    payload.toString()
            );
            wv.evaluateJavascript(script, null);
        });
    }

    /**
     * The helper maps the web request to Android permissions; an empty list grants every requested
     * resource at once. Otherwise the request is parked and the launch is posted to run after the
     * current message instead of inside it.
     */
    private void handlePermissionRequest(PermissionRequest request) {
        if (request == null) return;

        List<String> androidPermissions = AppPermissionsHelper.getWebPermissionsForRequest(
                this,
                request
        );

        if (androidPermissions.isEmpty()) {
            request.grant(request.getResources());
            return;
        }

        pendingPermissionRequest = request;
        new Handler(Looper.getMainLooper()).post(
                () -> permissionLauncher.launch(androidPermissions.toArray(new String[0]))
        );
    }

    private List<String> getMissingStoragePermissions() {
        return AppPermissionsHelper.getMissingPermissions(
                this,
                AppPermissionsHelper.getStoragePermissions()
        );
    }

    private boolean allGranted(Map<String, Boolean> result) {
        return AppPermissionsHelper.allGranted(result);
    }

    /**
     * Answers a stale callback with null, then builds an openable-content intent from the page's
     * parameters. If that fails, the callback is answered with null and false is returned. With
     * storage permission missing, the intent is parked until the permission result arrives.
     */
    private boolean handleShowFileChooser(
            ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams fileChooserParams
    ) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;

        Intent intent;
        try {
            intent = fileChooserParams.createIntent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } catch (Exception e) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return false;
        }

        List<String> missing = getMissingStoragePermissions();
        if (missing.isEmpty()) {
            launchFileChooserIntent(intent);
            return true;
        }

        pendingFileChooserIntent = intent;
        storagePermissionLauncher.launch(missing.toArray(new String[0]));
        return true;
    }

    /**
     * Wraps the intent in a system chooser. When no activity can handle it, the callback gets null
     * and a toast is shown.
     */
    private void launchFileChooserIntent(Intent intent) {
        try {
            Intent chooser = Intent.createChooser(intent, "انتخاب فایل");
            fileChooserLauncher.launch(chooser);
        } catch (android.content.ActivityNotFoundException e) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            Toast.makeText(this, "برنامه‌ای برای انتخاب فایل یافت نشد.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the UI thread and prints the whole current WebView content with default attributes;
     * the job name is Invoice_ followed by the current epoch milliseconds.
     */
    private void triggerPrint() {
        runOnUiThread(() -> {
            try {
                android.print.PrintManager printManager =
                        (android.print.PrintManager) getSystemService(PRINT_SERVICE);
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;

                if (printManager != null && webView != null) {
                    String jobName = "Invoice_" + System.currentTimeMillis();
                    android.print.PrintDocumentAdapter adapter =
                            webView.createPrintDocumentAdapter(jobName);
                    android.print.PrintAttributes attributes =
                            new android.print.PrintAttributes.Builder().build();
                    printManager.print("فاکتور", adapter, attributes);
                } else {
                    Toast.makeText(this, "سرویس چاپ در دسترس نیست", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "خطا در چاپ فاکتور", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The name is built from the argument: null or blank gives Invoice_order.html, and " 1024 "
     * gives Invoice_1024.html. On API 29 and up the HTML is written as UTF-8 through MediaStore
     * Downloads. Only a null Uri or stream falls through to the direct file write; an exception
     * goes to the outer catch and shows the error toast without trying the file path.
     */
    private void saveInvoiceToDownloads(String fileName, String htmlContent) {
        runOnUiThread(() -> {
            try {
                String safeFileName = fileName;
                if (safeFileName == null || safeFileName.trim().isEmpty()) {
                    safeFileName = "Invoice_order.html";
                } else {
                    safeFileName = "Invoice_" + safeFileName.trim() + ".html";
                }

                boolean saved = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, safeFileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, "text/html");
                    values.put(
                            MediaStore.Downloads.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS
                    );

                    Uri uri = getContentResolver().insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            values
                    );
                    if (uri != null) {
                        try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
                            if (stream != null) {
                                stream.write(htmlContent.getBytes(StandardCharsets.UTF_8));
                                stream.flush();
                                saved = true;
                            }
                        }
                    }
                }

                if (!saved) {
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                    );
                    // The mkdirs result is ignored; if the folder still does not exist,
                    // FileOutputStream throws and the outer catch shows the error toast.
                    if (downloadsDir != null && !downloadsDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        downloadsDir.mkdirs();
                    }

                    File outputFile = new File(downloadsDir, safeFileName);
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        fos.write(htmlContent.getBytes(StandardCharsets.UTF_8));
                        fos.flush();
                        saved = true;
                    }
                }

                if (saved) {
                    Toast.makeText(
                            this,
                            "فاکتور در پوشه دانلودها ذخیره شد: " + safeFileName,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    Toast.makeText(this, "خطا در ذخیره فاکتور", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "خطا در ذخیره فاکتور", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private DownloadListener createDownloadListener() {
        // The content length is ignored; the other values go to handleFileDownload.
        return (url, userAgent, contentDisposition, mimeType, contentLength) -> {
            handleFileDownload(url, userAgent, contentDisposition, mimeType);
        };
    }

    /**
     * A null or blank URL returns without any message. The file name is guessed from URL,
     * disposition and MIME type, and the file goes to the public Downloads folder under that name
     * with a notification on completion.
     */
    private void handleFileDownload(
            String url,
            String userAgent,
            String contentDisposition,
            String mimeType
    ) {
        try {
            if (url == null || url.trim().isEmpty()) return;

            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (mimeType != null && !mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }

            if (userAgent != null && !userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent);
            }

            request.setTitle(fileName);
            request.setDescription("در حال دانلود");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // DownloadManager fetches the file outside the WebView, so the WebView's cookies for
            // this URL are copied into the request to keep the session.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // With no DownloadManager, nothing is queued and no toast is shown.
            if (dm != null) {
                dm.enqueue(request);
                Toast.makeText(this, "دانلود شروع شد: " + fileName, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطا در شروع دانلود", Toast.LENGTH_SHORT).show();
        }
    }

    private void configureBackNavigation() {
        // The callback is tied to this activity's lifecycle and sends every dispatched back press
        // to handleBackNavigation.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        });
    }

    /**
     * Back presses are handled in a fixed order: retry when the error overlay shows, move the task
     * to the background when there is no WebView, close the exit sheet, let the bridge consume it,
     * ask the page to close its top overlay, go back in history, and finally open the exit sheet.
     */
    private void handleBackNavigation() {
        if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
            retryPageLoad();
            return;
        }

        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) {
            // moveTaskToBack keeps the activity alive rather than finishing it.
            moveTaskToBack(true);
            return;
        }

        if (exitConfirmOverlay != null) {
            dismissExitConfirmOverlay();
            return;
        }

        if (webBridge != null && webBridge.consumeOverlayBack()) {
            return;
        }

        // The !! coercion makes the result the text true or false; a page without
        // diaraTryCloseTopOverlay returns false, so the press falls through to history.
        webView.evaluateJavascript(
                "(function(){return !!(window.diaraTryCloseTopOverlay&&window.diaraTryCloseTopOverlay());})();",
                result -> runOnUiThread(() -> {
                    if ("true".equals(result)) {
                        return;
                    }
                    if (webView.canGoBack()) {
                        // نمایش لودینگ از JS پیش از goBack
                        String showBackLoadingJs = "(function(){try{"
                                + "if(window.NavigationLoading&&window.NavigationLoading.showForBack){"
                                + "window.NavigationLoading.showForBack();"
                                + "}else if(window.NavigationLoading&&window.NavigationLoading.show){"
                                + "window.NavigationLoading.show();"
                                + "}else{var o=document.getElementById('page-navigation-loading');"
                                + "if(o){o.classList.add('is-active');o.setAttribute('aria-hidden','false');"
                                + "try{o.offsetWidth;}catch(e){}}"
                                + "try{sessionStorage.setItem('diaraNavBackLoading','1');}catch(e){}}"
                                + "}catch(e){}return true;})();";
                        // The page's loading indicator is shown first, and goBack runs 120 ms
                        // after that script returns; canGoBack is checked again because history
                        // can change during the delay.
                        webView.evaluateJavascript(showBackLoadingJs, ignored ->
                                webView.postDelayed(() -> {
                                    if (webView.canGoBack()) {
                                        webView.goBack();
                                    }
                                }, 120L)
                        );
                    } else {
                        showExitConfirmDialog();
                    }
                })
        );
    }

    /**
     * Ignored while a sheet is already showing. Without a content root the activity finishes
     * instead.
     */
    private void showExitConfirmDialog() {
        if (exitDialogVisible || exitConfirmOverlay != null) return;

        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) {
            finish();
            return;
        }

        // The flag is set before the overlays are hidden, so showLoadingState stays suppressed
        // while the sheet is up.
        exitDialogVisible = true;
        clearSplashWindowBackground();
        hideAppOverlays();

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_exit_confirm, root, false);
        exitConfirmOverlay = dialogView;
        root.addView(dialogView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Brought to the front and raised to elevation 200 so it draws above the loading and error
        // overlays and the WebView.
        dialogView.bringToFront();
        dialogView.setElevation(200f);
        dialogView.setTranslationZ(200f);

        View scrim = dialogView.findViewById(R.id.exitConfirmScrim);
        View card = dialogView.findViewById(R.id.exitConfirmCard);
        View btnExit = dialogView.findViewById(R.id.btnExitApp);
        View btnStay = dialogView.findViewById(R.id.btnStayInApp);

        View.OnClickListener dismiss = v -> dismissExitConfirmOverlay();
        if (scrim != null) scrim.setOnClickListener(dismiss);
        // Taps on the scrim or the area outside the card dismiss the sheet; the card's empty
        // listener consumes taps so they do not reach the dismissing root.
        dialogView.setOnClickListener(dismiss);
        if (card != null) card.setOnClickListener(v -> {
        });
        if (btnStay != null) btnStay.setOnClickListener(dismiss);
        if (btnExit != null) {
            btnExit.setOnClickListener(v -> {
                dismissExitConfirmOverlay();
                // finishAffinity closes this activity and the activities below it with the same
                // affinity.
                finishAffinity();
            });
        }

        // The scrim fades in over 180 ms, and the card fades in while scaling from 0.92 to 1 over
        // 220 ms.
        if (scrim != null) {
            scrim.setAlpha(0f);
            scrim.animate().alpha(1f).setDuration(180).start();
        }
        if (card != null) {
            card.setAlpha(0f);
            card.setScaleX(0.92f);
            card.setScaleY(0.92f);
            card.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(220)
                    .start();
        }
    }

    /**
     * Besides hiding both overlays, the loading logo's drawable and background are removed; the
     * overlays are never reinflated, so the loading overlay has no logo for the rest of the
     * activity's life.
     */
    private void hideAppOverlays() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
            View logo = loadingOverlay.findViewById(R.id.loadingLogo);
            if (logo != null) {
                logo.setVisibility(View.GONE);
                logo.setBackground(null);
                if (logo instanceof ImageView) {
                    ((ImageView) logo).setImageDrawable(null);
                }
            }
        }
        if (errorOverlay != null) {
            errorOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * State is cleared before the animation so back presses during the exit animation already see
     * no sheet; the view is removed when the card animation ends, or immediately when the layout
     * has no card.
     */
    private void dismissExitConfirmOverlay() {
        View overlay = exitConfirmOverlay;
        exitDialogVisible = false;
        exitConfirmOverlay = null;

        if (overlay == null) return;

        View card = overlay.findViewById(R.id.exitConfirmCard);
        View scrim = overlay.findViewById(R.id.exitConfirmScrim);

        Runnable removeOverlay = () -> {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) {
                parent.removeView(overlay);
            }
        };

        if (card == null) {
            removeOverlay.run();
            return;
        }

        if (scrim != null) {
            scrim.animate().alpha(0f).setDuration(160).start();
        }
        card.animate()
                .alpha(0f)
                .scaleX(0.92f)
                .scaleY(0.92f)
                .setDuration(180)
                .withEndAction(removeOverlay)
                .start();
    }

    /**
     * Watches the default network: onAvailable tells the page it is online and onLost that it is
     * offline. A failed registration leaves the field null so unregistering skips it; a non-null
     * field blocks a second registration.
     */
    private void registerNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null || networkCallback != null) return;

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyWebNetworkStatus(false);
            }

            @Override
            public void onLost(Network network) {
                notifyWebNetworkStatus(true);
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            networkCallback = null;
        }
    }

    /**
     * Unregister errors are ignored, and the field is cleared either way.
     */
    private void unregisterNetworkCallback() {
        if (networkCallback == null) return;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        networkCallback = null;
    }

    /**
     * ConnectivityManager invokes the callbacks off the main thread, so the script is posted to
     * the WebView's thread; the boolean is concatenated in as the literal true or false.
     */
    private void notifyWebNetworkStatus(boolean offline) {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;
        webView.post(() ->
                webView.evaluateJavascript(
                        "window.diaraSetNetworkStatus&&window.diaraSetNetworkStatus(" + offline + ");",
                        null
                )
        );
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Skips super, so a back press that reaches this method runs handleBackNavigation once
        // instead of also going through the dispatcher callback.
        handleBackNavigation();
    }
}

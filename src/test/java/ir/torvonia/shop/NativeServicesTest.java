/*
 * Drives the page's native services through MainActivity's bridge: the TorvoniaShop JavaScript
 * interface, the WebChromeClient and WebViewClient set on the WebView, its download listener and
 * the connectivity callbacks. Before each test a fresh activity is launched. Answers to the page
 * are read as the last script the shadow engine evaluated, and system permission dialogs are
 * answered by hand through answerPermissions. Three shadows add what Robolectric's WebView lacks:
 * a print adapter, parsing of file chooser results, and a print manager that records its jobs.
 * Location, downloads, content inserts, toasts and started intents are checked through
 * Robolectric's own shadows.
 */
package ir.torvonia.shop;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static ir.torvonia.shop.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 14 and 16: the page's native services, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeServicesTest.Engine.class, NativeServicesTest.EngineFileChooserParams.class,
        NativeServicesTest.PrintService.class})
public class NativeServicesTest {

    // Set anew before each test by launch; the three fields below all come from this activity's
    // bridge.
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView engine;
    // The object the bridge registered under the name TorvoniaShop; tests call its methods the way
    // the page's script would.
    private TorvoniaWebBridge page;

    @Before
    public void launch() {
        activity = AppStart.launch(AppStart.launcherIntent());
        webView = activity.getBridge().getWebView();
        engine = shadowOf(webView);
        page = (TorvoniaWebBridge) engine.getJavascriptInterface("TorvoniaShop");
        // MainActivity's first IME poll; it polls again only when the page answers it.
        idle(100);
    }

    /** The user's answer to the system's permission dialog. */
    private String[] answerPermissions(boolean grant) {
        // Idles first, so a permission request posted to the main looper has been made before it
        // is read.
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer, because the system dialog is answered
        // as a whole here.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A grant is also recorded on the application shadow, so any later permission check by
            // the code under test agrees with the result array.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Calls the activity's result handler directly with the request's own code, then idles so
        // any script or callback it posts has run.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
        // Returns the requested permissions so tests can check which ones were asked for and in
        // what order.
        return request.requestedPermissions;
    }

    // The script the bridge is expected to evaluate for a location answer. Because of the
    // existence check and the try/catch, a page without the handler ignores it.
    private static String locationAnswer(String id, String payload) {
        return "(function(){try{if(window.__torvoniaOnNativeLocation){window.__torvoniaOnNativeLocation('"
                + id + "', " + payload + ");}}catch(e){}})();";
    }

    // Turns the GPS and network providers on or off and returns the location shadow, so tests can
    // simulate fixes or set last known locations.
    private ShadowLocationManager device(boolean gps, boolean network) {
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        return locations;
    }

    // A fix at 35.7, 51.4 with 12 m accuracy, dated ageMillis in the past, so a test can make it
    // fresh or stale.
    private static Location fix(long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.7);
        location.setLongitude(51.4);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    @Test
    public void nativeLocationAsksPermissionThenAnswersWithTheFix() {
        ShadowLocationManager locations = device(true, false);
        // With GPS on and network off, fine then coarse location are expected in the request. The
        // fresh fix is expected to come back as JSON, with accuracy 12 written as an integer and
        // the source set to native.
        page.requestCurrentLocation("7");
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                answerPermissions(true));
        locations.simulateLocation(fix(0));
        idle(0);
        assertEquals(locationAnswer("7", "{\"ok\":true,\"lat\":35.7,\"lng\":51.4,\"accuracy\":12,\"source\":\"native\"}"),
                engine.getLastEvaluatedJavascript());
    }

    @Test
    public void nativeLocationErrors() {
        page.requestCurrentLocation("1");
        // On denial the page is expected to get code 1 with permission-denied, and a Persian toast
        // asks for location access.
        answerPermissions(false);
        assertEquals(locationAnswer("1", "{\"ok\":false,\"code\":1,\"message\":\"permission-denied\"}"),
                engine.getLastEvaluatedJavascript());
        assertEquals("برای دریافت موقعیت، دسترسی مکان را فعال کنید.", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With permissions held and both providers off, request 2 is expected to get code 2,
        // providers-disabled. The returned shadow is kept for the stale-fix case below.
        ShadowLocationManager locations = device(false, false);
        page.requestCurrentLocation("2");
        idle(0);
        assertEquals(locationAnswer("2", "{\"ok\":false,\"code\":2,\"message\":\"providers-disabled\"}"),
                engine.getLastEvaluatedJavascript());

        device(false, true);
        page.requestCurrentLocation("3");
        // With the network provider on but no fix, request 2 is still the last answer after 19 s.
        // At 20 s request 3 gets code 3, timeout, so the wait lasts 20 s.
        idle(19_000);
        assertEquals(locationAnswer("2", "{\"ok\":false,\"code\":2,\"message\":\"providers-disabled\"}"),
                engine.getLastEvaluatedJavascript());
        idle(1_000);
        assertEquals(locationAnswer("3", "{\"ok\":false,\"code\":3,\"message\":\"timeout\"}"),
                engine.getLastEvaluatedJavascript());

        // A last known network fix 600000 ms (ten minutes) old is expected to be request 4's
        // answer when the 20 s wait runs out, in place of the timeout error.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(600_000));
        page.requestCurrentLocation("4");
        idle(20_000);
        assertEquals("a stale fix is the answer at the timeout",
                locationAnswer("4", "{\"ok\":true,\"lat\":35.7,\"lng\":51.4,\"accuracy\":12,\"source\":\"native\"}"),
                engine.getLastEvaluatedJavascript());
    }

    @Test
    public void geolocationPromptIsAnsweredAfterAskingOrAtOnce() {
        List<String> answers = new ArrayList<>();
        // Records each answer as origin and allow, and ignores retain.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        engine.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://storefront.example", callback);
        // Without location permission the prompt waits for the dialog, so nothing is answered
        // until the denial answers false.
        idle(0);
        assertTrue(answers.isEmpty());
        answerPermissions(false);
        assertEquals(List.of("https://storefront.example false"), answers);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With both location permissions already granted, the prompt is expected to be answered
        // true at once, with no dialog.
        engine.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://storefront.example", callback);
        assertEquals("https://storefront.example true", answers.get(1));
    }

    /** The page's getUserMedia request, as the engine hands it on. */
    static class PageMediaRequest extends PermissionRequest {
        /**
         * The resources the page asked for, returned as given. The answer field records the last
         * grant or deny as text so the test can compare it.
         */
        final String[] resources;
        String answer = "none";

        PageMediaRequest(String... resources) {
            this.resources = resources;
        }

        /**
         * The origin is fixed to the storefront. These methods implement PermissionRequest's
         * abstract ones.
         */
        public Uri getOrigin() {
            return Uri.parse("https://storefront.example");
        }

        public String[] getResources() {
            return resources;
        }

        /**
         * Records the granted resources in array order, so the test can see exactly which were
         * passed to grant.
         */
        public void grant(String[] granted) {
            answer = "granted " + Arrays.toString(granted);
        }

        public void deny() {
            answer = "denied";
        }
    }

    @Test
    public void cameraAndMicrophoneRequestsAskForTheMissingPermissions() {
        PageMediaRequest request = new PageMediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        engine.getWebChromeClient().onPermissionRequest(request);
        // Video then audio map to CAMERA then RECORD_AUDIO, in that order. A denial denies the
        // whole request and shows a Persian toast.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, answerPermissions(false));
        assertEquals("denied", request.answer);
        assertEquals("برای استفاده از این قابلیت، دسترسی لازم را فعال کنید.", ShadowToast.getTextOfLatestToast());

        engine.getWebChromeClient().onPermissionRequest(request);
        // Once both are granted, the request is expected to be granted with all its resources,
        // kept in their original order.
        answerPermissions(true);
        assertEquals("granted [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + ", " + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]",
                request.answer);

        // Audio is now held, so a new audio-only request is expected to be granted at once,
        // without a dialog.
        PageMediaRequest again = new PageMediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        engine.getWebChromeClient().onPermissionRequest(again);
        assertEquals("granted [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", again.answer);
    }

    /** The page's file input, as the engine hands it on. */
    static class PageFileInput extends WebChromeClient.FileChooserParams {
        /**
         * Allows choosing several image files with no camera capture; createIntent gives a
         * GET_CONTENT intent for images.
         */
        public int getMode() {
            return MODE_OPEN_MULTIPLE;
        }

        public String[] getAcceptTypes() {
            return new String[] {"image/*"};
        }

        public boolean isCaptureEnabled() {
            return false;
        }

        public CharSequence getTitle() {
            return null;
        }

        public String getFilenameHint() {
            return null;
        }

        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    @Test
    public void fileUploadAsksStorageThenReturnsThePickedFiles() {
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        // onShowFileChooser is expected to return true to take over the chooser. After a storage
        // denial, the callback is answered once with null and a toast is shown.
        assertTrue(engine.getWebChromeClient().onShowFileChooser(webView, callback, new PageFileInput()));
        // The permissions asked for must be exactly the storage list for the current API level.
        assertEquals(AppPermissionsHelper.getStoragePermissions(), Arrays.asList(answerPermissions(false)));
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
        assertEquals("برای انتخاب فایل، دسترسی حافظه را فعال کنید.", ShadowToast.getTextOfLatestToast());

        engine.getWebChromeClient().onShowFileChooser(webView, callback, new PageFileInput());
        answerPermissions(true);
        // After a grant, a chooser intent is started for a result, wrapping a GET_CONTENT intent
        // marked openable.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri photo = Uri.parse("content://media/external/images/media/5");
        // The picked photo goes through EngineFileChooserParams.parseResult and reaches the
        // callback as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, picked.get(1));
    }

    /** The WebView engine's parts that Robolectric's WebView lacks: file chooser results, print adapter. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * One shared adapter whose methods do nothing, so PrintService can tell by identity that a
         * job came from the WebView.
         */
        static final PrintDocumentAdapter PRINT_ADAPTER = new PrintDocumentAdapter() {
            public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                                 LayoutResultCallback callback, Bundle extras) {
            }

            public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal signal,
                                WriteResultCallback callback) {
            }
        };

        /**
         * Each call returns the shared adapter, whatever document name is passed.
         */
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return PRINT_ADAPTER;
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class EngineFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK with data gives a single Uri from getData. Anything else gives null, which
            // stands for a cancelled pick.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** The device's print service. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static, so jobs recorded by earlier tests stay in the list until it is cleared.
         */
        static final List<String> JOBS = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Records the job name, adding a suffix when the adapter is the engine's, and returns
            // null because no print job object is made.
            JOBS.add(printJobName + (documentAdapter == Engine.PRINT_ADAPTER ? " from the WebView" : ""));
            return null;
        }
    }

    @Test
    public void printSendsTheWebViewToThePrintService() {
        PrintService.JOBS.clear();
        // The page's print is expected to send one job named فاکتور that uses the WebView's
        // adapter.
        page.print();
        idle(0);
        assertEquals(List.of("فاکتور from the WebView"), PrintService.JOBS);

        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.PRINT_SERVICE);
        // With the print service removed from the activity's base context, no further job is
        // recorded and a toast says the service is unavailable.
        page.print();
        idle(0);
        assertEquals(1, PrintService.JOBS.size());
        assertEquals("سرویس چاپ در دسترس نیست", ShadowToast.getTextOfLatestToast());
    }

    // Reads an inserted item back through the activity's content resolver and decodes it as UTF-8.
    private String readBack(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void saveInvoiceWritesTheHtmlToDownloads() throws Exception {
        // The order number is trimmed, so " 1024 " gives Invoice_1024.html, inserted into
        // MediaStore Downloads as text/html under the Downloads relative path.
        page.saveInvoice(" 1024 ", "<html>فاکتور ۱۰۲۴</html>");
        idle(0);
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("Invoice_1024.html", insert.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/html", insert.getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, insert.getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // The first insert's row is read back at ID 1, and its bytes must equal the HTML that was
        // passed in.
        assertEquals("<html>فاکتور ۱۰۲۴</html>", readBack(ContentUris.withAppendedId(insert.getUri(), 1)));
        assertEquals("فاکتور در پوشه دانلودها ذخیره شد: Invoice_1024.html", ShadowToast.getTextOfLatestToast());

        // A blank order number falls back to the word order, which gives Invoice_order.html.
        page.saveInvoice(" ", "<html></html>");
        idle(0);
        assertEquals("فاکتور در پوشه دانلودها ذخیره شد: Invoice_order.html", ShadowToast.getTextOfLatestToast());

        // On API 28 the invoice is expected to be written as a file in the public Downloads folder
        // rather than through MediaStore, so the insert count stays at two.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            page.saveInvoice("77", "<html>77</html>");
            idle(0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Invoice_77.html");
        assertEquals("<html>77</html>", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    // Returns the most recently enqueued request, or null when none has been enqueued.
    private DownloadManager.Request lastDownload() {
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        return downloads.getRequestCount() == 0 ? null : downloads.getRequest(downloads.getRequestCount() - 1);
    }

    // Returns the first value of the named header, or null when the request has no such header.
    private static String header(DownloadManager.Request request, String name) {
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            if (header.first.equals(name)) return header.second;
        }
        return null;
    }

    @Test
    public void downloadLinksAndWebViewDownloadsGoToTheDownloadManager() {
        // The site's cookie is expected to travel with the download as a Cookie header.
        CookieManager.getInstance().setCookie("https://storefront.example", "session=abc");
        // A main-frame link to a .pdf is taken over (the call returns true) and enqueued with the
        // file name as its title, a destination under Downloads and a toast.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(webView,
                ScreensTest.mainFrameRequest("https://storefront.example/files/catalog.pdf", true)));
        DownloadManager.Request link = lastDownload();
        assertEquals(Uri.parse("https://storefront.example/files/catalog.pdf"), shadowOf(link).getUri());
        assertEquals("catalog.pdf", shadowOf(link).getTitle());
        assertEquals("session=abc", header(link, "Cookie"));
        assertTrue(shadowOf(link).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/catalog.pdf"));
        assertEquals("دانلود شروع شد: catalog.pdf", ShadowToast.getTextOfLatestToast());

        // For a WebView download, the title is expected to come from the Content-Disposition
        // filename, and the MIME type and user agent are passed through as given.
        engine.getDownloadListener().onDownloadStart("https://storefront.example/api/report?id=5", "TestAgent/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 2048);
        DownloadManager.Request download = lastDownload();
        assertEquals("report.pdf", shadowOf(download).getTitle());
        assertEquals("application/pdf", shadowOf(download).getMimeType());
        assertEquals("TestAgent/1", header(download, "User-Agent"));
    }

    @Test
    public void downloadLinkRules() {
        // File extensions match regardless of case, as the .APK link shows, and the admin Excel
        // export path counts as a download even without an extension.
        for (String url : new String[] {"https://storefront.example/app/shop.APK", "https://storefront.example/a.xlsx",
                "https://storefront.example/a.xls", "https://storefront.example/a.zip",
                "https://storefront.example/Admin/ExportOrderInvoiceExcel?id=5"}) {
            assertTrue(url, engine.getWebViewClient().shouldOverrideUrlLoading(webView, ScreensTest.mainFrameRequest(url, true)));
            assertEquals(Uri.parse(url), shadowOf(lastDownload()).getUri());
        }
        // A path containing pdf without a .pdf extension is not taken over, and the count of 5
        // shows it enqueued nothing.
        assertFalse(engine.getWebViewClient().shouldOverrideUrlLoading(webView,
                ScreensTest.mainFrameRequest("https://storefront.example/pdf-guide", true)));
        assertEquals(5, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    // Returns the data of the next started activity only when it points at /enamad/go, after
    // checking that it is a VIEW intent with NEW_TASK set; otherwise returns null.
    private Uri openedInBrowser() {
        idle(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !intent.getDataString().contains("/enamad/go")) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent.getData();
    }

    private Uri openLink(String url) {
        // The link must be taken over by the client before the test looks at what was opened.
        assertTrue(url, engine.getWebViewClient().shouldOverrideUrlLoading(webView, ScreensTest.mainFrameRequest(url, true)));
        return openedInBrowser();
    }

    @Test
    public void enamadSealOpensTheSiteGoPageInTheBrowser() {
        // The seal link's id and Code are carried onto the site's /enamad/go page, and openEnamad
        // called from the page does the same.
        assertEquals(Uri.parse("https://storefront.example/enamad/go?id=123&Code=aB9"),
                openLink("https://trustseal.enamad.ir/?id=123&Code=aB9"));
        page.openEnamad("https://trustseal.enamad.ir/?id=5&Code=x");
        assertEquals(Uri.parse("https://storefront.example/enamad/go?id=5&Code=x"), openedInBrowser());
    }

    @Test
    public void enamadOriginAndQueryRules() {
        // Samandehi links and the site's own go page keep their query unchanged, including
        // percent-escapes, while an enamad link with no query opens the bare go page.
        assertEquals(Uri.parse("https://storefront.example/enamad/go?p=1"), openLink("https://logo.samandehi.ir/Verify.aspx?p=1"));
        assertEquals(Uri.parse("https://storefront.example/enamad/go?a=%D8%B3%20b"), openLink("https://storefront.example/enamad/go?a=%D8%B3%20b"));
        assertEquals(Uri.parse("https://storefront.example/enamad/go"), openLink("https://www.enamad.ir/"));
        // A link to the seal's logo image is taken over but opens nothing.
        openLink("https://trustseal.enamad.ir/logo.aspx?id=1");
        assertNull("the seal's image is no link", openedInBrowser());

        // The go page follows the host of the loaded page, here the m. subdomain, but a localhost
        // page falls back to the main storefront host.
        webView.loadUrl("https://m.storefront.example/cart");
        assertEquals(Uri.parse("https://m.storefront.example/enamad/go?id=1"), openLink("https://trustseal.enamad.ir/?id=1"));
        webView.loadUrl("http://localhost:8080/cart");
        assertEquals(Uri.parse("https://storefront.example/enamad/go?id=1"), openLink("https://trustseal.enamad.ir/?id=1"));
    }

    @Test
    public void networkChangesReachThePage() {
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        Network network = activity.getSystemService(ConnectivityManager.class).getActiveNetwork();
        // Calls every registered network callback. True is expected after onLost and false after
        // onAvailable, so the value passed to the page marks the network as lost.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(network);
        }
        idle(0);
        assertEquals("window.diaraSetNetworkStatus&&window.diaraSetNetworkStatus(true);", engine.getLastEvaluatedJavascript());
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        idle(0);
        assertEquals("window.diaraSetNetworkStatus&&window.diaraSetNetworkStatus(false);", engine.getLastEvaluatedJavascript());
    }

    @Test
    public void pageQueries() {
        // isNativeApp is expected to be true, and the overlay flag starts false and then follows
        // the last setOverlayOpen call.
        assertTrue(page.isNativeApp());
        assertFalse(page.isOverlayOpen());
        page.setOverlayOpen(true);
        assertTrue(page.isOverlayOpen());
        page.setOverlayOpen(false);
        assertFalse(page.isOverlayOpen());
    }
}

/*
 * Object whose @JavascriptInterface methods the page calls to reach native code. Location, print,
 * invoice saving and openEnamad are forwarded to callbacks given at construction; a null callback
 * skips the call, and null string arguments are replaced with defaults. It also holds an
 * overlay-open flag that the page sets and native back handling consumes through
 * consumeOverlayBack, which clears it and runs closeOverlayJs.
 */
package ir.torvonia.shop;

import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * پل WebView ↔ JavaScript.
 */
public class TorvoniaWebBridge {

    /**
     * Atomic because JavaScript interface calls arrive on a web view background thread, apart from
     * native callers.
     */
    private final AtomicBoolean overlayOpen = new AtomicBoolean(false);
    private final Runnable closeOverlayJs;
    private final LocationRequester locationRequester;
    private final EnamadOpener enamadOpener;
    private final PrintRequester printRequester;
    private final InvoiceSaver invoiceSaver;

    public interface PrintRequester {
        void print();
    }

    public interface InvoiceSaver {
        void saveInvoice(String fileName, String htmlContent);
    }

    public interface EnamadOpener {
        void openEnamad(String url);
    }

    public TorvoniaWebBridge(Runnable closeOverlayJs, LocationRequester locationRequester, EnamadOpener enamadOpener,
                              PrintRequester printRequester, InvoiceSaver invoiceSaver) {
        this.closeOverlayJs = closeOverlayJs;
        this.locationRequester = locationRequester;
        this.enamadOpener = enamadOpener;
        this.printRequester = printRequester;
        this.invoiceSaver = invoiceSaver;
    }

    /**
     * Returns false when no overlay is open, so the caller handles back itself. The flag is
     * cleared before the close script runs, so a second press before the page reports back returns
     * false.
     */
    public boolean consumeOverlayBack() {
        if (!overlayOpen.get()) {
            return false;
        }
        overlayOpen.set(false);
        if (closeOverlayJs != null) {
            closeOverlayJs.run();
        }
        return true;
    }

    public interface LocationRequester {
        void requestCurrentLocation(String callbackId);
    }

    @JavascriptInterface
    public void setOverlayOpen(boolean open) {
        overlayOpen.set(open);
    }

    @JavascriptInterface
    public boolean isOverlayOpen() {
        return overlayOpen.get();
    }

    @JavascriptInterface
    public boolean isNativeApp() {
        // Always true, so the page can tell it runs inside the app.
        return true;
    }

    @JavascriptInterface
    public void requestCurrentLocation(String callbackId) {
        if (locationRequester != null) {
            // A null id becomes "0".
            locationRequester.requestCurrentLocation(callbackId != null ? callbackId : "0");
        }
    }

    @JavascriptInterface
    public void print() {
        if (printRequester != null) {
            printRequester.print();
        }
    }

    @JavascriptInterface
    public void saveInvoice(String fileName, String htmlContent) {
        if (invoiceSaver != null) {
            // A missing name becomes "order" and missing content becomes an empty string.
            invoiceSaver.saveInvoice(fileName != null ? fileName : "order", htmlContent != null ? htmlContent : "");
        }
    }

    @JavascriptInterface
    public void openEnamad(String url) {
        if (enamadOpener != null) {
            enamadOpener.openEnamad(url != null ? url : "");
        }
    }
}

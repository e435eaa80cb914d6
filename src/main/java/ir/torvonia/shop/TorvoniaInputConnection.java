/*
 * Wraps the web view's IME connection and mirrors the current composing text into the page.
 * setComposingText delegates first, then pushes the text only when it differs from the last value
 * sent. commitText and finishComposingText reset that value and push an empty string before
 * delegating. Each push posts a script that stores the text in a window global and fires a
 * bubbling event on the focused element when its id is one of three search inputs.
 */
package ir.torvonia.shop;

import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebView;

/**
 * اتصال ورودی وب‌ویو که متن در حال ترکیب IME را برای فیلدهای جستجو به جاوااسکریپت منتقل می‌کند.
 */
public class TorvoniaInputConnection extends InputConnectionWrapper {

    private final WebView webView;
    /**
     * Last value pushed to the page, used to skip repeats; starting empty means an initial empty
     * composition sends nothing.
     */
    private String lastComposing = "";

    public TorvoniaInputConnection(InputConnection base, boolean fullEditor, WebView webView) {
        super(base, fullEditor);
        this.webView = webView;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        boolean result = super.setComposingText(text, newCursorPosition);
        String composing = text != null ? text.toString() : "";
        if (!composing.equals(lastComposing)) {
            lastComposing = composing;
            notifyJs(composing);
        }
        return result;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        lastComposing = "";
        notifyJs("");
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean finishComposingText() {
        lastComposing = "";
        notifyJs("");
        return super.finishComposingText();
    }

    private void notifyJs(String composing) {
        if (webView == null) {
            return;
        }
        // Backslashes are escaped before quotes so the added backslash is not doubled; a'b becomes
        // a\'b inside the single-quoted literals.
        String escaped = composing.replace("\\", "\\\\").replace("'", "\\'");
        // Posted so evaluateJavascript runs on the view's thread; the result is ignored.
        webView.post(() -> webView.evaluateJavascript(
                "(function(){"
                        + "window.__torvonia_ime_composing='" + escaped + "';"
                        + "var el=document.activeElement;"
                        + "if(el&&(el.id==='searchInputMobile'||el.id==='searchInput'||el.id==='searchInputHeaderMobile')){"
                        + "var ev=new Event('torvonia-ime',{bubbles:true});"
                        + "ev.imeData='" + escaped + "';"
                        + "el.dispatchEvent(ev);"
                        + "}"
                        + "})()",
                null));
    }
}

/*
 * WebView subclass whose only change is wrapping the IME input connection in
 * TorvoniaInputConnection, passing itself so composing text reaches the page. The constructors
 * pass straight through.
 */
package ir.torvonia.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * وب‌ویو با اتصال ورودی IME سفارشی.
 */
public class TorvoniaWebView extends WebView {

    public TorvoniaWebView(Context context) {
        super(context);
    }

    public TorvoniaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TorvoniaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection base = super.onCreateInputConnection(outAttrs);
        // With no connection from WebView, nothing is wrapped; otherwise the wrapper is built with
        // fullEditor true.
        if (base == null) {
            return null;
        }
        return new TorvoniaInputConnection(base, true, this);
    }
}

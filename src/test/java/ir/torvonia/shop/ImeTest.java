/*
 * Checks the IME relay. Composing text typed into the bridge's TorvoniaWebView is expected to
 * reach the page as a script that stores it in window.__torvonia_ime_composing and fires a
 * torvonia-ime event when one of three search inputs has focus. The EditableFocused shadow makes
 * the WebView hand out a real input connection, as if a page field held focus. Scripts are posted
 * to the main looper, so each step idles it before reading the last evaluated script. The last
 * test follows MainActivity polling that window variable while it is resumed, and the polling
 * stopping on pause.
 */
package ir.torvonia.shop;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static ir.torvonia.shop.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the IME relay of TorvoniaWebView and MainActivity's poll. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImeTest.EditableFocused.class)
public class ImeTest {

    /** The WebView engine with an editable field of the page in focus. */
    @Implements(WebView.class)
    public static class EditableFocused extends ShadowWebView {
        /**
         * Without this override, Robolectric's WebView would give no input connection, and
         * TorvoniaWebView would have nothing to wrap.
         */
        @Implementation
        protected InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // The true argument makes a full editor, so composing and commit calls have an
            // Editable to act on.
            return new BaseInputConnection(new View(RuntimeEnvironment.getApplication()), true);
        }
    }

    /**
     * Builds the script the relay is expected to evaluate. The escaped argument must already have
     * its quotes and backslashes escaped, because it is placed twice inside single-quoted
     * JavaScript literals.
     */
    private static String composingScript(String escaped) {
        return "(function(){window.__torvonia_ime_composing='" + escaped + "';var el=document.activeElement;"
                + "if(el&&(el.id==='searchInputMobile'||el.id==='searchInput'||el.id==='searchInputHeaderMobile')){"
                + "var ev=new Event('torvonia-ime',{bubbles:true});ev.imeData='" + escaped + "';el.dispatchEvent(ev);}})()";
    }

    @Test
    public void composingTextInTheBridgeWebViewReachesThePage() {
        WebView webView = AppStart.launch(AppStart.launcherIntent()).getBridge().getWebView();
        assertTrue(webView instanceof TorvoniaWebView);
        InputConnection input = webView.onCreateInputConnection(new EditorInfo());
        // The text mixes Persian with single quotes and a trailing backslash. In the expected form
        // each quote becomes a backslash-quote and the backslash is doubled, so the text cannot
        // end the JavaScript literal early.
        input.setComposingText("کیف 'چرم' \\", 1);
        idle(0);
        assertEquals(composingScript("کیف \\'چرم\\' \\\\"), shadowOf(webView).getLastEvaluatedJavascript());
        // Committing ends the composition, so the page is expected to get an empty composing text.
        input.commitText("کیف", 1);
        idle(0);
        assertEquals(composingScript(""), shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void inputConnectionRules() {
        WebView webView = AppStart.launch(AppStart.launcherIntent()).getBridge().getWebView();
        InputConnection input = webView.onCreateInputConnection(new EditorInfo());
        input.setComposingText("ab", 1);
        idle(0);
        // A marker script: if the repeated "ab" were relayed again, it would replace this marker
        // as the last evaluated script.
        webView.evaluateJavascript("page", null);
        input.setComposingText("ab", 1);
        idle(0);
        assertEquals("a repeat is sent once", "page", shadowOf(webView).getLastEvaluatedJavascript());
        // Finishing the composition is expected to send an empty text and forget the last value
        // sent, which is why "ab" counts as new afterwards.
        input.finishComposingText();
        idle(0);
        assertEquals(composingScript(""), shadowOf(webView).getLastEvaluatedJavascript());
        input.setComposingText("ab", 1);
        idle(0);
        assertEquals("after the end the same text is new", composingScript("ab"), shadowOf(webView).getLastEvaluatedJavascript());

        BaseInputConnection editor = new BaseInputConnection(new View(RuntimeEnvironment.getApplication()), true);
        // With a null WebView, the wrapper still passes the call on to the wrapped editor and
        // returns its result.
        assertTrue("no WebView, no script", new TorvoniaInputConnection(editor, true, null).setComposingText("x", 1));
        assertEquals("x", editor.getEditable().toString());
    }

    @Test
    public void activityPollsThePageWhileResumed() {
        AppStart.setUpDevice();
        // Built through the controller rather than launch, so the test can pause the activity
        // later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, AppStart.launcherIntent()).setup();
        WebView webView = controller.get().getBridge().getWebView();
        ShadowWebView engine = shadowOf(webView);
        // Within 80 ms of start, the activity is expected to have evaluated the poll script, whose
        // answer comes back through the saved callback.
        idle(80);
        String poll = "(function(){var v=window.__torvonia_ime_composing;return typeof v==='string'?v:null;})()";
        assertEquals(poll, engine.getLastEvaluatedJavascript());
        // evaluateJavascript hands back a JSON value, so the quoted "kt" is expected to be
        // unwrapped and relayed as ev.imeData='kt'.
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("\"kt\"");
        idle(0);
        assertTrue(engine.getLastEvaluatedJavascript().contains("ev.imeData='kt';"));
        idle(80);
        assertEquals(poll, engine.getLastEvaluatedJavascript());
        // Another poll comes after a further 80 ms, and the same answer produces no relay script
        // after it.
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("\"kt\"");
        idle(0);
        assertEquals("an unchanged text is not sent again", poll, engine.getLastEvaluatedJavascript());

        // After the pause, 400 ms pass and the marker is still the last script, so no poll ran
        // while paused.
        controller.pause();
        idle(0);
        webView.evaluateJavascript("paused", null);
        idle(400);
        assertEquals("paused", engine.getLastEvaluatedJavascript());
    }
}

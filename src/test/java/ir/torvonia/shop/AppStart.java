package ir.torvonia.shop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric is the host. Launches MainActivity from the launcher intent, as
 * Android does, and prints what the screen then shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The device's part: an installed WebView package and a connection to the internet. */
    static void setUpDevice() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Launches MainActivity as Android does, on a device with a WebView installed. */
    static MainActivity launch(Intent intent) {
        setUpDevice();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs what the main thread has due within the next millis. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void start() {
        MainActivity activity = launch(launcherIntent());
        WebView webView = activity.getBridge().getWebView();
        View loading = activity.findViewById(R.id.loadingStatusText);
        View error = activity.findViewById(R.id.errorMessage);
        if (loading != null && ((View) loading.getParent()).getVisibility() == View.VISIBLE) {
            System.out.println("Overlay: loading: " + ((TextView) loading).getText());
        } else if (error != null && ((View) error.getParent()).getVisibility() == View.VISIBLE) {
            System.out.println("Overlay: error: " + ((TextView) error).getText());
        } else {
            System.out.println("Overlay: none");
        }
        System.out.println("WebView: " + webView.getClass().getName());
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}

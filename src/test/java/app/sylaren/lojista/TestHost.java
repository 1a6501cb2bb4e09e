package app.sylaren.lojista;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Launches the app under Robolectric as Android does, and plays the WebView's page events. */
final class TestHost {
    private TestHost() {}

    /**
     * Capacitor passes onPageFinished on only at progress 100, which ShadowWebView leaves at 0:
     * with this shadow (@Config(shadows = ...)) a finished page reports 100.
     */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** Builds MainActivity from the manifest, with intent as the launch intent when not null. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // Stands for the device's WebView, whose version Capacitor's Bridge checks.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The page starts and finishes loading, as the WebView tells the Bridge's WebViewClient. */
    static void loadPage(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = activity.getBridge().getLocalUrl() + "/";
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }
}

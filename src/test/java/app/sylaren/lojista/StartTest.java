package app.sylaren.lojista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Stands for the device's WebView, whose version Capacitor's Bridge checks. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Before
    public void setUp() {
        installWebView();
    }

    @Test
    public void launchLoadsTheLocalUrlOnFirstAndSecondStart() {
        for (int start = 1; start <= 2; start++) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertNotNull(activity.getBridge());
            assertEquals(activity.getBridge().getLocalUrl(),
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        }
    }
}

/*
 * Tests how MainActivity handles VIEW intents for the app's https host. At launch the link's path
 * becomes the WebView's first URL. On a loaded page the path is pushed into the page router by
 * evaluated script. Server paths go to a browser or a chooser, and any other host, scheme or
 * action is ignored. After a link is handled, the activity's intent is replaced by one with the
 * MAIN action, and a seeded package manager decides between a direct browser launch and a chooser.
 */
package app.sylaren.lojista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.LoadedWebView.class)
public class LinksTest {

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Makes pkg the package that opens web links by default; null leaves none. */
    private static void defaultBrowser(MainActivity activity, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Browser";
        // The browser lookup is registered on a BROWSABLE https view intent for an unrelated host;
        // an empty list means no browser resolves.
        Intent web = view("https://example.com/").addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(activity.getPackageManager()).setResolveInfosForIntent(web,
            pkg == null ? Collections.emptyList() : Collections.singletonList(info));
    }

    @Test
    public void linkThatLaunchesTheAppOpensItsPage() {
        // The doubled slash collapses to one, while the query, its escapes and the fragment are
        // kept as given.
        MainActivity activity =
            TestHost.launch(view("https://app.store.example//pedidos?q=a%20b#y")).get();
        assertEquals(activity.getBridge().getLocalUrl() + "/pedidos?q=a%20b#y",
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // Once the link is handled, the activity's intent carries MAIN instead of the VIEW link.
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
    }

    @Test
    public void linkWhileThePageIsLoadedIsPushedIntoTheRouter() {
        ActivityController<MainActivity> app = TestHost.launch(null);
        TestHost.loadPage(app.get());
        // In Java this URL is "/\/pedidos...", so a backslash between leading slashes is collapsed
        // too, and %2F stays encoded.
        app.newIntent(view("https://app.store.example/\\/pedidos/7?x=%2F"));
        String js = shadowOf(app.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        // The router script receives the path as its JSON-quoted argument.
        assertTrue(js.endsWith("})(" + JSONObject.quote("/pedidos/7?x=%2F") + ")"));
        assertEquals(Intent.ACTION_MAIN, app.get().getIntent().getAction());
    }

    @Test
    public void serverPathsOpenInTheDefaultBrowserElseAChooserWithoutThisApp() {
        String[] paths = {"/api", "/api/pedidos", "/uploads/a.png", "/dev/x", "/healthz",
            "/.well-known/assetlinks.json"};
        // Only com.browser opens directly; no browser, the "android" resolver or this app itself
        // as the default each lead to a chooser.
        String[] defaults = {null, "android", "app.sylaren.lojista", "com.browser", null, null};
        for (int i = 0; i < paths.length; i++) {
            // A fresh launch for each path keeps each case's started activity separate.
            ActivityController<MainActivity> app = TestHost.launch(null);
            defaultBrowser(app.get(), defaults[i]);
            String url = "https://app.store.example" + paths[i];
            app.newIntent(view(url));
            Intent started = shadowOf(app.get()).getNextStartedActivity();
            if ("com.browser".equals(defaults[i])) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("com.browser", started.getPackage());
            } else {
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                ComponentName[] left = (ComponentName[]) started.getParcelableArrayExtra(
                    Intent.EXTRA_EXCLUDE_COMPONENTS);
                // The chooser excludes MainActivity, so the server link cannot be sent back to
                // this app.
                assertEquals(new ComponentName(app.get(), MainActivity.class), left[0]);
                // The chooser wraps the real VIEW intent, which is unwrapped here to check its
                // URL.
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Uri.parse(url), started.getData());
        }
    }

    @Test
    public void serverPathWithNothingToOpenItIsDropped() {
        ActivityController<MainActivity> app = TestHost.launch(null);
        // With activity checking on, a link that nothing resolves cannot be started; the app drops
        // it and keeps running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.newIntent(view("https://app.store.example/api/x"));
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertFalse(app.get().isFinishing());
    }

    @Test
    public void otherHostSchemeOrActionIsLeftAlone() {
        ActivityController<MainActivity> app = TestHost.launch(null);
        MainActivity activity = app.get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        Intent current = activity.getIntent();
        // Another host, plain http and a SEND action each leave the loaded URL, started activities
        // and current intent untouched.
        Intent[] intents = {view("https://outro.example/pedidos"),
            view("http://app.store.example/pedidos"),
            new Intent(Intent.ACTION_SEND, Uri.parse("https://app.store.example/pedidos"))};
        for (Intent intent : intents) {
            app.newIntent(intent);
            assertEquals(activity.getBridge().getLocalUrl(), webView.getLastLoadedUrl());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertSame(current, activity.getIntent());
        }
        // None of these intents evaluated any script.
        assertNull(webView.getLastEvaluatedJavascript());
    }
}

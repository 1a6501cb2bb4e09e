/*
 * Tests MainActivity's back handling under Robolectric by pressing back through the
 * OnBackPressedDispatcher and reading the shadowed WebView. Before a page has loaded, back uses
 * WebView history or shows the exit hint. After TestHost.loadPage, each press evaluates a probe
 * script, and the test answers it through the captured callback to pick the outcome. Toast counts
 * and isFinishing show whether a hint appeared or the app exited, and the shadow clock is moved to
 * step inside or past the exit window.
 */
package app.sylaren.lojista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * LoadedWebView makes the WebView report progress 100, so the page finish that loadPage plays
 * reaches the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.LoadedWebView.class)
public class BackButtonTest {
    private MainActivity activity;
    private ShadowWebView webView;

    @Before
    public void setUp() {
        // Each test starts from a plain launch with no intent.
        activity = TestHost.launch(null).get();
        webView = shadowOf(activity.getBridge().getWebView());
        // On a device the uptime is long past the 2 s exit window when the user first presses back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    private void pressBack() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    /** Presses back on a loaded page, whose probe script answers json. */
    private void pressBackAnswering(String json) {
        // Keeping the previous callback proves that this press started a new script evaluation
        // rather than leaving an old one in place.
        ValueCallback<String> before = webView.getLastEvaluatedJavascriptCallback();
        pressBack();
        assertNotSame(before, webView.getLastEvaluatedJavascriptCallback());
        // The evaluated script must be the probe whose last fallback returns location.pathname.
        assertTrue(webView.getLastEvaluatedJavascript().endsWith("return location.pathname;}})()"));
        // The answer is raw JSON text, as the WebView returns script results, so "\"/inicio\"" is
        // the string /inicio.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    /**
     * ShadowToast counts every toast shown in the test, so count is cumulative.
     */
    private void assertHints(int count) {
        assertEquals(count, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.dz_exit_hint), ShadowToast.getTextOfLatestToast());
    }

    /** The user came from the start page to /pedidos: the WebView can go back once. */
    private void withHistory() {
        // Two entries leave the WebView one step it can go back.
        webView.pushEntryToHistory(activity.getBridge().getLocalUrl() + "/");
        webView.pushEntryToHistory(activity.getBridge().getLocalUrl() + "/pedidos");
    }

    private void later(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    @Test
    public void backOnTheStartScreenAsksThenExits() {
        TestHost.loadPage(activity);
        pressBackAnswering("\"/inicio\"");
        assertHints(1);
        assertFalse(activity.isFinishing());
        // 1500 ms is still inside the exit window, so the second press finishes the activity.
        later(1500);
        pressBackAnswering("\"/inicio\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whileLoadingBackUsesHistoryElseAsksToExit() {
        withHistory();
        // No page has finished loading here, so back goes straight to history without evaluating a
        // probe; the null script below confirms this.
        pressBack();
        assertEquals(1, webView.getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());
        pressBack();
        assertHints(1);
        assertEquals(null, webView.getLastEvaluatedJavascript());
    }

    @Test
    public void openOverlayOnlyGetsEscape() {
        TestHost.loadPage(activity);
        withHistory();
        // An open overlay neither goes back in history nor shows the hint, even with history
        // available.
        pressBackAnswering("\"overlay\"");
        assertEquals(0, webView.getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void rootPathsAskEvenWithHistoryAndTheHintComesBackAfterTheWindow() {
        TestHost.loadPage(activity);
        withHistory();
        // A bare slash, a trailing-slash start path and /entrar each count as a root path.
        String[] roots = {"\"/\"", "\"/inicio/\"", "\"/entrar\""};
        for (int i = 0; i < roots.length; i++) {
            pressBackAnswering(roots[i]);
            assertHints(i + 1);
            // Moving 2000 ms past the hint leaves the window, so the next root press shows the
            // hint again instead of exiting.
            later(2000);
        }
        assertEquals(0, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherPathGoesBackElseNavigatesToTheStart() {
        TestHost.loadPage(activity);
        withHistory();
        // A non-root path with history goes back one step, and its trailing slash does not make it
        // a root.
        pressBackAnswering("\"/pedidos/\"");
        assertEquals(1, webView.getGoBackInvocations());
        // With the one history step used, this press evaluates a routing script that pushes
        // /inicio, passed as a JSON-quoted argument.
        pressBackAnswering("\"/pedidos\"");
        String js = webView.getLastEvaluatedJavascript();
        assertTrue(js.contains("history.pushState(st,'',p)"));
        assertTrue(js.endsWith("})(" + JSONObject.quote("/inicio") + ")"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void unusableAnswersWithoutHistoryAskToExit() {
        TestHost.loadPage(activity);
        // A JSON null, a number, truncated JSON and an empty string give no usable path, so
        // without history each one shows the hint.
        String[] answers = {"null", "42", "{\"path\":", "\"\""};
        for (int i = 0; i < answers.length; i++) {
            pressBackAnswering(answers[i]);
            assertHints(i + 1);
            later(2000);
        }
        assertEquals(0, webView.getGoBackInvocations());
    }
}

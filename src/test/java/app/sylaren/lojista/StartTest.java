/*
 * Launches MainActivity twice in one test and checks that each start creates a Bridge and loads
 * its local URL into the WebView, so a second start in the same process behaves like the first.
 */
package app.sylaren.lojista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchLoadsTheLocalUrlOnFirstAndSecondStart() {
        for (int start = 1; start <= 2; start++) {
            MainActivity activity = TestHost.launch(null).get();
            assertNotNull(activity.getBridge());
            assertEquals(activity.getBridge().getLocalUrl(),
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        }
    }
}

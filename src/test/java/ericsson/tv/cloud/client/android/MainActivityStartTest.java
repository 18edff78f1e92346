/*
 * Checks what a fresh launch of MainActivity shows and that its bridge answers. The WebView loads
 * the local index page with MainActivity's JSInterface registered as AndroidBridge, the splash
 * animation runs, and a player-version request comes back both as DoAction's return value and as a
 * messageReceived script.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsOnTheWebAppWithTheSplashAndAnswersTheBridge() throws Exception {
        MainActivity activity = Start.launch(null);

        String screen = Start.screen(activity);
        assertTrue(screen, screen.contains("WebView visible url=http://localhost:8080/index.html"
                + " AndroidBridge=ericsson.tv.cloud.client.android.MainActivity$JSInterface"));
        assertTrue(screen, screen.contains("ImageView #splashAnim visible animation of 2 frames, running"));

        // The whole bridge transcript is compared: the request, DoAction's return, then the same
        // JSON passed to the page.
        assertEquals("> bridge://shell/getPlayerVersion?commandId=1\n"
                + "< {\"commandId\":\"1\",\"success\": true,\"version\":\"Cytetor 0.0-stand-in\"}\n"
                + "  js: window.Communicator.messageReceived({\"commandId\":\"1\",\"success\": true,\"version\":\"Cytetor 0.0-stand-in\"})\n",
                Start.bridge(activity, "bridge://shell/getPlayerVersion?commandId=1"));
    }
}

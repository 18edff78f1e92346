/*
 * Checks which page the web view loads at start and on deep links. A reach link carries the page's
 * host and path URL-encoded, and a mediafirst link is loaded over http with its path and query.
 * The page given last, and its wish for no splash, survive a relaunch, while a link of any other
 * scheme loads nothing.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {

    @Test
    public void startsOnTheGivenSavedOrDeepLinkedPageWithOrWithoutTheSplash() throws Exception {
        MainActivity activity = Start.launch(Uri.parse(
                "reach://reachclient.com/127.0.0.1%3A8081%2Findex.html%3Fnosplashscreen%3Dtrue"));
        String screen = Start.screen(activity);
        assertTrue(screen, screen.contains("url=http://127.0.0.1:8081/index.html AndroidBridge"));
        assertTrue(screen, screen.contains("RelativeLayout #splashLayout gone"));

        // The page given last is kept for the next start, its wish for no splash with it.
        screen = Host.event(activity, "launch");
        assertTrue(screen, screen.contains("url=http://127.0.0.1:8081/index.html AndroidBridge"));
        assertTrue(screen, screen.contains("RelativeLayout #splashLayout gone"));

        // The mediafirst scheme becomes http with the host, path and query kept; with no
        // nosplashscreen flag the splash animation runs.
        screen = Host.event(activity, "launch mediafirst://127.0.0.1:8082/app/index.html?x=1");
        assertTrue(screen, screen.contains("url=http://127.0.0.1:8082/app/index.html?x=1 AndroidBridge"));
        assertTrue(screen, screen.contains("ImageView #splashAnim visible animation of 2 frames, running"));
    }

    @Test
    public void deepLinksToTheRunningAppLoadTheirPage() throws Exception {
        MainActivity activity = Start.launch(null);
        // The running app takes the deep link through a new VIEW intent and loads its page without
        // a relaunch.
        Host.event(activity, "intent mediafirst://127.0.0.1:8083/deep/index.html#Intent;action=android.intent.action.VIEW;end");
        assertTrue(Start.screen(activity).contains("url=http://127.0.0.1:8083/deep/index.html AndroidBridge"));

        Host.event(activity, "intent reach://reachclient.com/127.0.0.1:8084#Intent;action=android.intent.action.VIEW;end");
        assertTrue(Start.screen(activity).contains("url=http://127.0.0.1:8084 AndroidBridge"));

        // Neither scheme: nothing is loaded.
        Host.event(activity, "intent https://127.0.0.1:8085/other#Intent;action=android.intent.action.VIEW;end");
        // The URL is still the one from the previous reach link.
        assertTrue(Start.screen(activity).contains("url=http://127.0.0.1:8084 AndroidBridge"));
    }
}

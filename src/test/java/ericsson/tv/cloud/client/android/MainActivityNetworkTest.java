/*
 * Checks how the network and the app's life reach the page. Once the page is opened and
 * subscribed, connectivity changes and stop and resume events are evaluated in it as script. After
 * the page restarts, the app handles network changes itself. Starting offline shows an alert that
 * returns while still offline and tells an opened page there is no connection; the page loads once
 * the network is back.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNetworkTest {

    @Test
    public void theOpenedPageHearsOfTheNetworkAndOfTheAppsLife() throws Exception {
        // Sets the active network before launch so the app sees connected Wi-Fi from the start.
        Host.network(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Start.launch(null);
        Start.bridge(activity, "bridge://app/onAppLifeCycleEvent?commandId=1&callback=lifeCb");
        String connected = "  js: window.Communicator.networkChanged({connection: mstv.ConnectionType.WIFI,"
                + " status: mstv.ConnectionStatus.Connected, previousStatusDuration:0})\n";
        // The ready call prints its reply, then the connected state twice, then the same reply
        // passed to messageReceived.
        assertEquals("> bridge://app/ready?commandId=2&state=page_opened\n"
                + "< {\"commandId\":\"2\",\"success\": \"true\"}\n" + connected + connected
                + "  js: window.Communicator.messageReceived({\"commandId\":\"2\",\"success\": \"true\"})\n",
                Start.bridge(activity, "bridge://app/ready?commandId=2&state=page_opened"));

        String off = Host.event(activity, "network off");
        assertTrue(off, off.contains("networkChanged({connection: mstv.ConnectionType.WIFI,"
                + " status: mstv.ConnectionStatus.Disconnected"));
        // Pausing stops the activity, which reaches the page as app-stopped through the callback
        // registered above.
        assertTrue(Host.event(activity, "pause").contains("  js: javascript:lifeCb('app-stopped')\n"));
        assertTrue(Host.event(activity, "resume").contains("  js: javascript:lifeCb('app-resumed')\n"));

        // After a restart of the page the network is no more reported but handled by the app.
        Start.bridge(activity, "bridge://app/restart?commandId=3");
        // Nothing is evaluated in the page: the output is only the echoed event line.
        assertEquals("> network on\n", Host.event(activity, "network on"));
    }

    @Test
    public void startingOfflineShowsTheAlertTellsThePageAndLoadsItOnceOnline() throws Exception {
        // Launching with no active network leaves the web view with no URL and shows the alert.
        Host.network(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = Start.launch(null);
        String screen = Host.screen(activity);
        assertTrue(screen, screen.contains("WebView visible url=null"));
        assertTrue(screen, screen.contains("dialog: Network error | The network is not available. | button -1 Continue"));

        // "Continue" lets the user wait; five seconds on, still offline, the alert comes back.
        Host.event(activity, "dialog -1");
        assertFalse(Host.screen(activity).contains("dialog:"));
        // Waiting moves the clock 5000 ms and prints the screen, where the alert is back.
        assertTrue(Host.event(activity, "wait 5000").contains("dialog: Network error"));

        // A page that is there offline hears that there is no connection.
        String ready = Start.bridge(activity, "bridge://app/ready?commandId=1&state=page_opened");
        // Offline the page gets the string "No connection" and no previousStatusDuration field,
        // unlike the Wi-Fi report.
        assertTrue(ready, ready.contains("  js: window.Communicator.networkChanged("
                + "{connection: \"No connection\", status: mstv.ConnectionStatus.Disconnected})\n"));

        Start.bridge(activity, "bridge://app/restart?commandId=2");
        Host.event(activity, "network on");
        screen = Host.screen(activity);
        // With the network back the app loads the default page, and the alert is gone.
        assertTrue(screen, screen.contains("WebView visible url=http://localhost:8080/index.html"));
        assertFalse(screen, screen.contains("dialog:"));
    }
}

package com.cytetor.android.imc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ericsson.tv.cloud.client.android.MainActivity;
import ericsson.tv.cloud.client.android.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImcManagerTest {

    @Test
    public void aManagerTheEngineCouldNotMakeReportsItsFailedCallsAndStops() throws Exception {
        // No user yet: the configuration, and with it the engine's manager, cannot be made.
        MainActivity activity = Start.launch(MainActivity.class, null);
        // The page's onError callback must be registered before the open, or the failure has
        // nowhere to go.
        Start.bridge(activity, "bridge://videoPlayer/onError?commandId=1&callback=onError");
        String open = Start.bridge(activity, "bridge://videoPlayer/setDataSource?commandId=2&mediaId=m1&ownerId=o1"
                + "&hostId=127.0.0.1:9&isLive=false");
        // With no configuration, the open fails as player error 100, reported through that
        // callback.
        assertTrue(open, open.contains("  js: onError({\"message\":\"(player error 100)\"})\n"));
        // The player resets after each error; that reset is not one more error.
        String next = Start.bridge(activity, "bridge://shell/getShellVersion?commandId=3");
        assertFalse(next, next.contains("onError"));
    }
}

package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySystemTest {

    @Test
    public void tellsThePageWhenTheAppGoesBehindAndComesBack() throws Exception {
        MainActivity activity = Start.launch(null);
        Start.bridge(activity, "bridge://app/onAppLifeCycleEvent?commandId=1&callback=lifeCb");
        // The window's focus counts once the page is open.
        assertEquals("> windowfocus off\n", Host.event(activity, "windowfocus off"));
        Start.bridge(activity, "bridge://app/ready?commandId=2&state=page_opened");

        String behind = "  js: javascript:lifeCb('app-visible-behind')\n";
        String resumed = "  js: javascript:lifeCb('app-resumed')\n";
        assertEquals("> call ringing\n" + behind, Host.event(activity, "call ringing"));
        assertEquals("> call idle\n" + resumed, Host.event(activity, "call idle"));
        assertEquals("> windowfocus off\n" + behind, Host.event(activity, "windowfocus off"));
        assertEquals("> windowfocus on\n" + resumed, Host.event(activity, "windowfocus on"));
        assertEquals("> pause\n  js: javascript:lifeCb('app-stopped')\n", Host.event(activity, "pause"));
        assertEquals("> resume\n" + resumed, Host.event(activity, "resume"));
    }

    @Test
    public void backGoesBackInThePageElseEndsTheApp() throws Exception {
        MainActivity activity = Start.launch(null);
        Host.event(activity, "intent mediafirst://127.0.0.1:8081/deep/index.html#Intent;action=android.intent.action.VIEW;end");
        assertEquals("> back\n", Host.event(activity, "back"));
        assertTrue(Start.screen(activity).contains("url=http://localhost:8080/index.html"));
        assertEquals("> back\n  the app finished\n", Host.event(activity, "back"));
    }
}

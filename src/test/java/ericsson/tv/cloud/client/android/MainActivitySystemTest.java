/*
 * Drives host events through Host.event and bridge calls through Start.bridge to check how
 * MainActivity reacts to the system. It covers the lifecycle callbacks sent to the page, and when
 * a playing stream pauses and resumes for calls, window and audio focus, headsets and
 * backgrounding. It also checks how the back key moves through the page's history before ending
 * the app. Each event's output starts with > and the event, followed by any scripts the app ran in
 * the page.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySystemTest {

    @Test
    public void tellsThePageWhenTheAppGoesBehindAndComesBack() throws Exception {
        MainActivity activity = Start.launch(null);
        // Registers lifeCb as the page's lifecycle callback; events arrive as javascript: URLs
        // calling it with a state name.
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
        // Pausing the activity reports app-stopped rather than app-visible-behind.
        assertEquals("> pause\n  js: javascript:lifeCb('app-stopped')\n", Host.event(activity, "pause"));
        assertEquals("> resume\n" + resumed, Host.event(activity, "resume"));
    }

    @Test
    public void pausesThePlayingStreamForTheSystemAndResumesItUnlessTheUserMustChoose() throws Exception {
        MainActivity activity = Start.launch(null);
        Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=1&env=" + Uri.encode("{\"userId\":\"u1\"}"));
        // state receives the player's state names as quoted strings.
        Start.bridge(activity, "bridge://videoPlayer/onPlayStateChanged?commandId=2&callback=state");
        Start.bridge(activity, "bridge://app/ready?commandId=3&state=page_opened");
        Start.bridge(activity, "bridge://videoPlayer/setDataSource?commandId=4&mediaId=m1&ownerId=o1"
                + "&hostId=127.0.0.1:9&cdnURL=http://127.0.0.1:9/cdn/m1.m3u8&isLive=false");
        String playing = "  js: state('Playing')\n";
        String paused = "  js: state('Paused')\n";
        assertTrue(Start.bridge(activity, "bridge://videoPlayer/play?commandId=5").contains(playing));
        // Each transient interruption pauses and its matching recovery plays again: call ringing
        // then idle, window focus off then on, transient audio focus loss then gain.
        assertEquals("> call ringing\n" + paused, Host.event(activity, "call ringing"));
        assertEquals("> call idle\n" + playing, Host.event(activity, "call idle"));
        assertEquals("> windowfocus off\n" + paused, Host.event(activity, "windowfocus off"));
        assertEquals("> windowfocus on\n" + playing, Host.event(activity, "windowfocus on"));
        assertEquals("> audiofocus transient\n" + paused, Host.event(activity, "audiofocus transient"));
        assertEquals("> audiofocus gain\n" + playing, Host.event(activity, "audiofocus gain"));
        // After the focus is lost for good, or the headset unplugged, only the page plays again.
        assertEquals("> audiofocus loss\n" + paused, Host.event(activity, "audiofocus loss"));
        assertEquals("> audiofocus gain\n", Host.event(activity, "audiofocus gain"));
        Start.bridge(activity, "bridge://videoPlayer/play?commandId=6");
        // Plugging a headset in changes nothing.
        assertEquals("> headset plug\n", Host.event(activity, "headset plug"));
        assertEquals("> headset unplug\n" + paused, Host.event(activity, "headset unplug"));
        // With the stream already paused by the unplug, focus changes produce no script.
        assertEquals("> windowfocus off\n", Host.event(activity, "windowfocus off"));
        assertEquals("> windowfocus on\n", Host.event(activity, "windowfocus on"));
        // In the background the stream is closed and a notification shown; back, it plays on.
        Start.bridge(activity, "bridge://videoPlayer/play?commandId=7");
        // Leaving the activity while playing sends no script and posts a notification reading TV
        // Client and Playing.
        assertEquals("> pause\n  notification: TV Client | Playing\n", Host.event(activity, "pause"));
        // On resume the player passes through Buffering before Playing.
        assertEquals("> resume\n  js: state('Buffering')\n" + playing, Host.event(activity, "resume"));
    }

    @Test
    public void backGoesBackInThePageElseEndsTheApp() throws Exception {
        MainActivity activity = Start.launch(null);
        // A deep link on the mediafirst scheme is delivered as a new VIEW intent and replaces the
        // page, leaving the launch page behind it in history.
        Host.event(activity, "intent mediafirst://127.0.0.1:8081/deep/index.html#Intent;action=android.intent.action.VIEW;end");
        assertEquals("> back\n", Host.event(activity, "back"));
        assertTrue(Start.screen(activity).contains("url=http://localhost:8080/index.html"));
        // With no history left, back finishes the app.
        assertEquals("> back\n  the app finished\n", Host.event(activity, "back"));
    }
}

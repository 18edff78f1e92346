/*
 * Checks the shell commands a page sends through the bridge. These cover fixed facts about the
 * shell and device, screen orientation and system UI around playback, the splash screen, and
 * activities the page asks to start. Replies come from the reply helper, orientation from the
 * output of Host's wait, views from Start.screen, and intents from the started: lines of
 * Start.bridge. Each test launches its own activity and runs its calls in order.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityShellTest {

    private static String reply(MainActivity activity, String url) throws Exception {
        String out = Start.bridge(activity, url);
        // Returns the argument of the first messageReceived script, or the whole bridge output
        // when there is none, so a failing assertEquals shows everything that happened.
        Matcher reply = Pattern.compile("js: window.Communicator.messageReceived\\((.*)\\)\n").matcher(out);
        return reply.find() ? reply.group(1) : out;
    }

    @Test
    public void answersWhatTheShellIs() throws Exception {
        MainActivity activity = Start.launch(null);
        assertEquals("{\"commandId\":\"1\",\"success\": true,\"version\":\"4\"}",
                reply(activity, "bridge://shell/getAPIVersion?commandId=1"));
        assertEquals("{\"commandId\":\"2\",\"success\": true,\"version\":\"1.0\"}",
                reply(activity, "bridge://shell/getBuildVersion?commandId=2"));
        assertEquals("{\"commandId\":\"3\",\"success\": true,\"locale\":\"en-US\"}",
                reply(activity, "bridge://shell/getLocale?commandId=3"));
        assertEquals("{\"commandId\":\"4\",\"success\": true,\"applicationId\":\"com.tangerineglobal.start.tv\"}",
                reply(activity, "bridge://shell/getShellApplicationId?commandId=4"));
        assertEquals("{\"commandId\":\"5\",\"success\": true,\"cameraSupported\":false}",
                reply(activity, "bridge://shell/getCameraSupported?commandId=5"));
        String sysinfo = reply(activity, "bridge://shell/sysinfo?commandId=6");
        // The guid must be 36 characters of lower-case hex digits and dashes, and model, oem and
        // device name all read robolectric.
        assertTrue(sysinfo, sysinfo.matches("\\{\"commandId\":\"6\",\"success\": true,\"guid\":\"[-0-9a-f]{36}\","
                + "\"model\":\"robolectric\", \"oem\":\"robolectric\",\"devicename\":\"robolectric\",\"osversion\":\"15\"}"));
        // The installation keeps its guid.
        assertEquals(sysinfo.replace("\"6\"", "\"7\""), reply(activity, "bridge://shell/sysinfo?commandId=7"));
    }

    @Test
    public void turnsTheScreenForPlaybackAndShowsOrHidesTheSplash() throws Exception {
        MainActivity activity = Start.launch(null);
        // The orientation asked for is set half a second later.
        Start.bridge(activity, "bridge://shell/setOrientation?commandId=1&orientation=landscape");
        // 11 and 12 are the platform's user-landscape and user-portrait orientations. 0x806
        // combines the hide-navigation, fullscreen and immersive-sticky flags.
        assertTrue(Host.event(activity, "wait 500").contains("  orientation 11, system UI 0x0\n"));
        Start.bridge(activity, "bridge://shell/setOrientation?commandId=2&orientation=sideways");
        // An unknown orientation name leaves landscape in place.
        assertTrue(Host.event(activity, "wait 500").contains("  orientation 11, system UI 0x0\n"));

        Start.bridge(activity, "bridge://shell/leavingPlayback?commandId=3");
        assertTrue(Host.event(activity, "wait 500").contains("  orientation 12, system UI 0x0\n"));
        Start.bridge(activity, "bridge://shell/enterPlayback?commandId=4");
        assertTrue(Host.event(activity, "wait 500").contains("  orientation 11, system UI 0x806\n"));
        Start.bridge(activity, "bridge://shell/leavingPlayback?commandId=5");
        assertEquals("{\"commandId\":\"6\",\"success\": true,\"command\":\"hasHidControls\"}",
                reply(activity, "bridge://videoPlayer/hasHidControls?commandId=6"));
        // After enterPlayback, leaving playback turns the screen back to portrait but the 0x806
        // flags stay, unlike the first leave at commandId 3.
        assertTrue(Host.event(activity, "wait 500").contains("  orientation 12, system UI 0x806\n"));

        Start.bridge(activity, "bridge://shell/splashScreen?commandId=7&action=hide");
        // Hiding makes the splash layout invisible and stops its two-frame animation. Showing
        // makes it visible and runs the animation again.
        assertTrue(Start.screen(activity).contains("RelativeLayout #splashLayout invisible\n"
                + "          ImageView #splashAnim visible animation of 2 frames, stopped\n"));
        Start.bridge(activity, "bridge://shell/splashScreen?commandId=8&action=show");
        assertTrue(Start.screen(activity).contains("RelativeLayout #splashLayout visible\n"
                + "          ImageView #splashAnim visible animation of 2 frames, running\n"));
    }

    @Test
    public void startsTheActivitiesThePageAsksFor() throws Exception {
        MainActivity activity = Start.launch(null);
        // DoAction returns null here. The reply goes by script, and the decoded url is started as
        // an activity's intent.
        assertEquals("> bridge://shell/launchUrl?commandId=1&url=http%3A%2F%2F127.0.0.1%2Fguide%3Fday%3D2\n< null\n"
                + "  js: window.Communicator.messageReceived({\"commandId\":\"1\",\"success\": true})\n"
                + "  started: http://127.0.0.1/guide?day=2\n",
                Start.bridge(activity, "bridge://shell/launchUrl?commandId=1&url=http%3A%2F%2F127.0.0.1%2Fguide%3Fday%3D2"));
        // Without url the command fails.
        assertEquals("{\"commandId\":\"2\",\"success\": false}", reply(activity, "bridge://shell/launchUrl?commandId=2"));

        // launchApp starts the package's launcher intent with the new-task flag 0x10000000 and
        // sends no reply script.
        assertTrue(Start.bridge(activity, "bridge://shell/launchApp?commandId=3&pkgName=com.tangerineglobal.start.tv")
                .endsWith("< null\n  started: #Intent;action=android.intent.action.MAIN;"
                + "category=android.intent.category.LAUNCHER;launchFlags=0x10000000;package=com.tangerineglobal.start.tv;"
                + "component=com.tangerineglobal.start.tv/ericsson.tv.cloud.client.android.MainActivity;end\n"));
        // Without pkgName nothing is started and no script follows.
        assertTrue(Start.bridge(activity, "bridge://shell/launchApp?commandId=4").endsWith("< null\n"));

        // The share goes through a chooser titled Share via, wrapped around a plain-text SEND
        // whose text is the message, a newline, then the image URL.
        assertTrue(Start.bridge(activity, "bridge://shell/shareSocial?commandId=5&message=Watch%20this&image=http%3A%2F%2F127.0.0.1%2Fa.png")
                .endsWith("  started: #Intent;action=android.intent.action.CHOOSER;S.android.intent.extra.TITLE=Share%20via;end"
                + " choosing #Intent;action=android.intent.action.SEND;type=text/plain;"
                + "S.android.intent.extra.TEXT=Watch%20this%0Ahttp%3A%2F%2F127.0.0.1%2Fa.png;end\n"));
    }
}

/*
 * Runs the built-in command harness end to end under Robolectric. Each test writes its commands to
 * a temporary XML file and points the "nativetest.commands" property at it. It then launches the
 * app and sends app/ready, after which the harness works through the file, and searches the
 * returned transcript for the harness's numbered answers. The @Before method turns the harness on
 * and starts a local STS in the shared static Start.sts. The @After method clears both properties
 * and stops that STS, so every test starts from the same state.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The built-in test harness (TestApp): StartCommandThread runs the harness's command file after app/ready. */
@RunWith(RobolectricTestRunner.class)
public class StartCommandThreadTest {

    /**
     * Runs before each test, so the harness flag is already set when run() launches the app.
     */
    @Before
    public void startTheSts() throws Exception {
        System.setProperty("start.testapp", "true");
        // The STS issued certificates to tester and to intruder, but intruder is no account of it.
        Start.sts = StsServer.start("local", "tester@example",
                "tester@example=tester-secret,intruder@example=intruder-secret");
    }

    @After
    public void stopTheSts() throws Exception {
        System.clearProperty("start.testapp");
        // Clears the command-file path that run() set, so a later launch does not find the
        // previous test's file.
        System.clearProperty("nativetest.commands");
        // The STS is stopped before the static field is nulled, since stop() is called through
        // that field.
        Start.sts.stop();
        Start.sts = null;
    }

    /** Launches the TestApp, writes the commands to a command file and lets the page be ready. */
    private static String run(MainActivity[] activity, String commands) throws Exception {
        File file = File.createTempFile("commands", ".xml");
        // The fragments are wrapped in one <commands> root so they parse as a single XML document,
        // which is also why the bridge URLs in the tests write & as &amp;.
        Files.write(file.toPath(), ("<commands>" + commands + "</commands>").getBytes("UTF-8"));
        // The path must be set before Start.launch, because it is the launched app that reads the
        // command file.
        System.setProperty("nativetest.commands", file.getPath());
        activity[0] = Start.launch(null);
        return Start.bridge(activity[0], "bridge://app/ready?commandId=1");
    }

    /**
     * The whole transcript is the assertion message, so a failing check prints everything the
     * harness answered.
     */
    private static void assertHas(String out, String part) {
        assertTrue(out, out.contains(part));
    }

    @Test
    public void logsInRunsTheCommandsAndListsThemInTheTable() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        // The harness numbers entries by position, not by the URLs' commandId: auth 1,
        // onPlayStateChanged 2, delay 3, setDataSource 4, play 5, app_ready 6, getPlayerVersion 7,
        // delay 8, and then internal_xml_end 9 and done 10.
        String out = run(activity, "<auth type='internal' name='tester@example' password='tester-secret'/>"
                + "<onPlayStateChanged type='bridge'>bridge://videoPlayer/onPlayStateChanged?commandId=2&amp;"
                + "callback=onPlayStateChanged</onPlayStateChanged>"
                + "<delay type='internal' seconds='1'/>"
                + "<setDataSource type='bridge'>bridge://videoPlayer/setDataSource?commandId=3&amp;mediaId=m1&amp;"
                + "ownerId=o1&amp;hostId=127.0.0.1:9&amp;cdnURL=http://127.0.0.1:9/cdn/m1.m3u8&amp;isLive=false</setDataSource>"
                + "<play type='bridge'>bridge://videoPlayer/play?commandId=4</play>"
                + "<app_ready type='bridge'>bridge://app/ready?commandId=5</app_ready>"
                + "<getPlayerVersion type='bridge'>bridge://shell/getPlayerVersion?commandId=6</getPlayerVersion>"
                + "<delay type='internal' seconds='2'/>");
        assertHas(out, "  harness: 1 auth: {success=true}\n");
        // A successful auth puts the login name into the environment as accountId, and a userId of
        // 36 hex digits and dashes.
        assertEquals("tester@example", activity[0].getEnvironment().get("accountId"));
        assertTrue(activity[0].getEnvironment().get("userId").matches("[0-9a-f-]{36}"));
        // app_ready is counted, not passed on; each answer's fields are the command's results.
        assertHas(out, "  harness: 6 app_ready: {success=true}\n"
                + "  harness: 7 getPlayerVersion: {success=true, version=Cytetor 0.0-stand-in}\n");
        // The JSON key "commandId":"5" would appear only if the file's app_ready had reached the
        // bridge.
        assertTrue(out, !out.contains("\"commandId\":\"5\""));
        // The events of a command with a callback are its results at the file's end.
        assertHas(out, "  harness: 2 onPlayStateChanged: {success=true, onPlayStateChanged=['Buffering','Playing']}\n"
                + "  harness: 9 internal_xml_end: {}\n  harness: 10 done: {success=true}\n");
        // The table gives way to the video while it plays.
        assertHas(Start.screen(activity[0]), "ScrollView #scrollView invisible\n"
                + "        TableLayout #tableLayout visible\n"
                + "          TableRow visible\n            TextView visible \"Command Queue Closed\"\n"
                + "          TableRow visible\n            TextView visible \"1: auth\"\n"
                + "          View visible\n"
                + "          TableRow visible\n            TextView visible \"2: bridge://videoPlayer/onPlayStateChanged");
        // The table's last row is "9: Done", numbered like the internal_xml_end entry that follows
        // the eight file commands.
        assertHas(Start.screen(activity[0]), "\"8: delay\"\n          View visible\n"
                + "          TableRow visible\n            TextView visible \"9: Done\"\n");
    }

    @Test
    public void reportsWhatTheStsAndTheHarnessRefuse() throws Exception {
        // Seven entries, numbered 1 to 7; the seventh is the second onError registration, which is
        // why entry 6 is the one expected to complete.
        String out = run(new MainActivity[1], "<auth type='internal' name='intruder@example' password='intruder-secret'/>"
                + "<auth type='internal' name='tester@example' password='not-the-password'/>"
                + "<auth type='internal' name='tester@example' password='tester-secret' env='elsewhere'/>"
                + "<delay type='internal' seconds='soon'/>"
                + "<async_unknown type='async'>bridge://shell/getShellVersion?commandId=2</async_unknown>"
                + "<onError type='bridge'>bridge://videoPlayer/onError?commandId=3&amp;callback=onError</onError>"
                + "<onError type='bridge'>bridge://videoPlayer/onError?commandId=4&amp;callback=onError</onError>");
        // The first certificate holder has no account, so the STS answers 403; a wrong password
        // fails already while the SSL context is set up.
        assertHas(out, "  harness: 1 auth: {success=false (Response code from STS request is not 200: 403)}\n"
                + "  harness: 2 auth: {success=false (Caught exception while setting up SSL context: ");
        // No address outside the STS's is reached: the proxy opens no tunnel to it.
        assertHas(out, "  harness: 3 auth: {success=false (STS HTTPS GET throws: Unable to tunnel through proxy.");
        // A delay whose seconds value is not a number fails, as does an async entry whose URL
        // names no callback.
        assertHas(out, "  harness: 4 delay: {success=false}\n  harness: 5 async_unknown: {success=false}\n");
        // A callback registered again completes the command that registered it first.
        assertHas(out, "  harness: 6 onError: {success=true}\n");
        // None of the refused logins sets the environment, so no setEnvironment call appears
        // anywhere in the transcript.
        assertTrue(out, !out.contains("setEnvironment"));
    }

    @Test
    public void completesEachAsyncCommandWithItsEventsAtTheFilesEnd() throws Exception {
        // Auth is entry 1, so the two async registrations are entries 2 and 3, which the checks
        // below name.
        String out = run(new MainActivity[1], "<auth type='internal' name='tester@example' password='tester-secret'/>"
                + "<async_videoPlayer_onPlaybackPositionChanged type='async'>bridge://videoPlayer/onPlaybackPositionChanged?"
                + "commandId=2&amp;callback=onPlaybackPositionChanged</async_videoPlayer_onPlaybackPositionChanged>"
                + "<async_analytics_playbackMetrics type='async'>bridge://analytics/onShellEvent?commandId=3&amp;"
                + "callback=playbackMetrics</async_analytics_playbackMetrics>"
                + "<setDataSource type='bridge'>bridge://videoPlayer/setDataSource?commandId=4&amp;mediaId=m1&amp;"
                + "ownerId=o1&amp;hostId=127.0.0.1:9&amp;cdnURL=http://127.0.0.1:9/cdn/m1.m3u8&amp;isLive=false</setDataSource>"
                + "<play type='bridge'>bridge://videoPlayer/play?commandId=5</play>"
                + "<delay type='internal' seconds='1'/>"
                + "<stop type='bridge'>bridge://videoPlayer/stop?commandId=6</stop>"
                + "<delay type='internal' seconds='1'/>");
        // Only the prefixes are checked, since the reported positions and metric values depend on
        // timing.
        assertHas(out, "  harness: 2 async_videoPlayer_onPlaybackPositionChanged: {success=true, "
                + "onPlaybackPositionChanged=");
        assertHas(out, "  harness: 3 async_analytics_playbackMetrics: {success=true, "
                + "playbackMetrics={\"event\":\"mstv.analytics.ShellEventName.PLAYOUT_METRICS\"");
    }
}

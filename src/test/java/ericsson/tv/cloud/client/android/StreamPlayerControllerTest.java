/*
 * Drives the player through the bridge the way the page does. launch() gives the app a user
 * through devTools/setEnvironment and registers one callback per player event. After that, each
 * bridge call's transcript lists the "  js:" calls it caused as well as its JSON answer. Tests
 * open the stream described by OPEN, send playback, track, query, metrics, in-home and lifecycle
 * commands, and check the events and answers. Each test sends stop before it ends so the player is
 * closed.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's playback jobs, through the bridge, StreamPlayerController and the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamPlayerControllerTest {

    private static final String OPEN = "bridge://videoPlayer/setDataSource?commandId=9&mediaId=m1&ownerId=o1"
            + "&hostId=127.0.0.1:9&cdnURL=http://127.0.0.1:9/cdn/m1.m3u8&isLive=false";

    /** The app with a user in its environment and the page subscribed to the player's events, each callback named after its event. */
    private static MainActivity launch() throws Exception {
        // Start.launch(null) alone leaves the environment without a user; the setEnvironment call
        // below supplies userId, accountId and inHomeToken as one URL-encoded JSON value.
        MainActivity activity = Start.launch(null);
        Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=1&env="
                + Uri.encode("{\"userId\":\"u1\",\"accountId\":\"a1\",\"inHomeToken\":\"h1\"}"));
        // All registrations share commandId 2, and each callback is named after its event, so the
        // transcript shows lines such as "js: onError(...)".
        for (String event : new String[] {"onPlayStateChanged", "onPlaybackPositionChanged",
                "onPlaybackDurationChanged", "onDurationAvailable", "onAudioTracksChanged", "onInfo", "onError"}) {
            Start.bridge(activity, "bridge://videoPlayer/" + event + "?commandId=2&callback=" + event);
        }
        return activity;
    }

    /**
     * Prefixes videoPlayer/, so callers pass only the command and its query.
     */
    private static String bridge(MainActivity activity, String command) throws Exception {
        return Start.bridge(activity, "bridge://videoPlayer/" + command);
    }

    private static void assertHas(String out, String part) {
        assertTrue(out, out.contains(part));
    }

    @Test
    public void opensAStreamPausedAtItsBookmarkThenPlaysIt() throws Exception {
        MainActivity activity = launch();
        // With startBookmark=95 the open ends paused at 95.0 with tracks ["fra","eng"] and
        // duration 0.0, and audioTrack=fra selects the first of those tracks.
        String open = Start.bridge(activity, OPEN + "&audioTrack=fra&startBookmark=95");
        assertHas(open, "  js: onPlayStateChanged('Buffering')\n");
        assertHas(open, "  js: onAudioTracksChanged([\"fra\",\"eng\"])\n"
                + "  js: onPlaybackDurationChanged('0.0')\n"
                + "  js: onPlaybackPositionChanged('95.0')\n"
                + "  js: onPlayStateChanged('Paused')\n");
        // The duration is not known until play starts; then it is available.
        assertFalse(open, open.contains("onDurationAvailable"));
        String play = bridge(activity, "play?commandId=10");
        assertHas(play, "  js: onPlayStateChanged('Playing')\n");
        // After play the duration changes from 0.0 to 600.0 and is then reported as available.
        assertHas(play, "  js: onPlaybackDurationChanged('600.0')\n  js: onDurationAvailable('600.0')\n");
        assertHas(bridge(activity, "getCurrentAudio?commandId=11"), "\"currentAudioTrack\":\"fra\"");
        assertHas(bridge(activity, "stop?commandId=12"), "  js: onPlayStateChanged('Closed')\n");
    }

    @Test
    public void preloadsPausesResumesSeeksAndGoesLive() throws Exception {
        MainActivity activity = launch();
        Start.bridge(activity, OPEN);
        // A preload is answered through onInfo with type 5 rather than with a play-state change.
        assertHas(bridge(activity, "preload?commandId=10"), "  js: onInfo({\"type\":5,\"data\":\"null\",\"data_context\":\"\"})\n");
        assertHas(bridge(activity, "play?commandId=11"), "  js: onPlayStateChanged('Playing')\n");
        assertHas(bridge(activity, "pause?commandId=12"), "  js: onPlayStateChanged('Paused')\n");
        assertHas(bridge(activity, "play?commandId=13"), "  js: onPlayStateChanged('Playing')\n");
        // Seeks to 300 from the playing position; the seek to 301.5 below is only 1.5 s away,
        // under the 2 s limit, so the position stays 300.0.
        bridge(activity, "seekToPosition?commandId=14&position=300");
        assertHas(bridge(activity, "getPlaybackPositionSeconds?commandId=15"), "\"seconds\":\"300.0\"");
        // A seek to within 2 s of the position is dropped.
        bridge(activity, "seekToPosition?commandId=16&position=301.5");
        assertHas(bridge(activity, "getPlaybackPositionSeconds?commandId=17"), "\"seconds\":\"300.0\"");
        // liveNow moves to the end of the stream, so the position becomes the 600.0 duration.
        bridge(activity, "liveNow?commandId=18");
        assertHas(bridge(activity, "getPlaybackPositionSeconds?commandId=19"), "\"seconds\":\"600.0\"");
        assertHas(bridge(activity, "stop?commandId=20"), "  js: onPlayStateChanged('Closed')\n");
    }

    @Test
    public void listsAndSelectsTheTracksAndCaptions() throws Exception {
        MainActivity activity = launch();
        Start.bridge(activity, OPEN);
        // Audio tracks are answered once buffering has stopped, after play.
        assertEquals("{\"audioTracks\": [],\"success\": true,\"command\":\"getAudioTracks\",\"commandId\":\"10\"}",
                bridge(activity, "getAudioTracks?commandId=10").split("\n")[1].substring(2));
        assertHas(bridge(activity, "play?commandId=11"),
                "{\"audioTracks\":[\"fra\",\"eng\"],\"success\":true,\"command\":\"getAudioTracks\",\"commandId\":\"10\"}");
        assertHas(bridge(activity, "getSubtitleTracks?commandId=12"), "\"subtitleList\": [\"eng\",\"fra\"]");
        // The first track whose name holds the asked one is chosen; no match keeps the track.
        bridge(activity, "setAudio?commandId=13&audioTrack=fr");
        bridge(activity, "setAudio?commandId=14&audioTrack=de");
        assertHas(bridge(activity, "getCurrentAudio?commandId=15"), "\"currentAudioTrack\":\"fra\"");
        bridge(activity, "setSubtitleState?commandId=16&enabled=true");
        bridge(activity, "setSubtitle?commandId=17&subtitleTrack=fra");
        assertHas(bridge(activity, "getCurrentSubtitle?commandId=18"), "\"currentSubtitleTrack\":\"fra\"");
        bridge(activity, "setCC?commandId=19&enabled=true");
        assertHas(bridge(activity, "getCC?commandId=20"), "\"enabled\":\"true\"");
        bridge(activity, "stop?commandId=21");
    }

    @Test
    public void answersQueriesBeforeAndAfterPlayStartsAndReportsErrors() throws Exception {
        MainActivity activity = launch();
        // Without mediaId the open reports player error 110 and closes at once, and the next open
        // still works.
        String noMedia = Start.bridge(activity, OPEN.replace("mediaId=m1&", ""));
        assertHas(noMedia, "  js: onError({\"message\":\"(player error 110)\"})\n");
        assertHas(noMedia, "  js: onPlayStateChanged('Closed')\n");
        // The player (Telvinex) opens HLS and DASH URLs only.
        assertHas(Start.bridge(activity, OPEN.replace(".m3u8", ".mp4")), "  js: onError({\"message\":\"(player error 109)\"})\n");
        Start.bridge(activity, OPEN);
        assertHas(bridge(activity, "getPlayState?commandId=10"), "\"playState\":\"Paused\"");
        // Before play the duration answer is the bare value 0.0, read from line [1] with its
        // indent removed.
        assertEquals("0.0", bridge(activity, "getDurationSeconds?commandId=11").split("\n")[1].substring(2));
        // Program info fails before play; after play its duration is given in milliseconds, 600.0
        // s × 1000 = 600000.
        assertHas(bridge(activity, "getProgramInfo?commandId=12"), "{\"success\": false,");
        bridge(activity, "play?commandId=13");
        assertHas(bridge(activity, "getEndPositionSeconds?commandId=14"), "\"seconds\":\"600.0\"");
        assertHas(bridge(activity, "getTimeshiftEnabled?commandId=15"), "\"featureEnabled\":false");
        String program = bridge(activity, "getProgramInfo?commandId=16");
        assertHas(program, "\"duration\":\"600000\",\"success\": true");
        assertHas(program, "\"muid\":\"m1\"");
        bridge(activity, "stop?commandId=17");
    }

    @Test
    public void reportsThePlaybackMetricsOfTheSession() throws Exception {
        MainActivity activity = launch();
        // The final metrics reach the page through this onShellEvent callback.
        Start.bridge(activity, "bridge://analytics/onShellEvent?commandId=3&callback=onShellEvent");
        // With no player open the request fails with a reason, even though timeSinceStart=0 is
        // valid; leaving timeSinceStart out is refused as an invalid argument.
        assertHas(Start.bridge(activity, "bridge://analytics/getPeriodicPlaybackMetrics?commandId=4&timeSinceStart=0"),
                "\"success\":false,\"periodicPlaybackMetrics\":{\"reason\":\"Shell received analytics\\/getPeriodicPlaybackMetrics  when there is not an active player.\"}");
        assertHas(Start.bridge(activity, "bridge://analytics/getPeriodicPlaybackMetrics?commandId=5"),
                "\"reason\":\"invalid argument, timeSinceStart: it must be non-negative number\"");
        // The session id given here, s1, is carried into the final metrics that stop emits.
        Start.bridge(activity, "bridge://analytics/playbackSessionStarts?commandId=6&playbackSessionId=s1");
        Start.bridge(activity, OPEN);
        bridge(activity, "play?commandId=10");
        // The bitrate that the player reports once playing counts its time (the metrics read the wall clock).
        Thread.sleep(1500);
        // timeSinceStart=1 asks for the metrics gathered since play began about 1.5 s earlier.
        assertHas(Start.bridge(activity, "bridge://analytics/getPeriodicPlaybackMetrics?commandId=12&timeSinceStart=1"),
                "\"bitrateProfiles\":[2000000],\"averageBitrate\":2000000,");
        // The final metrics count the bitrate still playing since that report.
        Thread.sleep(1500);
        // The stop transcript holds both the closing metrics event, with termination Stopped, and
        // the session id s1.
        String stop = bridge(activity, "stop?commandId=11");
        assertHas(stop, "\"averageBitrate\":2000000,");
        assertHas(stop, "  js: onShellEvent({\"event\":\"mstv.analytics.ShellEventName.PLAYOUT_METRICS\"");
        assertHas(stop, "\"playoutMetrics\":{\"termination\":\"Stopped\"");
        assertHas(stop, "\"bitrateProfiles\":[2000000],\"stopPlayPosition\"");
        assertHas(stop, "\"playbackSessionId\":\"s1\"");
    }

    @Test
    public void keepsAnsweringAfterAnOpenWithoutAUserAndPlaysTheNextOpen() throws Exception {
        // Launched without launch(), so the environment has no user and only two callbacks are
        // registered.
        MainActivity activity = Start.launch(null);
        Start.bridge(activity, "bridge://videoPlayer/onPlayStateChanged?commandId=2&callback=onPlayStateChanged");
        Start.bridge(activity, "bridge://videoPlayer/onError?commandId=3&callback=onError");
        // The engine has no manager for an open without a user.
        assertHas(Start.bridge(activity, OPEN), "  js: onError({\"message\":\"(player error 100)\"})\n");
        // Here setEnvironment takes userId as a plain parameter rather than a JSON env value.
        Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=4&userId=u1");
        assertHas(Start.bridge(activity, OPEN), "  js: onPlayStateChanged('Buffering')\n");
        assertHas(bridge(activity, "play?commandId=10"), "  js: onPlayStateChanged('Playing')\n");
        bridge(activity, "stop?commandId=11");
    }

    @Test
    public void setsUpNetworkInHomeDetectionWhileTheStatusIsUnknown() throws Exception {
        MainActivity activity = launch();
        Start.bridge(activity, "bridge://shell/onInHomeStatusChanged?commandId=3&callback=onInHomeStatusChanged");
        // With a connectionUrl the setup succeeds, and no status callback fires while the status
        // is unknown.
        String detection = Start.bridge(activity, "bridge://shell/networkInHomeDetection?commandId=4&connectionUrl=127.0.0.1:9");
        assertHas(detection, "  js: window.Communicator.messageReceived({\"commandId\":\"4\",\"success\": true})\n");
        assertFalse(detection, detection.contains("onInHomeStatusChanged("));
        // Without connectionUrl the setup is refused.
        assertHas(Start.bridge(activity, "bridge://shell/networkInHomeDetection?commandId=5"), "{\"commandId\":\"5\",\"success\": false}");
        assertHas(Start.bridge(activity, "bridge://shell/networkInHomeDetection?commandId=6&connectionUrl=127.0.0.1:9"
                + "&connectionUrlAsFallback=true"), "{\"commandId\":\"6\",\"success\": true}");
        Start.bridge(activity, OPEN);
        assertHas(bridge(activity, "setAtHomeStatus?commandId=7&isAtHome=false"), "\"success\": true");
        bridge(activity, "stop?commandId=8");
    }

    @Test
    public void suspendsWithTheActivityAndReopensWhereItWas() throws Exception {
        MainActivity activity = launch();
        Start.bridge(activity, OPEN);
        bridge(activity, "play?commandId=10");
        bridge(activity, "seekToPosition?commandId=11&position=300");
        // Paused and resumed at once: the reopen waits for the pending stop, then plays on.
        String both = Start.lifecycle("lifecycle pause resume");
        assertHas(both, "  js: onPlayStateChanged('Closed')\n  js: onPlayStateChanged('Buffering')\n");
        assertHas(both, "  js: onPlaybackPositionChanged('300.0')\n  js: onPlayStateChanged('Playing')\n");
        // While suspended the page hears nothing; on resume it plays again.
        assertEquals("> lifecycle pause\n", Start.lifecycle("lifecycle pause"));
        assertHas(Start.lifecycle("lifecycle resume"), "  js: onPlayStateChanged('Playing')\n");
        assertHas(bridge(activity, "getPlaybackPositionSeconds?commandId=12"), "\"seconds\":\"300.0\"");
        bridge(activity, "stop?commandId=13");
    }
}

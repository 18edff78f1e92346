/*
 * Tests the cast manager against receiver messages, session events and commands without a Cast
 * device. ImcCastManager is one shared instance, so each test joins an ImcManager to it the way
 * the player joins one. A proxy listener records every callback in heard. Receiver messages go in
 * through UMCCastSenderChannel, and session events go through the framework's session listener,
 * which is read by reflection. Failures that the manager only logs are read back from the error
 * entries under its tag. The instance outlives each test, so every test ends by ending the session
 * and detaching.
 */
package com.cytetor.android.imc.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytetor.android.imc.IMCConf;
import com.cytetor.android.imc.ImcManager;
import com.cytetor.android.imc.ImcManagerListener;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import ericsson.tv.cloud.client.android.MainActivity;
import ericsson.tv.cloud.client.android.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies the Android classes and collects the log, so errors() can read what the
 * manager logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ImcCastManagerTest {

    /**
     * The channel's namespace: a message that arrives under any other namespace changes nothing,
     * as the first test shows.
     */
    private static final String NAMESPACE = "urn:x-cast:com.mediakind.cast.media";

    /**
     * getInstance returns the same object in every test, so state left here by one test is seen by
     * the next unless leaveNoSession clears it.
     */
    private final ImcCastManager cast = ImcCastManager.getInstance();
    /**
     * One entry per listener call, made of the method name and its arguments, for example
     * "onStateChanged[1]" or "onBitrateChanged[1600]".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The registration address is on the loopback host, so no outside service is contacted.
     */
    private final IMCConf conf = new IMCConf("http://127.0.0.1:9/reg", "owner1", "user1");

    /** An ImcManager joined to the cast manager as StreamPlayer joins it; heard records its listener. */
    private ImcManager joinedManager() {
        // A fresh manager per call; only its link to the shared cast manager ties it to the other
        // tests.
        ImcManager mgr = new ImcManager(RuntimeEnvironment.getApplication(), conf);
        // A dynamic proxy implements the whole listener interface, so each callback the manager
        // makes is recorded without writing a listener class.
        mgr.setListener((ImcManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ImcManagerListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
        // From here on, the cast manager forwards receiver states and session errors to this
        // manager's listener.
        mgr.setImcCastManager(cast);
        return mgr;
    }

    @After
    public void leaveNoSession() throws Exception {
        // Ends any session a test started; the framework passes a session, but the reset needs
        // none, and 0 is the error code given.
        sessions().onSessionEnded(null, 0);
        // Unjoins the manager, so the next test's joinedManager starts from an unjoined instance.
        cast.detatch();
    }

    @Test
    public void receiverEventsBecomeTheCastStateAndCommandsFollowIt() {
        joinedManager();
        // An inner class of the shared instance, so every message it receives updates that same
        // instance's state.
        ImcCastManager.UMCCastSenderChannel channel = cast.new UMCCastSenderChannel(NAMESPACE);

        // No play has started yet, so this only logs the first error line that the pattern below
        // expects.
        cast.pause();
        // State code 1 carries the track, subtitle, bandwidth and timeshift lists, which the
        // getters below return. Its current bandwidth reaches the listener as onBitrateChanged
        // before onStateChanged.
        channel.onMessageReceived(null, NAMESPACE, "{\"eventType\":\"onStateChanged\",\"eventData\":{\"stateCode\":1,"
                + "\"stateData\":{\"audioTracks\":[\"en\",\"fr\"],\"currentAudioTrack\":\"fr\",\"subtitleList\":[\"de\"],"
                + "\"currentSubTitle\":\"de\",\"bandwidthList\":[800,1600],\"currentBandwidth\":1600,\"timeshiftEnabled\":true}}}");
        // Positions arrive in seconds and are kept in milliseconds: 42.5 becomes 42500 and 3600
        // becomes 3600000.
        channel.onMessageReceived(null, NAMESPACE,
                "{\"eventType\":\"onVideoPositionChanged\",\"eventData\":{\"videoPosition\":42.5,\"videoDuration\":3600}}");
        // Another namespace, and a state code that the map lacks (seeking): nothing changes.
        channel.onMessageReceived(null, "urn:x-cast:other", "{\"eventType\":\"onStateChanged\",\"eventData\":{\"stateCode\":17}}");
        // Processing this message fails, and the manager logs it together with the message text,
        // which the pattern matches through "stateCode":5.
        channel.onMessageReceived(null, NAMESPACE, "{\"eventType\":\"onStateChanged\",\"eventData\":{\"stateCode\":5}}");

        assertArrayEquals(new String[] {"en", "fr"}, cast.getAudioTracks());
        assertEquals("fr", cast.getCurrentAudio());
        assertArrayEquals(new String[] {"de"}, cast.getSubtitles());
        assertArrayEquals(new Integer[] {800, 1600}, cast.getBandwidthList());
        assertTrue(cast.isTimeshiftEnabled());
        assertEquals(42500, cast.getVideoPosition());
        assertEquals(3600000, cast.getVideoDuration());
        // Only two calls were heard: the message under the other namespace and the one with code 5
        // reached no listener.
        assertEquals(Arrays.asList("onBitrateChanged[1600]", "onStateChanged[1]"), heard);

        // With no session there is no message bus, so the seek command is logged as not sent
        // instead of throwing.
        cast.seek(42);
        // Code 17 from the receiver reaches the listener as state 16, as heard shows.
        channel.onMessageReceived(null, NAMESPACE, "{\"eventType\":\"onStateChanged\",\"eventData\":{\"stateCode\":17}}");
        // After that state no play counts as started, so pause logs the same error as before play
        // started.
        cast.pause();
        assertEquals(Arrays.asList("onBitrateChanged[1600]", "onStateChanged[1]", "onStateChanged[16]"), heard);
        String errors = errors();
        // (?s) lets .* run across line breaks. The four errors must appear in exactly this order.
        assertTrue(errors, errors.matches("(?s)pause requested before IMC_STATE_PLAY_STARTED!\n"
                + "onMessageReceived, failed to process .*\"stateCode\":5.*"
                + "The Cast message bus is unavailable! Message not sent\n"
                + "pause requested before IMC_STATE_PLAY_STARTED!\n"));
    }

    @Test
    public void sessionEventsReachTheJoinedManager() throws Exception {
        joinedManager();

        // Before any session this init fails, and the listener hears error 60001.
        cast.init(conf, true);
        // A failed start reaches the listener as error 100, with the framework's code 15 in the
        // message.
        sessions().onSessionStartFailed(null, 15);
        sessions().onSessionStarted(null, "session1");
        // Once a session has started, a second init raises no error on the listener. It does try
        // to send, and with no message bus that send is logged last.
        cast.init(conf, true);

        assertEquals(Arrays.asList("onError[60001, Cannot init Cast manager, device is not ready!]",
                "onError[100, Failed to start cast session, e:15]"), heard);
        assertTrue(errors(), errors().endsWith("The Cast message bus is unavailable! Message not sent\n"));
    }

    /** The session has started (as CastContext reports it) before the page opens the video. */
    @Test
    public void aVideoOpenedInAStartedSessionPlaysOnTheReceiver() throws Exception {
        // The whole app is launched, so the video is opened through the page bridge just as the
        // web page opens it.
        MainActivity activity = Start.launch(MainActivity.class, null);
        // Sets a user id in the environment (URL-encoded JSON), so the configuration, and with it
        // the player's manager, can be made.
        Start.bridge(activity, "bridge://devTools/setEnvironment?commandId=1&env=%7B%22userId%22%3A%22u1%22%7D");
        // The session has started before setDataSource, so the opened video is sent to the
        // receiver.
        sessions().onSessionStarted(null, "session1");
        ImcCastManager.UMCCastSenderChannel channel = cast.new UMCCastSenderChannel(NAMESPACE);

        Start.bridge(activity, "bridge://videoPlayer/setDataSource?commandId=2&mediaId=m1&ownerId=o1"
                + "&hostId=127.0.0.1:9&cdnURL=http://127.0.0.1:9/cdn/m1.m3u8&isLive=false");
        // The receiver reports play started, with empty lists, so the pause below is no longer
        // refused as too early.
        channel.onMessageReceived(null, NAMESPACE, "{\"eventType\":\"onStateChanged\",\"eventData\":{\"stateCode\":1,"
                + "\"stateData\":{\"audioTracks\":[],\"subtitleList\":[],\"bandwidthList\":[],\"currentBandwidth\":0,\"timeshiftEnabled\":false}}}");
        // Splitting on the marker yields one more piece than there are markers, so only the
        // difference to the later count matters.
        int sent = errors().split("Message not sent").length;
        Start.bridge(activity, "bridge://videoPlayer/pause?commandId=3");
        // The receiver's end of play (leaves no play started for the next test).
        channel.onMessageReceived(null, NAMESPACE, "{\"eventType\":\"onStateChanged\",\"eventData\":{\"stateCode\":17}}");

        // The pause went to the receiver as exactly one command, and with no message bus it left
        // exactly one more "Message not sent" line.
        assertEquals(errors(), sent + 1, errors().split("Message not sent").length);
    }

    /** The session listener that the cast framework calls. */
    @SuppressWarnings("unchecked")
    private SessionManagerListener<CastSession> sessions() throws Exception {
        // The listener field is private, so it is read by reflection and called in the way the
        // cast framework would call it.
        Field field = ImcCastManager.class.getDeclaredField("mSessionManagerListener");
        field.setAccessible(true);
        return (SessionManagerListener<CastSession>) field.get(cast);
    }

    /**
     * Joins the error-level messages logged under the cast manager's tag, one per line, oldest
     * first.
     */
    private static String errors() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ImcCastManager")) {
            if (item.type == android.util.Log.ERROR) {
                out.append(item.msg).append('\n');
            }
        }
        return out.toString();
    }
}

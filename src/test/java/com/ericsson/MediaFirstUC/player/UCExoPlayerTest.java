/*
 * Serves a static two-track DASH manifest from a loopback HttpServer and drives the IMC client
 * against it. After init, the listener proxy opens the media once init completes and attaches the
 * player's SurfaceView to the activity's video frame. await idles the main looper until client
 * callbacks in heard and engine callbacks in the "Engine" log show the stream ready, its tracks
 * and its transfers. reset then waits for "onStateChanged[16]".
 */
package com.ericsson.MediaFirstUC.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cytetor.android.imc.IMCConf;
import com.cytetor.android.imc.ImcManager;
import com.cytetor.android.imc.ImcManagerListener;
import com.sun.net.httpserver.HttpServer;

import ericsson.tv.cloud.client.android.MainActivity;
import ericsson.tv.cloud.client.android.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** ExoPlayer, made by the engine's stand-in for an IMC client that names it, on a DASH stream from a CDN on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UCExoPlayerTest {

    /** Two tracks, 600 s; its segments are not there. */
    private static final String MANIFEST = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT600S\" minBufferTime=\"PT2S\""
            + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"><Period>\n"
            + "<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.4d401f\"><Representation id=\"v1\" bandwidth=\"2000000\" width=\"1280\" height=\"720\">"
            + "<SegmentTemplate initialization=\"v1-init.mp4\" media=\"v1-$Number$.m4s\" duration=\"4\" startNumber=\"1\"/></Representation></AdaptationSet>\n"
            + "<AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" lang=\"eng\"><Representation id=\"a1\" bandwidth=\"128000\" audioSamplingRate=\"48000\">"
            + "<SegmentTemplate initialization=\"a1-init.mp4\" media=\"a1-$Number$.m4s\" duration=\"4\" startNumber=\"1\"/></Representation></AdaptationSet>\n"
            + "</Period></MPD>\n";

    /**
     * Synchronized because the proxy may be called off the test thread.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer cdn;

    @Before
    public void cdn() throws Exception {
        // Each request to the manifest's path gets the manifest, whatever its body.
        cdn = PlayerManagerTest.serve("/vod/m1.mpd", request -> MANIFEST.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void done() {
        // stop(0) closes at once, without waiting for exchanges in progress.
        cdn.stop(0);
    }

    /** Idles the main looper until condition holds, 10 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // On timeout it simply returns, so callers assert the condition afterwards.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean engineHeard(String callback) {
        // True when any Engine log message contains the callback's name.
        return ShadowLog.getLogsForTag("Engine").stream().anyMatch(item -> item.msg.contains(callback));
    }

    @Test
    public void opensTheStreamAndReportsItsStateTracksAndTransfers() throws Exception {
        MainActivity activity = Start.launch(MainActivity.class, null);
        String host = "http://127.0.0.1:" + cdn.getAddress().getPort();
        // A one-element array lets the proxy's lambda reach the manager, which is made after the
        // proxy.
        ImcManager[] imc = new ImcManager[1];
        // The client: it opens the media once the engine is ready and shows the player's surface.
        ImcManagerListener client = (ImcManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ImcManagerListener.class}, (proxy, method, args) -> {
                    // Each call is recorded as its name with its arguments appended, e.g.
                    // onStateChanged[16]; a call without arguments is just its name, e.g.
                    // onPlayReady.
                    heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    if (method.getName().equals("onInitCompleted")) {
                        imc[0].createPlayer(0, "m1", "", "", null);
                    } else if (method.getName().equals("onSurfaceViewCreated")) {
                        // The surface is added on the UI thread, where the view tree must be
                        // changed.
                        activity.runOnUiThread(() -> ((ViewGroup) activity.findViewById(com.tangerineglobal.start.tv.R.id.videoframe))
                                .addView((SurfaceView) args[0]));
                    }
                    return null;
                });
        // The CDN's address serves both as the first argument and as the base of the manifest URL.
        imc[0] = new ImcManager(activity, new IMCConf(host, host + "/vod/m1.mpd", "o1", "u1", 0, "", 0, 0, 0));
        imc[0].setListener(client);
        imc[0].setProperty("IMC_PROPERTY_PLAYER", 0);
        // The listener and property are set before init, which starts the chain of callbacks
        // above.
        imc[0].init();
        // The three signals arrive asynchronously, so they are awaited together and then asserted
        // one by one.
        await(() -> heard.contains("onPlayReady") && engineHeard("UMC_PLAYER_CB_THROUGHPUT_SAMPLES") && engineHeard("UMC_PLAYER_CB_TRACKS_CHANGED"));
        assertTrue(heard.toString(), heard.contains("onPlayReady"));
        assertTrue(heard.toString(), heard.stream().anyMatch(call -> call.startsWith("onSurfaceViewCreated")));
        for (String callback : new String[] {"UMC_PLAYER_CB_BUFFERING_START", "UMC_PLAYER_CB_TRACKS_CHANGED",
                "UMC_PLAYER_CB_BYTES_TRANSFERRED", "UMC_PLAYER_CB_THROUGHPUT_SAMPLES"}) {
            assertTrue(callback, engineHeard(callback));
        }
        // After reset the test waits for onStateChanged with 16 as its argument.
        imc[0].reset();
        await(() -> heard.contains("onStateChanged[16]"));
    }
}

/*
 * Launches a shell activity, makes EnginePlayer objects that each get an id and a listener
 * recording into heard, and runs each open, play, pause, seek, stop and release through onEngine.
 * onEngine keeps idling the main looper while the call runs on the engine's thread. Each test then
 * checks the class of player that open returned and the resulting ShadowTvView state, release
 * flags or ordered callback names. Each test starts in web-shell mode with no main activity; done
 * restores the SDK flag and clears the Iwedia flag.
 */
package com.ericsson.MediaFirstUC.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.ericsson.MediaFirstUC.core.C;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.core.R;
import com.ericsson.MediaFirstUC.core.UCShellActivity;

import ericsson.tv.cloud.client.android.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.UnaryOperator;

/** The web shell's players, made and driven through PlayerManager by the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {

    /**
     * Read when the test instance is made, before webShell changes it, and put back in done.
     */
    private final boolean sdk = NativeHelper.isSdk();
    /**
     * Synchronized because player callbacks may arrive on threads other than the test's.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final EnginePlayer.Listener engine = hearing(heard);

    /** What the engine hears from its player, into heard: the callbacks by name, the errors by code. */
    static EnginePlayer.Listener hearing(List<String> heard) {
        return new EnginePlayer.Listener() {
            @Override
            public void onPlayerCallback(int type, String extra, Object obj) {
                // type indexes EUMCPlayerCbType and the common prefix is cut, so
                // UMC_PLAYER_CB_PLAY_READY is heard as PLAY_READY.
                heard.add(C.EUMCPlayerCbType.values()[type].name().substring("UMC_PLAYER_CB_".length()));
            }

            @Override
            public void onPlayerError(int code, String message, String extra) {
                heard.add("error " + code);
            }
        };
    }

    /** A server on this machine that answers each request at path with what answer makes of its body. */
    static HttpServer serve(String path, UnaryOperator<byte[]> answer) throws IOException {
        // Port 0 picks a free port; a backlog of 0 leaves it to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = answer.apply(exchange.getRequestBody().readAllBytes());
            // The length is the answer's size; to HttpServer a length of 0 means a chunked body,
            // so an empty answer goes out chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A TV's web shell: its channels come in through one TV input. */
    public static class TvShell extends UCShellActivity {
        @Override
        public String getInputIdForSelectedChannel(long channel) {
            // Every channel maps to input "tuner", which heads the view's state in the checks
            // below.
            return "tuner";
        }
    }

    @Before
    public void webShell() {
        NativeHelper.setIsSdk(false);
        Helper.setMainActivity(null);
    }

    @After
    public void done() {
        // Set by the Iwedia test and cleared so that later tests get the default choice of player.
        Helper.setHasIwediaPlayer(false);
        NativeHelper.setIsSdk(sdk);
    }

    /** Runs call on the engine's thread, as it blocks on the main thread's work, and lets that settle; 20 s at most. */
    static <T> T onEngine(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        EnginePlayer.run(task);
        // Each round fails once past the 20 s deadline, runs the main looper's pending work, then
        // waits 10 ms for the result; a call that throws surfaces through task.get as an
        // ExecutionException.
        for (long end = System.nanoTime() + 20_000_000_000L; ; ) {
            assertTrue("the engine is still at work", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T result = task.get(10, TimeUnit.MILLISECONDS);
                Start.settle();
                return result;
            } catch (TimeoutException notYet) {
                // the main thread has more to do for it
            }
        }
    }

    @Test
    public void tvInputTunesTheChannelAndPausesAgainAfterAResume() throws Exception {
        TvShell shell = Start.launch(TvShell.class, null);
        EnginePlayer tv = new EnginePlayer(41, null, engine);
        BasePlayer player = onEngine(() -> tv.open(PlayerManager.PLAYER_TYPES.UMC_PLAYER_TVINPUT.ordinal(), "5", Collections.emptyMap()));
        assertTrue(player instanceof UCTVInputPlayer);
        assertEquals(0, (int) onEngine(tv::play));
        // The TvView is the video frame's first child, and its shadow holds the session state.
        ShadowTvView view = Shadow.extract(((ViewGroup) shell.findViewById(R.id.videoframe)).getChildAt(0));
        assertEquals("tuner content://android.media.tv/channel/5 playing volume 1.0", view.getState());
        onEngine(tv::pause);
        assertEquals("tuner content://android.media.tv/channel/5 paused volume 1.0", view.getState());
        // A play after the pause, then a second pause, must leave the view paused again.
        onEngine(tv::play);
        onEngine(tv::pause);
        assertEquals("tuner content://android.media.tv/channel/5 paused volume 1.0", view.getState());
        onEngine(tv::release);
    }

    @Test
    public void aPipReleasedFirstLeavesTheMainPlayerToItsOwnRelease() throws Exception {
        Start.launch(UCShellActivity.class, null);
        int tvStack = PlayerManager.PLAYER_TYPES.UMC_PLAYER_TVSTACK.ordinal();
        EnginePlayer main = new EnginePlayer(51, null, engine);
        EnginePlayer pip = new EnginePlayer(52, null, engine);
        BasePlayer full = onEngine(() -> main.open(tvStack, "dvb://1", Collections.emptyMap()));
        BasePlayer small = onEngine(() -> pip.openPip(tvStack, 1, 10, 10, 320, 180, "dvb://2", Collections.emptyMap()));
        assertTrue(full instanceof UCTvStackPlayer && small instanceof UCTvStackPlayerPip);
        assertEquals(0, (int) onEngine(main::play));
        // The PiP is released before the main player, and both must still end released.
        onEngine(pip::release);
        onEngine(main::release);
        assertTrue(small.isReleased());
        assertTrue(full.isReleased());
    }

    @Test
    public void iwediaPlaysPausesAndSeeksThroughTheBoxService() throws Exception {
        Start.launch(UCShellActivity.class, null);
        // With this flag set, opening the EXOPLAYER type yields an IwediaPlayer, as checked below.
        Helper.setHasIwediaPlayer(true);
        EnginePlayer box = new EnginePlayer(61, null, engine);
        BasePlayer player = onEngine(() -> box.open(PlayerManager.PLAYER_TYPES.UMC_PLAYER_EXOPLAYER.ordinal(),
                "http://127.0.0.1:9/vod/m1.mpd", Collections.emptyMap()));
        assertTrue(player instanceof IwediaPlayer);
        onEngine(box::play);
        onEngine(box::pause);
        onEngine(() -> box.seekTo(30000));
        onEngine(box::play);
        onEngine(box::stop);
        onEngine(box::release);
        // Each of the six steps before release adds one callback in call order; release adds none,
        // and no error code is heard.
        assertEquals("[PLAY_READY, PLAY_STARTED, PLAY_PAUSED, SEEK_COMPLETE, PLAY_STARTED, PLAY_STOPPED]", heard.toString());
    }
}

/*
 * Drives the media player wrapper through PlayerManager with EnginePlayer. Each call runs through
 * PlayerManagerTest.onEngine, and each listener event is recorded in heard. Setup turns SDK mode
 * off, clears the main activity, launches UCShellActivity and starts a local LicenceServer;
 * teardown stops that server and restores the SDK flag. One test covers HLS playback, a chunk
 * warning event, licence relay through the DRM delegate, subtitle colour and opacity, and refusal
 * of other URLs. The other covers DASH with and without hardware decoding.
 */
package com.ericsson.MediaFirstUC.player;

import static com.ericsson.MediaFirstUC.player.PlayerManagerTest.onEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.core.UCShellActivity;
import com.ericsson.MediaFirstUC.player.telvinex.WidevineEntitlementHandoffDelegateImpl;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianPlayer;
import com.obmelia.drm.agent.downloadable.custodian.android.LicenceServer;
import com.obmelia.drm.agent.downloadable.custodian.android.RightsStatus;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import ericsson.tv.cloud.client.android.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Telvinex player of the web shell, made and driven through PlayerManager by the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UCTelviNexPlayerTest {

    /**
     * The ordinal of this enum constant is the player type passed to open.
     */
    private static final int TELVINEX = PlayerManager.PLAYER_TYPES.UMC_PLAYER_TELVINEX.ordinal();

    /**
     * Saved because webShell forces SDK mode off, and done() puts the flag back.
     */
    private final boolean sdk = NativeHelper.isSdk();
    /**
     * Synchronized so that adding an event and reading the list in the assertions do not
     * interleave.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final EnginePlayer.Listener engine = PlayerManagerTest.hearing(heard);
    private LicenceServer licences;

    @Before
    public void webShell() throws Exception {
        NativeHelper.setIsSdk(false);
        Helper.setMainActivity(null);
        Start.launch(UCShellActivity.class, null);
        licences = new LicenceServer();
    }

    @After
    public void done() {
        licences.stop();
        NativeHelper.setIsSdk(sdk);
    }

    @Test
    public void playsHlsRelaysItsLicenceRequestStylesItsSubtitlesAndRefusesOtherUrls() throws Exception {
        // The licence URL given here is where the engine side takes the player's licence requests.
        EnginePlayer hls = new EnginePlayer(71, licences.url("/licence"), engine);
        UCTelviNexPlayer player = (UCTelviNexPlayer) onEngine(() -> hls.open(TELVINEX, "http://127.0.0.1:9/vod/m1.m3u8", Collections.emptyMap()));
        onEngine(hls::play);
        onEngine(() -> hls.seekTo(42000));
        // The whole event sequence is compared, so both a missing event and a change in order
        // fail.
        assertEquals("[PLAY_READY, PLAY_STARTED, VIDEO_BITRATE_CHANGED, BUFFERING_END, SEEK_COMPLETE]", heard.toString());

        // The native player's chunk warnings carry their chunk as a parcel.
        Parcel chunk = Parcel.obtain();
        // The parcel holds an int, then the base URL and the chunk name, in the order the player
        // reads them.
        chunk.writeInt(0);
        chunk.writeString("http://127.0.0.1:9/vod/");
        chunk.writeString("m1-7.ts");
        // onVOEventInternal is not public, so it is called by reflection with the event code, the
        // values 2 and 0, and the parcel; the log line then shows "2 0".
        ReflectionHelpers.callInstanceMethod(player.mediaPlayer, "onVOEventInternal", ClassParameter.from(int.class, 33554512),
                ClassParameter.from(long.class, 2L), ClassParameter.from(long.class, 0L), ClassParameter.from(Object.class, chunk));
        onEngine(() -> null);
        assertTrue(ShadowLog.getLogsForTag("UCTelviNexEventHandler").stream()
                .anyMatch(log -> log.msg.equals("onVOEvent, VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING, 2 0")));

        // The DRM agent hands the licence request to the player; the engine takes it to the licence server.
        WidevineEntitlementHandoffDelegateImpl agent = new WidevineEntitlementHandoffDelegateImpl();
        agent.setVOInterface(player);
        EntitlementResponse response = new EntitlementResponse();
        // The licence server answers "licence for " followed by the request body, so the challenge
        // comes back inside the answer.
        assertEquals(CustodianError.SUCCESS, agent.acquireRights(null, new EntitlementRequest("challenge".getBytes(StandardCharsets.ISO_8859_1)), response));
        assertEquals("licence for challenge", new String(response.getEntitlementResponseData(), StandardCharsets.ISO_8859_1));
        // Interrupted while it waits, the request is cancelled and the thread stays interrupted.
        Thread.currentThread().interrupt();
        assertEquals(CustodianError.OPERATION_CANCELLED, agent.acquireRights(null, new EntitlementRequest("challenge".getBytes(StandardCharsets.ISO_8859_1)), new EntitlementResponse()));
        // Thread.interrupted() both checks and clears the flag, so the test thread is not left
        // interrupted.
        assertTrue(Thread.interrupted());

        // Opacity is 0 to 100; more is fully opaque.
        PlayerManager.getInstance().setSubtitleFontColor(player, 0x00ff00);
        // The colour has no alpha of its own. Opacity 150 is above 100 and gives alpha 0xff;
        // opacity 50 gives 0x7f, which is 127 of 255.
        PlayerManager.getInstance().setSubtitleFontOpacity(player, 150);
        assertEquals(0xff00ff00, player.captionStyle.getFontColor());
        PlayerManager.getInstance().setSubtitleFontOpacity(player, 50);
        assertEquals(0x7f00ff00, player.captionStyle.getFontColor());

        onEngine(hls::release);

        // Only HLS and DASH URLs open.
        EnginePlayer file = new EnginePlayer(72, null, engine);
        onEngine(() -> file.open(TELVINEX, "http://127.0.0.1:9/vod/m1.mp4", Collections.emptyMap()));
        // contains is used because the refused open may come with other events; heard.toString()
        // is the failure message.
        assertTrue(heard.toString(), heard.contains("error 109"));
        onEngine(file::release);
    }

    @Test
    public void playsDashWithTheDrmAgentWhoseLicenceRequestGoesThroughTheEngine() throws Exception {
        // Hardware decoding asks for the device's Widevine (MediaDrm), which this device has not.
        EnginePlayer hardware = new EnginePlayer(73, licences.url("/licence"), engine);
        // Without IMC_PROPERTY_HW_ACCELERATION the player takes the hardware path, and the only
        // event heard is error 115.
        onEngine(() -> hardware.open(TELVINEX, "http://127.0.0.1:9/vod/m2.mpd", Collections.emptyMap()));
        assertEquals("[error 115]", heard.toString());
        onEngine(hardware::release);

        // The agent's own Widevine: it initialises, and as the player opens, its licence request
        // goes through the player and the engine to the licence server.
        heard.clear();
        EnginePlayer dash = new EnginePlayer(74, licences.url("/licence"), engine);
        // Setting IMC_PROPERTY_HW_ACCELERATION to 0 selects the DRM agent's own path instead of
        // hardware decoding.
        UCTelviNexPlayer player = (UCTelviNexPlayer) onEngine(() -> dash.open(TELVINEX, "http://127.0.0.1:9/vod/m2.mpd",
                Collections.singletonMap("IMC_PROPERTY_HW_ACCELERATION", 0)));
        onEngine(dash::play);
        assertEquals("[PLAY_READY, PLAY_STARTED, VIDEO_BITRATE_CHANGED, BUFFERING_END]", heard.toString());
        // Here the challenge the licence server received is the manifest URL.
        assertEquals("[licence for http://127.0.0.1:9/vod/m2.mpd]", licences.answered().toString());
        assertTrue(ShadowLog.getLogsForTag("custodian").stream()
                .anyMatch(log -> log.msg.equals("Acquired rights operation finished event: SUCCESS")));
        CustodianPlayer agent = (CustodianPlayer) player.mediaPlayer;
        assertEquals(RightsStatus.UNKNOWN, agent.getContentInfo().mRightsStatus);
        // deleteRightsAsync returns a future; get() waits for it, after which the rights status
        // moves from UNKNOWN to NO_RIGHTS.
        assertEquals(CustodianError.SUCCESS, agent.deleteRightsAsync(null).get().mCustodianError);
        assertEquals(RightsStatus.NO_RIGHTS, agent.getContentInfo().mRightsStatus);
        onEngine(dash::release);
        // Closed with the player.
        assertEquals(CustodianError.INVALID_STATE, assertThrows(CustodianException.class, agent::getContentInfo).getCustodianError());
    }
}

package com.ericsson.MediaFirstUC.mediasession;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.core.UCShellActivity;
import com.ericsson.MediaFirstUC.player.BasePlayer;
import com.ericsson.MediaFirstUC.player.PlayerManager;

import ericsson.tv.cloud.client.android.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine makes a player through PlayerManager; the media session shows its state to controllers. */
@RunWith(RobolectricTestRunner.class)
public class UCMediaSessionServiceTest {

    /** The process's own kind, given back afterwards. */
    private final boolean sdk = NativeHelper.isSdk();

    /**
     * The session helper is torn down first, so each test connects to a session made for its own
     * player.
     */
    @Before
    public void freshHost() {
        // The web shell's engine is the app itself, not an SDK inside one.
        NativeHelper.setIsSdk(false);
        UCMediaSessionServiceHelper.getInstance().deinitialize();
        Helper.setMainActivity(null);
    }

    @After
    public void done() {
        // Players are released before the host is reset, while the host kind they were made under
        // still holds.
        PlayerManager.getInstance().deinitialize();
        freshHost();
        // This comes after freshHost, which leaves the kind as the web shell's.
        NativeHelper.setIsSdk(sdk);
    }

    @Test
    public void showsThePlayerMadeByTheEngineToMediaControllers() throws Exception {
        UCShellActivity shell = Start.launch(UCShellActivity.class, null);
        PlayerManager.getInstance().initialize(shell);
        // Runs what initialize posted to the main thread before a player is made.
        shadowOf(Looper.getMainLooper()).idle();
        BasePlayer player = PlayerManager.getInstance().createPlayer(77, PlayerManager.PLAYER_TYPES.UMC_PLAYER_TVINPUT.ordinal());

        // A controller of the system's, as the TV's remote or launcher would connect.
        MediaBrowserCompat browser = new MediaBrowserCompat(shell, new ComponentName(shell, UCMediaSessionService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect is asynchronous: the token is only there once the main looper has delivered the
        // connection.
        shadowOf(Looper.getMainLooper()).idle();
        MediaControllerCompat controller = new MediaControllerCompat(shell, browser.getSessionToken());
        // The session took the player as it was made: paused at its position.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // The expected position is read from the player itself, so the test holds whatever
        // position a new player starts at.
        assertEquals(player.doGetCurrentPosition(), controller.getPlaybackState().getPosition());
    }
}

/*
 * Checks that StreamPlayer recovers when its controller's callbacks throw. An anonymous controller
 * throws from userId() while noUser is set, and from the engine-error callback, and records each
 * message the player reports to the page. setDataSource first fails and leaves the player in
 * Error. After the next setup, prepareAsync fails and leaves it Idle. A full open then reaches
 * Prepared once Start.settle() has run.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import com.tangerineglobal.start.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {

    @Test
    public void aFailureInsideSetDataSourceOrPrepareAsyncIsReportedAndThePlayerOpensAgain() {
        MainActivity activity = Start.launch(null);
        // A one-element array, so the test can clear the flag that the anonymous class reads.
        final boolean[] noUser = {true};
        final StringBuilder errors = new StringBuilder();
        // A controller that throws where the player asks it for the user and where the engine's
        // error reaches it, and that records the errors reported to the page.
        StreamPlayerController controller = new StreamPlayerController(activity, (RelativeLayout) activity.findViewById(R.id.videoframe), activity) {
            @Override
            public String userId() {
                if (noUser[0]) {
                    throw new IllegalStateException("no user");
                }
                return "u1";
            }

            @Override
            public boolean onError(StreamPlayer mp, int what, int extra, String errorEventData) {
                throw new IllegalStateException("error " + what);
            }

            @Override
            protected void onError(String inError, String inErrorEventData) {
                errors.append(inError).append('\n');
            }

            @Override
            protected void onPlaybackErrorMessage(String message) {
                errors.append(message).append('\n');
            }
        };
        StreamPlayer player = controller.activePlayer;
        player.setup();
        // userId() throws here, so setDataSource returns false and reports an internal error.
        assertFalse(player.setDataSource("m1", "o1", "http://127.0.0.1:9", null, false, false, 0, null, null, null, false));
        assertEquals(StreamPlayer.PlayerState.Error, player.getState());

        // The engine refuses an empty owner in init; reporting it throws inside prepareAsync.
        noUser[0] = false;
        player.setup();
        assertTrue(player.setDataSource("m1", "", "http://127.0.0.1:9", null, false, false, 0, null, null, null, false));
        // The empty owner makes the engine report error 111; the overriding handler throws, so
        // prepareAsync returns false and the state falls back to Idle.
        assertFalse(player.prepareAsync());
        assertEquals(StreamPlayer.PlayerState.Idle, player.getState());
        // Exactly two messages, in the order of the two failures.
        assertEquals("Internal error: Exception in setDataSource with m1: no user\n"
                + "Exception caught initializing the player: error 111\n", errors.toString());
        assertTrue(player.setDataSource("m1", "o1", "http://127.0.0.1:9", "http://127.0.0.1:9/m1.m3u8", false, false, 0, null, null, null, false));
        assertTrue(player.prepareAsync());
        // Lets pending work finish before the state is read.
        Start.settle();
        assertEquals(StreamPlayer.PlayerState.Prepared, player.getState());
    }
}

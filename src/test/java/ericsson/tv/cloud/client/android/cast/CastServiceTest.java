/*
 * Checks under Robolectric that a CastService which is only created and bound, never started,
 * reports NO_DEVICES_AVAILABLE as its connection state.
 */
package ericsson.tv.cloud.client.android.cast;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.cast.framework.CastState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastServiceTest {

    @Test
    public void aServiceThatIsOnlyBoundAnswersTheConnectionState() {
        // Robolectric drives the lifecycle here: create() runs onCreate, bind() runs onBind, and
        // get() returns the service instance to query.
        CastService service = Robolectric.buildService(CastService.class, new Intent()).create().bind().get();

        assertEquals(CastState.NO_DEVICES_AVAILABLE, service.getConnectionState());
    }
}

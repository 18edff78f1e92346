/*
 * Feeds UCExoBandwidthMeter whole transfers through its listener calls and moves the clock by each
 * transfer's time between start and end. It checks the estimate before any counted sample, after a
 * 1 MiB sample, and on both reads after an initial estimate is set.
 */
package com.ericsson.MediaFirstUC.player;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.DataSpec;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UCExoBandwidthMeterTest {

    private final DataSpec spec = new DataSpec(Uri.parse("http://127.0.0.1/segment"));

    private void transfer(UCExoBandwidthMeter meter, int bytes, long millis) {
        meter.onTransferStart(null, spec, true);
        meter.onBytesTransferred(null, spec, true, bytes);
        // The clock moves between start and end so that the meter sees millis spent on the bytes.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + millis);
        meter.onTransferEnd(null, spec, true);
    }

    @Test
    public void estimatesFromLargeTransfersAndCapsOnceByTheInitialEstimate() {
        UCExoBandwidthMeter meter = new UCExoBandwidthMeter();

        // A sample of 64 KiB or less does not count.
        transfer(meter, 64 * 1024, 3000);
        assertEquals(-1, meter.getBitrateEstimate());

        // 1 MiB in 2 s: 4,194,304 bits per second.
        transfer(meter, 1024 * 1024, 2000);
        assertEquals(4194304, meter.getBitrateEstimate());

        meter.setBitrateInitialEstimate(3000000);
        assertEquals(3000000, meter.getBitrateEstimate());
        assertEquals(3000000, meter.getBitrateEstimate());
    }
}

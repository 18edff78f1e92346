package com.ericsson.MediaFirstUC.player;

import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.SlidingPercentile;

/**
 * A {@link BandwidthMeter} that provides a bitrate estimate based on the rate of data transfer,
 * optionally weighted by transfer durations.
 * <p>
 * By default, this implementation maintains a sliding window percentile that calculates a bitrate
 * estimate by geometrically weighting samples based on the square root of their size. The
 * implementation takes an optional maximum weight, which is a positive integer that limits the
 * sliding window such that no individual sample can be larger than its value.
 */
public final class UCExoBandwidthMeter implements BandwidthMeter, TransferListener {
    private static String TAG = "UCExoBandwidthMeter";
    /** The default maximum weight for the sliding window. */
    private static final int DEFAULT_MAX_WEIGHT = 2000;

    /**
     * An estimate is published only once the running totals reach 512 KiB (524,288 bytes) or 2000
     * ms. A sample must exceed 64 KiB (65,536 bytes) to count at all.
     */
    private static final int BYTES_TRANSFERRED_FOR_ESTIMATE = 512 * 1024;
    private static final int BYTES_TRANSFERRED_FOR_SAMPLE = 64 * 1024;
    private static final int ELAPSED_MILLIS_FOR_ESTIMATE = 2000;

    private final BandwidthMeter.EventListener.EventDispatcher eventDispatcher = new BandwidthMeter.EventListener.EventDispatcher();
    private final SlidingPercentile slidingPercentile;
    private final Clock clock;

    /**
     * -1 means no initial estimate is pending.
     */
    private long initialEstimate = -1;

    private int streamCount;
    private long sampleStartTime;
    private long sampleBytesTransferred;

    private long totalElapsedTimeMs;
    private long totalBytesTransferred;
    private long bitrateEstimate;

    /**
     * Creates a bandwidth meter with default parameters.
     */
    public UCExoBandwidthMeter() {
        this(null, null);
    }

    /**
     * Creates a bandwidth meter with default parameters.
     *
     * @param eventHandler A handler for delivering events to listener.
     * @param eventListener A listener for events.
     */
    public UCExoBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this(eventHandler, eventListener, DEFAULT_MAX_WEIGHT);
    }

    /**
     * Creates a bandwidth meter with a specified maximum weight for the sliding window.
     *
     * @param eventHandler A handler for delivering events to listener.
     * @param eventListener A listener for events.
     * @param maxWeight The maximum weight for the sliding window.
     */
    public UCExoBandwidthMeter(Handler eventHandler, EventListener eventListener, int maxWeight) {
        this(eventHandler, eventListener, maxWeight, Clock.DEFAULT);
    }

    public UCExoBandwidthMeter(Handler eventHandler, EventListener eventListener, int maxWeight,
                               Clock clock) {
        if (eventHandler != null && eventListener != null) {
            addEventListener(eventHandler, eventListener);
        }
        slidingPercentile = new SlidingPercentile(maxWeight);
        this.clock = clock;
        // -1 until the first estimate is computed.
        bitrateEstimate = -1;
        streamCount = 0;
    }

    // Thread safe set and get of initial estimate
    public synchronized void setBitrateInitialEstimate(long initialBitrate) {
        initialEstimate = initialBitrate;
    }

    /**
     * Example: an initial estimate of 3,000,000 is set and the measured estimate is 5,000,000.
     * This returns 3,000,000 and keeps it until the next computed estimate replaces it. A measured
     * 2,000,000 is returned unchanged.
     */
    @Override
    public synchronized long getBitrateEstimate() {

        // If an initial estimate has been set, cap the estimate to it once, then clear it.
        if ((initialEstimate != -1) &&
                (bitrateEstimate > initialEstimate || bitrateEstimate == -1)) {
            bitrateEstimate = initialEstimate;
        }
        // Cleared even when no cap was applied, so a set value only ever affects the next call.
        initialEstimate = -1;

        Log.d(TAG, String.format("getBitrateEstimate(): bitrateEstimate = %d",bitrateEstimate));

        return bitrateEstimate;
    }

    @Override
    public TransferListener getTransferListener() {
        return this;
    }

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        eventDispatcher.addListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        eventDispatcher.removeListener(eventListener);
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // Overlapping transfers form one sample. Timing starts when the first stream opens.
        if (streamCount++ == 0) {
            sampleStartTime = clock.elapsedRealtime();
            sampleBytesTransferred = 0;
        }
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {
        sampleBytesTransferred += bytes;
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // The sample closes only when the last concurrent stream ends. Its byte count is the sum
        // over all streams.
        if (--streamCount == 0) {
            int sampleElapsedTimeMs = (int) (clock.elapsedRealtime() - sampleStartTime);
            totalElapsedTimeMs += sampleElapsedTimeMs;
            totalBytesTransferred += sampleBytesTransferred;
            if (sampleBytesTransferred > BYTES_TRANSFERRED_FOR_SAMPLE && sampleElapsedTimeMs > 0) {
                // Example: 1,048,576 bytes in 2000 ms gives 1,048,576 * 8000 / 2000 = 4,194,304
                // bits per second.
                long bitsPerSecond = sampleBytesTransferred * 8000 / sampleElapsedTimeMs;
                // The weight is the square root of the byte count, e.g. 1024 for 1,048,576 bytes.
                // Larger samples count more, but not in proportion to their size.
                slidingPercentile.addSample((int) Math.sqrt(sampleBytesTransferred), bitsPerSecond);
                // The totals are never reset, so once either threshold is passed every qualifying
                // sample updates the estimate.
                if (totalElapsedTimeMs >= ELAPSED_MILLIS_FOR_ESTIMATE
                        || totalBytesTransferred >= BYTES_TRANSFERRED_FOR_ESTIMATE) {
                    // Weighted median of the samples in the window.
                    float bitsPerSecondFloat = slidingPercentile.getPercentile(0.5f);
                    bitrateEstimate = Float.isNaN(bitsPerSecondFloat) ? -1 /* no estimate */
                            : (long) bitsPerSecondFloat;
                    notifyBandwidthSample(sampleElapsedTimeMs, sampleBytesTransferred, bitrateEstimate);
                }
            }
        }
    }

    private void notifyBandwidthSample(final int elapsedMs, final long bytes,
                                       final long bitrate) {
        // Events are posted to each added listener's handler thread. The player adds its own
        // listener when it is built with this meter.
        eventDispatcher.bandwidthSample(elapsedMs, bytes, bitrate);
    }
}

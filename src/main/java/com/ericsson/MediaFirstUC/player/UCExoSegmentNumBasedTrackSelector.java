/*
 * Chooses the quality of an adaptive stream from the group's formats, which the base selection
 * orders from highest to lowest bitrate. For HLS it runs the stock adaptive logic and mirrors its
 * result; for DASH it compares how many segments are buffered with each format's bitrate relative
 * to a start bitrate. That start bitrate is fixed at construction from the bandwidth meter's
 * estimate and also sets the initial track. The nested factory holds the segment length and media
 * kind, which must be set before selections are created because each selector copies them.
 */
package com.ericsson.MediaFirstUC.player;

import android.os.SystemClock;
import android.util.Log;

import com.ericsson.MediaFirstUC.core.Assertions;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Clock;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class UCExoSegmentNumBasedTrackSelector extends AdaptiveTrackSelection {

    private static final String TAG = "ExoSegmentNumBasedTrack";

    public static final int DEFAULT_HLS_MIN_DURATION_FOR_QUALITY_INCREASE_MS = 6006;
    public static final int DEFAULT_HLS_MAX_DURATION_FOR_QUALITY_DECREASE_MS = 15015;
    public static final int DEFAULT_HLS_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 15000;
    public static final float DEFAULT_HLS_BANDWIDTH_FRACTION = 0.75f;
    public static final int DEFAULT_MAX_INITIAL_BITRATE = 80000000;
    public static final int MS_IN_US = 1000;

    /**
     * Wall-clock time of the first DASH update; it is null until then and is never reset, so the
     * bandwidth-based start phase happens only once per selector.
     */
    private Long startTimeStampMs = null;
    /**
     * Every format bitrate is divided by this reference value, which is set in the constructor
     * before the default index is computed.
     */
    private long startBitrate;
    private long segmentLengthUs;
    private boolean isDashMedia;
    // The stock selection keeps its bandwidth meter and selected index private.
    private final UCExoBandwidthMeter bandwidthMeter;
    /**
     * Callers read this index through getSelectedIndex, and both update paths write it.
     */
    private int selectedIndex;

    public UCExoSegmentNumBasedTrackSelector(
            TrackGroup trackGroup,
            int[] tracks,
            long segmentLengthUs,
            boolean isDashMedia,
            UCExoBandwidthMeter bandwidthMeter) {

        super(trackGroup,
                tracks,
                TrackSelection.TYPE_UNSET,
                bandwidthMeter,
                DEFAULT_HLS_MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                DEFAULT_HLS_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                DEFAULT_HLS_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS,
                DEFAULT_HLS_BANDWIDTH_FRACTION,
                DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE,
                ImmutableList.of(),
                Clock.DEFAULT);
        this.bandwidthMeter = bandwidthMeter;
        Assertions.assertTrue(tracks.length > 0, "Got empty tracks");

        Log.d(TAG, "UCExoSegmentNumBasedTrackSelector: startBitrate: " + startBitrate + ", bandwidthMeter: " + bandwidthMeter.getBitrateEstimate());

        // Must run before determineDefaultIndex, which compares each format against the start
        // bitrate.
        setStartBitrate(tracks, bandwidthMeter.getBitrateEstimate());
        setSelectedIndex(determineDefaultIndex());

        this.segmentLengthUs = segmentLengthUs;
        this.isDashMedia = isDashMedia;
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
                                    List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
        if(!isDashMedia) {
            super.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators); // HLS only
            // Copies the base selection's choice so that the overridden getSelectedIndex reports
            // it.
            setSelectedIndex(super.getSelectedIndex());
            Log.d(TAG, String.format("updateSelectedTrack: bufferedDurationUs: %d, isDashMedia: %s, selectedIndex: %d, bandwidth: %d", bufferedDurationUs, isDashMedia, super.getSelectedIndex(), getBandwidthMeter().getBitrateEstimate()));
        } else {
            updateSelectedTrackInternal(bufferedDurationUs); // DASH only
        }
    }

    private void updateSelectedTrackInternal(long bufferedDurationUs) {
        // Gives the number of segments held in the buffer, e.g. 9,000,000 us buffered with
        // 4,000,000 us segments gives 2.25.
        float bufferedSegmentsRatio = bufferedDurationUs * 1.0f / segmentLengthUs; // sort of, fractional
        // Defaults to the last, lowest-bitrate format for when no format passes the test in the
        // loop below.
        int ret = Math.max(this.length - 1, 0);

        long nowMs = SystemClock.elapsedRealtime();

        if(startTimeStampMs == null) {
            startTimeStampMs = nowMs;
        }

        // Dividing the segment length by 1000 gives milliseconds, comparable with elapsedRealtime;
        // with 4 s segments, the first 4 s after the first call count as the start phase.
        boolean justStarted = (startTimeStampMs + (segmentLengthUs / MS_IN_US)) > nowMs;

        if(justStarted) {
            // While the buffer is still filling, measured bandwidth relative to the start bitrate
            // stands in for the buffer ratio. The cap of 1 means only formats strictly below the
            // start bitrate can pass the test in this phase.
            float bitrateRatio = getBandwidthMeter().getBitrateEstimate() * 1.0f / startBitrate;
            bufferedSegmentsRatio = Math.min(bitrateRatio, 1.0f);
            Log.d(TAG, "Just started, setting bufferedSegmentsRatio based on bandwidth: " + bufferedSegmentsRatio);
        }

        Assertions.assertTrue(startBitrate > 0, "Default bitrate should be positive");
        // Walks from the highest bitrate down and takes the first non-excluded format whose
        // bitrate over the start bitrate is below the ratio. With a 2 Mbps start and formats of 5,
        // 3 and 1 Mbps, the ratios are 2.5, 1.5 and 0.5, so 2.0 selects the 3 Mbps format and 0.4
        // falls back to the last index.
        for (int i = 0; i < this.length; i++) {
            if (!isBlacklisted(i, nowMs)) {
                float bitrateRatio = startBitrate <= 0 ? Float.MAX_VALUE : (getFormat(i).bitrate * 1.0f) / startBitrate;
                if (bufferedSegmentsRatio > bitrateRatio) {
                    ret = i;
                    break;
                }
            }
        }
        setSelectedIndex(ret);

        Log.d(TAG, String.format("Perfect: bufferedDurationUs: %d, selectedIndex: %d, bufferedSegmentsRatio: %f, bitrateRatio: %f, bandwidth: %d, selectedIndex.bitrate: %d", bufferedDurationUs, getSelectedIndex(), bufferedSegmentsRatio, getSelectedIndex() >= 0 ? (getFormat(getSelectedIndex()).bitrate * 1.0f) / startBitrate : 0.0f, getBandwidthMeter().getBitrateEstimate(), getSelectedIndex() >= 0 ? getFormat(getSelectedIndex()).bitrate : 0));
    }

    /**
     * A negative estimate falls back to the last (lowest) format's bitrate and zero to the first
     * (highest); a positive estimate is kept as it is.
     */
    public void setStartBitrate(int[] tracks, long bitrate) {
        this.startBitrate = bitrate;

        if(bitrate < 0) {
            startBitrate = getFormat(tracks.length - 1).bitrate; // fall back to the last track if negative
        } else if(bitrate == 0) {
            startBitrate = getFormat(0).bitrate; // fall back to the first track if 0 received
        }
    }

    /**
     * Scans from the highest bitrate and keeps the last non-excluded format above the start
     * bitrate, stopping at the first one at or below it. With a 2 Mbps start and formats of 5, 3
     * and 1 Mbps the result is index 1; a 6 Mbps start stops at once and keeps the last index. The
     * -1 check fails only when there are no formats.
     */
    private int determineDefaultIndex() {
        int lowestBitrateBlacklistedNonSelectableIndex = this.length;
        long nowMs = SystemClock.elapsedRealtime();

        // keep the last non-blacklisted track whose bitrate is above the start bitrate
        int defaultIndex = lowestBitrateBlacklistedNonSelectableIndex - 1;
        for (int i = 0; i < this.length; i++) {
            if (!isBlacklisted(i, nowMs)) {
                Format format = getFormat(i);
                if (format.bitrate <= startBitrate) {
                    break;
                } else {
                    defaultIndex = i;
                }
            }
        }
        Assertions.assertTrue(defaultIndex != -1, "No tracks or all tracks are blacklisted");
        return defaultIndex;
    }

    @Override
    public int getSelectionReason() {
        // The same reason code is reported whichever path chose the track.
        return 3;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    private UCExoBandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    /** {@link ExoTrackSelection.Factory} for {@link UCExoSegmentNumBasedTrackSelector} instances. */
    public static final class Factory implements ExoTrackSelection.Factory {
        /**
         * Each selector copies this at creation, so changing it later affects only selections
         * created afterwards.
         */
        private long segmentLengthUs;
        private boolean isDashMedia = false;
        UCExoBandwidthMeter bandwidthMeter = null;

        /** Creates an adaptive track selection factory with default parameters. */
        public Factory(UCExoBandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        /** Single-track definitions get a fixed selection, the others one of this class each. */
        @Override
        public ExoTrackSelection[] createTrackSelections(ExoTrackSelection.Definition[] definitions, BandwidthMeter bandwidthMeter,
                                                         MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline) {
            // A null definition leaves a null entry. The BandwidthMeter argument is ignored in
            // favour of the meter given to the factory.
            ExoTrackSelection[] selections = new ExoTrackSelection[definitions.length];
            for (int i = 0; i < definitions.length; i++) {
                ExoTrackSelection.Definition definition = definitions[i];
                if (definition != null) {
                    selections[i] = definition.tracks.length == 1
                            ? new FixedTrackSelection(definition.group, definition.tracks[0], definition.type)
                            : createTrackSelection(definition.group, definition.tracks);
                }
            }
            return selections;
        }

        public UCExoSegmentNumBasedTrackSelector createTrackSelection(TrackGroup group, int... tracks) {
            return new UCExoSegmentNumBasedTrackSelector(
                    group,
                    tracks,
                    segmentLengthUs,
                    isDashMedia,
                    bandwidthMeter);
        }

        public void setIsDashMedia(boolean isDashMedia) {
            this.isDashMedia = isDashMedia;
        }

        public void setSegmentLengthUs(long segmentLengthUs) {
            this.segmentLengthUs = segmentLengthUs;
        }
    }
}

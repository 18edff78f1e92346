package com.ericsson.MediaFirstUC.player;

import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.ThroughputMeasurement;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Forwards ExoPlayer events to the UCExoPlayer wrapper: player state, tracks, video size and
 * errors (Player.Listener), decoder events (AnalyticsListener), loads and formats of the media
 * sources (MediaSourceEventListener) and audio focus loss. It keeps no state of its own besides
 * the wrapper it forwards to and a reused timeline period.
 */
class UCExoEventHandler implements Player.Listener, AnalyticsListener, MediaSourceEventListener,
        AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback {

    public UCExoEventHandler(UCExoPlayer p) {
        playerWrapper = p;
    }
    private static final String TAG = "UCExoEventHandler";
    protected final UCExoPlayer playerWrapper;
    /**
     * One Period is reused for every timeline change, so none is allocated per event; the wrapper
     * must not keep it.
     */
    private final Timeline.Period period = new Timeline.Period();

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "Surface created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d(TAG, String.format("Surface changed format=%d w=%d h=%d", format, width, height));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed called");
    }

    /**
     * Called when either playWhenReady or the playback state changes. The wrapper sees the
     * combined change first, then the callback for the new state.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The combined change goes first, then the per-state callback; any state value other than
        // the four below is ignored.
        playerWrapper.onStateChange(playWhenReady, playbackState);

        switch (playbackState) {
        case Player.STATE_IDLE:
            playerWrapper.onStateIdle();
            break;
        case Player.STATE_BUFFERING:
            playerWrapper.onStateBuffering();
            break;
        case Player.STATE_READY:
            playerWrapper.onStateReady();
            break;
        case Player.STATE_ENDED:
            playerWrapper.onStateEnded();
            break;
        default:
            break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        playerWrapper.handlePlayerError(error);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Log.d(TAG, "onPositionDiscontinuity, reason: " + reason);
        // The reason is only logged; every discontinuity is handled the same way.
        playerWrapper.handlePositionDiscontinuity();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        playerWrapper.handleTimelineChanged(timeline, period);
    }

    /**
     * Reports every track that its renderer can play, then applies the audio track and CC state
     * that were asked for before the first tracks were known.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        ArrayList<String> supportedFormats = new ArrayList<>();
        // Null before the selector has mapped any tracks; an empty list is still reported then.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = playerWrapper.getTrackSelector().getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
                    for (int trackIndex = 0; trackIndex < rendererTrackGroups.get(groupIndex).length; trackIndex++) {
                        // Tracks at any other support level, such as exceeding capabilities or
                        // unsupported, are left out of the list.
                        if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED) {
                            supportedFormats.add(Format.toLogString(rendererTrackGroups.get(groupIndex).getFormat(trackIndex)));
                        }
                    }
                }
            }
        }
        playerWrapper.handleTracksChanged(supportedFormats);

        // The tracks are already reported, so a failure here is only logged and does not leave
        // this listener call.
        try {
            playerWrapper.handleCCAndAudioInitialValues();
        } catch (Exception e) {
            Log.e(TAG, "onTracksChanged: setting the initial audio track and CC failed", e);
        }
    }

    /**
     * The aspect ratio takes the pixel ratio into account. A zero height gives NO_VALUE, which
     * keeps the last known ratio.
     */
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // The int width times the float ratio is float math, so nothing is truncated. Example:
        // 720x576 with pixel ratio 1.4222 gives 720 * 1.4222 / 576 = 1.778.
        playerWrapper.handleAspectRatioChange(videoSize.height == 0 ? Format.NO_VALUE
                : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
    }

    @Override
    public void onRenderedFirstFrame() {
        playerWrapper.handleRenderedFirstFrame();
    }

    @Override
    public void onVideoEnabled(EventTime eventTime, DecoderCounters counters) {
        playerWrapper.handleVideoEnabledChange(true);
    }

    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters counters) {
        playerWrapper.handleVideoEnabledChange(false);
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        playerWrapper.handleVideoInputFormatChanged(format);
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        playerWrapper.handleAudioInputFormatChanged(format);
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        playerWrapper.handleDroppedFrames(droppedFrames);
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        playerWrapper.handleAudioTrackUnderrun();
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData) {
        playerWrapper.handleTransferEnded(loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded);
        // The same load is reported twice: as one transfer total and as a bucketed throughput
        // measurement.
        playerWrapper.handleThroughputMeasurement(buildThroughputMeasurement(loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded));
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // wasCanceled is not passed on, so a canceled load is reported like any other load error.
        playerWrapper.handleLoadError(error);
    }

    /**
     * A format change without a format (no track) reports no bitrate.
     */
    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        if (mediaLoadData.trackFormat != null) {
            playerWrapper.handleBitrateChange(mediaLoadData.trackType, mediaLoadData.trackFormat);
        }
    }

    /**
     * Only a permanent loss gives up the focus; transient losses are only logged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange, focusChange: " + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // AUDIOFOCUS_LOSS_TRANSIENT and AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK reach this point
            // with no effect on playback.
            playerWrapper.abandonAudioFocus();
        }
    }

    /**
     * A load reports only its total bytes and duration, so it is cut into buckets of at most
     * SAMPLE_BUCKET_SIZE_MAX_MS with the bytes spread evenly; the last bucket takes the rest. For
     * example 1200 ms and 300,000 bytes give 500 ms/125,000, 500 ms/125,000 and 200 ms/50,000.
     * The load started loadDurationMs before now (wall clock).
     */
    private static ThroughputMeasurement buildThroughputMeasurement(long loadDurationMs, long bytesLoaded) {
        // The start time is the wall clock minus the load's duration, so the samples end at about
        // now.
        ThroughputMeasurement measurement = new ThroughputMeasurement(System.currentTimeMillis() - loadDurationMs);
        long remainingMs = loadDurationMs;
        long remainingBytes = bytesLoaded;
        // This is a do-while, so a load of 0 ms still adds one sample of 0 ms that carries all of
        // its bytes.
        do {
            // Never more than SAMPLE_BUCKET_SIZE_MAX_MS; the last bucket is exactly what remains.
            int bucketMs = (int) Math.min(remainingMs, ThroughputMeasurement.SAMPLE_BUCKET_SIZE_MAX_MS);
            // Bytes are split by the bucket's share of the remaining time. Integer division rounds
            // down and the last bucket takes the rest, so the samples always add up to
            // bytesLoaded.
            long bucketBytes = remainingMs > bucketMs ? remainingBytes * bucketMs / remainingMs : remainingBytes;
            measurement.addSample((int) bucketBytes, bucketMs);
            remainingMs -= bucketMs;
            remainingBytes -= bucketBytes;
        } while (remainingMs > 0);
        return measurement;
    }
}

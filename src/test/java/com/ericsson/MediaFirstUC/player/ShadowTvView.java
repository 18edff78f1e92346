// Stand-in for the device's TV input framework (the session of a TV input behind TvView): a Robolectric shadow
// (under src/test: it extends ShadowViewGroup, which only the tests have).
package com.ericsson.MediaFirstUC.player;

import android.media.tv.TvView;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The view's session keeps the input and channel it is tuned to, whether its time shift is paused
 * and its volume; a tune needs an input id, as the framework's does. No input plays anything.
 */
@Implements(TvView.class)
public class ShadowTvView extends ShadowViewGroup {

    private String inputId;
    private Uri channelUri;
    private boolean timeShiftPaused;
    private float volume = 1.0f;

    @Implementation
    protected void tune(String inputId, Uri channelUri) {
        // Like the framework, tune throws on a null or empty input id.
        if (TextUtils.isEmpty(inputId)) {
            throw new IllegalArgumentException("inputId cannot be null or an empty string");
        }
        this.inputId = inputId;
        this.channelUri = channelUri;
        // A new tune always starts playing.
        timeShiftPaused = false;
    }

    /**
     * This shadows TvView.reset(); it clears the tune, not the volume.
     */
    @Implementation(methodName = "reset")
    protected void resetSession() {
        inputId = null;
        channelUri = null;
        timeShiftPaused = false;
    }

    @Implementation
    protected void timeShiftPause() {
        // Untuned, a pause does nothing, and the view keeps showing playing.
        timeShiftPaused = inputId != null;
    }

    @Implementation
    protected void timeShiftResume() {
        timeShiftPaused = false;
    }

    @Implementation
    protected void setStreamVolume(float volume) {
        this.volume = volume;
    }

    /** What the view shows: the input and channel, paused or playing, and its volume. */
    public String getState() {
        // "not tuned" before any tune and after reset; channelUri may be null if tuned with none.
        return inputId == null ? "not tuned" : inputId + " " + channelUri + (timeShiftPaused ? " paused" : " playing") + " volume " + volume;
    }
}

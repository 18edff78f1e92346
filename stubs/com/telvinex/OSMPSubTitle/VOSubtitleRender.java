// Stand-in for the OSMP player SDK's subtitle render (the SDK is not served).
package com.telvinex.OSMPSubTitle;

import android.graphics.Typeface;
import android.view.View;

/**
 * Draws the subtitles the native player hands it over the video view. Plain stand-in for the
 * drawing: it keeps the view and the style settings.
 */
public class VOSubtitleRender {
    private View mView;
    private String mTrim;
    private Typeface mTypeface;

    public void setSurfaceView(View view) {
        mView = view;
    }

    public void setSubtitleTrim(String trim) {
        mTrim = trim;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    /** Drops the style settings; the view stays. */
    public void reset() {
        mTrim = null;
        mTypeface = null;
    }
}

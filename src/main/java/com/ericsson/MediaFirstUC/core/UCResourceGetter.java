package com.ericsson.MediaFirstUC.core;

import android.view.View;

/**
 * The frames of the main layout, looked up in the main activity.
 */
public class UCResourceGetter extends ResourceGetter {

    @Override
    public int getWebFrameId() {
        return R.id.MainFrame;
    }

    @Override
    public View getVideoFrameView() {
        // Looked up again on every call, so findViewById gives null until the main layout holding
        // this frame is set.
        return Helper.getMainActivity().findViewById(R.id.videoframe);
    }

    @Override
    public int getScrollViewId() {
        return R.id.scrollView;
    }

    /** Pip windows are placed over the video, in its frame. */
    @Override
    public View getPipFrameView() {
        return getVideoFrameView();
    }
}

// Stand-in for the OSMP player SDK's decoder capability check (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/** The largest video size any video decoder of the device supports; null when there is none. */
public class voCheckMediaCodecInfo {
    private Integer mMaxWidth;
    private Integer mMaxHeight;
    private boolean mChecked;

    public synchronized Integer getSupportMaxWidth() {
        check();
        return mMaxWidth;
    }

    public synchronized Integer getSupportMaxHeight() {
        check();
        return mMaxHeight;
    }

    private void check() {
        if (mChecked) {
            return;
        }
        mChecked = true;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(type).getVideoCapabilities();
                if (video == null) {
                    continue;
                }
                int width = video.getSupportedWidths().getUpper();
                int height = video.getSupportedHeights().getUpper();
                if (mMaxWidth == null || width > mMaxWidth) {
                    mMaxWidth = width;
                }
                if (mMaxHeight == null || height > mMaxHeight) {
                    mMaxHeight = height;
                }
            }
        }
    }
}

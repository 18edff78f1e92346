package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import android.media.MediaDrm;

/**
 * What the platform's own DRM supports.
 */
final class PlatformSupport {

    /**
     * Whether the platform's MediaDrm (API 18 or higher) handles PlayReady on the device.
     */
    static boolean isNativePlayReadySupported() {
        // The SDK check comes first, so MediaDrm, which was added in API 18, is never touched on
        // older releases.
        return SystemInfo.sdkInt >= 18 && MediaDrm.isCryptoSchemeSupported(DRMCapabilities.playReadyUuid);
    }
}

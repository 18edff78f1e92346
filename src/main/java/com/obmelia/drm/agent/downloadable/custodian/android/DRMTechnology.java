package com.obmelia.drm.agent.downloadable.custodian.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The DRMTechnology enumerated type defines the possible DRM technologies where
 * a media stream may be encrypted with.
 *
 */
public enum DRMTechnology {
    /**
     * Declaration order differs from ALL_AVAILABLE_DRM_TECHNOLOGIES below, so ordinal order is not
     * the order of that list.
     */
    PLAYREADY,
    WIDEVINE,
    PLAYREADY_NATIVE,
    WIDEVINE_NATIVE,
    HLS_AES_128_CBC;

    /**
     * A convenience list as a reference to the entire list of values defined
     * within the enumeration type.
     *
     */
    public static final List<DRMTechnology> ALL_AVAILABLE_DRM_TECHNOLOGIES =
            Collections.unmodifiableList(
            new ArrayList<>(Arrays.asList(
                    DRMTechnology.PLAYREADY,
                    DRMTechnology.PLAYREADY_NATIVE,
                    DRMTechnology.WIDEVINE,
                    DRMTechnology.WIDEVINE_NATIVE,
                    DRMTechnology.HLS_AES_128_CBC)));
}

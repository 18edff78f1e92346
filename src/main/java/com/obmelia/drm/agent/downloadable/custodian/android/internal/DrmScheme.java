/*
 * Plain enumeration of four content-protection schemes, with no fields or behavior.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

public enum DrmScheme {
    PLAYREADY,
    WIDEVINE,
    AES_128,
    AES_128_KEY_URL
}

package com.obmelia.drm.agent.downloadable.custodian.android;

/**
 * The PKI types allowed to be supplied in provisioning.
 *
 */
public enum PKIType {
    /**
     * A PlayReady DRM model private key. It should be supplied in cases where a
     * PlayReady model certificate is supplied. If no model certificate is
     * involved, the client certificate is directly mapped to the DRM model.
     */
    PLAYREADY_MODEL_PRIVATE_KEY,

    /**
     * A PlayReady DRM model certificate. In case one of these is involved, a
     * client certificate must also be supplied.
     */
    PLAYREADY_MODEL_CERTIFICATE,

    /**
     * A Widevine DRM key box.
     */
    WIDEVINE_KEY_BOX
}

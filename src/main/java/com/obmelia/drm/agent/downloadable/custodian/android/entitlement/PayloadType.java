package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

/**
 * Supported types of payloads for data passed to Custodian.setPayloadData method
 */

public enum PayloadType {
    /**
     * No or invalid payload type
     */
    UNKNOWN,

    /**
     * Entitlement request payload contains a copy of the PlayReady header object
     */
    PLAYREADY_HEADER,

    /**
     * Entitlement response payload contains PlayReady server's license response
     */
    PLAYREADY_LICENSE_RESPONSE,

    /**
     * Entitlement request payload contains PlayReady license challenge (or license challenge set)
     */
    PLAYREADY_LICENSE_CHALLENGE,

    /**
     * Entitlement request payload contains a HTTP web initiator XML doc with both the license
     * acquisition URL and the license acquisition challenge which needs to be set in the
     * x-mspr-la-url and x-mspr-la-data header fields respectively when setting license acquisition
     * data to web player
     */
    PLAYREADY_WEB_INITIATOR
}

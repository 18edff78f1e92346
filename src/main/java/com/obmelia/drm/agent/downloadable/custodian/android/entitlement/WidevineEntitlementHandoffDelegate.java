package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;

/**
 * Entitlement handoff delegate interface for Widevine
 */

public interface WidevineEntitlementHandoffDelegate extends EntitlementHandoffDelegate {

    /**
     * Needs to be implemented only if Widevine protected DASH content is played. This method is called
     * when a DASH content with signed certificates is played and the
     *{@link #obtainServerCertificate(com.obmelia.drm.agent.downloadable.custodian.android.Custodian.CustodianComponent, EntitlementRequest, EntitlementResponse)}
     * method has not yet returned.
     *
     * @param custodianComponent component which requires the entitlement handling
     * @param entitlementRequest entitlement request object that defines the
     *                           optional server URL to which to request should be sent
     *                           and opaque request data
     * @param entitlementResponse entitlement response object which must on completion contain
     *                            the acquired opaque key data as response data
     */
    CustodianError obtainClientCertificate(Custodian.CustodianComponent custodianComponent,
                                           EntitlementRequest entitlementRequest,
                                           EntitlementResponse entitlementResponse);

    /**
     * Needs to be implemented only if Widevine protected DASH content is played. This method is called
     * when a DASH content with signed certificates is played. The certificate request is prepared
     * as a request to the server and sent to the server that is chosen by the media
     * player. The server shall return a valid server certificate.
     *
     * @param custodianComponent component which requires the entitlement handling
     * @param entitlementRequest entitlement request object that defines the
     *                           optional server URL to which to request should be sent
     *                           and opaque request data
     * @param entitlementResponse the acquired opaque key data as response data
     */
    CustodianError obtainServerCertificate(Custodian.CustodianComponent custodianComponent,
                                           EntitlementRequest entitlementRequest,
                                           EntitlementResponse entitlementResponse);

    /**
     * Handles entitlement request for Widevine encryption
     * The acquired license data can be installed using Custodian method installEntitlement
     *
     * @param custodianComponent component which requires the entitlement handling
     * @param entitlementRequest entitlement request object that defines the
     *                           optional server URL to which to request should be sent
     *                           and opaque request data
     * @param entitlementResponse entitlement response object which must on completion contain
     *                            the acquired opaque key data as response data
     */
    CustodianError acquireRights(Custodian.CustodianComponent custodianComponent,
                                 EntitlementRequest entitlementRequest,
                                 EntitlementResponse entitlementResponse);

    /**
     * Handles Widevine DeleteLicense request to the license server. the most common use of this call
     * is when the application acquires concurrent persistent licenses and wants to make room
     * to acquire a new one.
     *
     * @param custodianComponent component which requires the entitlement handling
     * @param entitlementRequest entitlement request object that defines the
     *                           optional server URL to which to request should be sent
     *                           and opaque request data
     * @param entitlementResponse entitlement response object which must on completion contain
     *                            the acquired opaque key data as response data
     */
    CustodianError deleteRights(Custodian.CustodianComponent custodianComponent,
                                EntitlementRequest entitlementRequest,
                                EntitlementResponse entitlementResponse);
}

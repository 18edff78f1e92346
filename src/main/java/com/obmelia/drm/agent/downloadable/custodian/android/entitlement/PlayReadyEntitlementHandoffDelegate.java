package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;

/**
 * Entitlement handoff delegate interface for PlayReady
 */

public interface PlayReadyEntitlementHandoffDelegate extends EntitlementHandoffDelegate {

    /**
     * If the playback is not to start immediately, this method is called by default during
     * entitlement registration in order to acquire root license(s) for one or more keyIds.
     *
     * @param custodianComponent component which requires the entitlement handling
     * @param entitlementRequest entitlement request object that defines the
     *                           optional server URL to which to request should be sent
     *                           and opaque request data
     * @param entitlementResponse entitlement response object which must on completion contain
     *                            the acquired opaque key data as response data
     */
    CustodianError acquireRootLicense(Custodian.CustodianComponent custodianComponent,
                                      EntitlementRequest entitlementRequest,
                                      EntitlementResponse entitlementResponse);

    /**
     * Handles entitlement request for PlayReady encryption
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
}

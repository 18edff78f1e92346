package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;

/**
 * Entitlement handoff delegate interface for AES-128
 */

public interface AES128EntitlementHandoffDelegate extends EntitlementHandoffDelegate {

    /**
     * Handles entitlement request for AES-128 keys
     * The acquired decryption key can be installed using Custodian method installEntitlement
     *
     * @param custodianComponent component which requires the entitlement handling
     * @param entitlementRequest entitlement request object that defines the
     *                           optional server URL to which to request should be sent
     *                           and opaque request data
     * @param entitlementResponse entitlement response object which must on completion contain
     *                            the acquired opaque key data as response data
     */
    CustodianError acquireKey(Custodian.CustodianComponent custodianComponent,
                              EntitlementRequest entitlementRequest,
                              EntitlementResponse entitlementResponse);
}

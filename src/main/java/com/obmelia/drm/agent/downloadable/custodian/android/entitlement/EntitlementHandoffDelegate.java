package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;

/**
 * Common base interface of entitlement handoff delegates.
 */

public interface EntitlementHandoffDelegate {

    /**
     * Signals the delegate that the entitlement request should be canceled
     *
     * @param custodianComponent component which requires the entitlement handling
     */
    void cancelEntitlementRequest(Custodian.CustodianComponent custodianComponent);
}

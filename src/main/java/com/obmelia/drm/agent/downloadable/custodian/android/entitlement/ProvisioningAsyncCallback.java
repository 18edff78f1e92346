package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;

/**
 * Defines a callback interface used to inform when an asynchronous provisioning operation completes.
 */

public interface ProvisioningAsyncCallback {

    /**
     * Result holder for provisioningComplete. Its public error field is set directly and can be
     * null if never assigned.
     */
    public static class ProvisioningAsyncResult {
        public CustodianError mCustodianError;
    }

    /**
     * Invoked when provisioning has completed.
     *
     * @param result ProvisioningAsyncResult object containing the result of the async operation
     */
    public void provisioningComplete(ProvisioningAsyncResult result);
}

package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;

/**
 * Defines a callback interface used to inform when an asynchronous installEntitlement operation completes.
 */

public interface InstallEntitlementAsyncCallback {

    /**
     * Result holder whose public error field is set directly, so it can be null if never assigned.
     */
    public static class InstallEntitlementAsyncResult {
        public CustodianError mCustodianError;
    }

    /**
     * Invoked when the install entitlement operation completes.
     */
    void installEntitlementCompleted(InstallEntitlementAsyncResult result);
}

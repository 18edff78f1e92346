package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;

/**
 * Defines a callback interface used to inform when an asynchronous updateRevocationData operation completes.
 */

public interface UpdateRevocationDataAsyncCallback {

    /**
     * Result holder for revocationDataUpdated. Its public error field is set directly and can be
     * null if the code building the result never assigns it.
     */
    public static class UpdateRevocationDataAsyncResult {
        public CustodianError mCustodianError;
    }

    /**
     * Invoked when the update revocation data operation completes.
     *
     * @param result UpdateRevocationDataAsyncResult object containing the result of the async operation
     */
    public void revocationDataUpdated(UpdateRevocationDataAsyncResult result);
}

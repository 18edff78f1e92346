/*
 * Reports the outcome of an asynchronous acquireRights operation. The caller implements
 * acquireRightsCompleted and receives one result object holding the error code and the component
 * the rights were acquired for. The two checks let the receiver learn which kind of component that
 * is before casting it.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.entitlement;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianDownloadManager;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianPlayer;

/**
 * Defines a callback interface used to inform when an asynchronous acquireRights operation completes.
 */

public interface AcquireRightsAsyncCallback {

    public static class AcquireRightsAsyncResult {
        public CustodianError mCustodianError;
        public Custodian.CustodianComponent mCustodianComponent;

        /**
         * instanceof yields false for null, so both checks return false when no component is set,
         * and also for any other component type.
         */
        public boolean hasCustodianPlayer() {
            return mCustodianComponent instanceof CustodianPlayer;
        }

        public boolean hasCustodianDownloadManager() {
            return mCustodianComponent instanceof CustodianDownloadManager;
        }
    }

    /**
     * Invoked when license acquisition has completed.
     */
    void acquireRightsCompleted(AcquireRightsAsyncResult result);
}

/*
 * Performs the same AES-128 key acquisition as the plain delegate, posting through postRequest
 * with no extra headers, and reports progress to a DRMFeedbackCallback. One message names the
 * server URL before the post. A second message gives the resulting CustodianError and the elapsed
 * wall-clock time.
 */
package com.ericsson.MediaFirstUC.player.telvinex;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AES128EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;

import java.util.Collections;

public class AES128EntitlementHandoffDelegateImplWithDRMFeedback extends AbstractEntitlementHandoffDelegate implements AES128EntitlementHandoffDelegate {

    private final DRMFeedbackCallback mDRMFeedbackCallback;

    public AES128EntitlementHandoffDelegateImplWithDRMFeedback(DRMFeedbackCallback drmFeedbackCallback) {
        // The callback is required because acquireKey calls it on every request without a null
        // check.
        if (drmFeedbackCallback == null) {
            throw new IllegalArgumentException("DRMFeedbackCallback is null.");
        }
        mDRMFeedbackCallback = drmFeedbackCallback;
    }

    @Override
    public CustodianError acquireKey(Custodian.CustodianComponent component,
                                     EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse) {
        mDRMFeedbackCallback.updateDRMFeedback("Sending license request to " + entitlementRequest.getServerURL());
        long startTime = System.currentTimeMillis();
        CustodianError result = super.postRequest(component, entitlementRequest, entitlementResponse, Collections.<String, String>emptyMap());
        long endTime = System.currentTimeMillis();
        // Milliseconds are turned into seconds as a double, so a 1250 ms request is reported as
        // 1.25s.
        double totalTime = (double) (endTime - startTime) / 1000;
        mDRMFeedbackCallback.updateDRMFeedback("License request sent, completed with: " + result + ", total time: " + totalTime + "s");
        return result;
    }

}

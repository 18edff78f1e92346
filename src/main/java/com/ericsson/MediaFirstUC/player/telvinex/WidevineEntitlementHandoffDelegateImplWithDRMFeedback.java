/*
 * Wraps each of the parent delegate's four entitlement calls with progress messages to a
 * DRMFeedbackCallback. One message names the server URL before the call, and one after it gives
 * the returned error and the elapsed wall-clock seconds. The parent's behaviour, including the
 * player path chosen in acquireRights, is unchanged, and the same error is returned.
 */
package com.ericsson.MediaFirstUC.player.telvinex;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;

public class WidevineEntitlementHandoffDelegateImplWithDRMFeedback extends WidevineEntitlementHandoffDelegateImpl {
    private final DRMFeedbackCallback mDRMFeedbackCallback;

    public WidevineEntitlementHandoffDelegateImplWithDRMFeedback(DRMFeedbackCallback callback) {
        // Rejecting null here lets every override call the callback without checking it.
        if (callback == null) {
            throw new IllegalArgumentException("DRMFeedbackCallback is null.");
        }

        mDRMFeedbackCallback = callback;
    }

    @Override
    public CustodianError acquireRights(Custodian.CustodianComponent component, EntitlementRequest request, EntitlementResponse response) {
        mDRMFeedbackCallback.updateDRMFeedback("Sending license request to " + request.getServerURL());
        // Timing starts after the first message is sent, so the measured span covers only the
        // parent call.
        long startTimeMillis = System.currentTimeMillis();
        CustodianError error = super.acquireRights(component, request, response);

        // The cast makes the division fractional: 1234 ms elapsed gives 1.234 and prints as "total
        // time: 1.234s", where integer division would give 1.
        mDRMFeedbackCallback.updateDRMFeedback("License request sent, completed with: " + error + ", total time: " + ((double)(System.currentTimeMillis() - startTimeMillis) / 1000) + "s");
        return error;
    }

    @Override
    public CustodianError deleteRights(Custodian.CustodianComponent component, EntitlementRequest request, EntitlementResponse response) {
        mDRMFeedbackCallback.updateDRMFeedback("Deleting rights, sending license request to " + request.getServerURL());
        long startTimeMillis = System.currentTimeMillis();
        // Same pattern as acquireRights; only the opening message tells the two license-server
        // calls apart, since both end messages read the same.
        CustodianError error = super.deleteRights(component, request, response);

        mDRMFeedbackCallback.updateDRMFeedback("License request sent, completed with: " + error + ", total time: " + ((double)(System.currentTimeMillis() - startTimeMillis) / 1000) + "s");
        return error;
    }

    @Override
    public CustodianError obtainClientCertificate(Custodian.CustodianComponent component, EntitlementRequest request, EntitlementResponse response) {
        mDRMFeedbackCallback.updateDRMFeedback("Obtaining client certificate: " + request.getServerURL());
        long startTimeMillis = System.currentTimeMillis();
        // Both certificate calls share the shorter "Request sent" end message, so only the opening
        // message shows which certificate was fetched.
        CustodianError error = super.obtainClientCertificate(component, request, response);

        mDRMFeedbackCallback.updateDRMFeedback("Request sent, completed with: " + error + ", total time: " + ((double)(System.currentTimeMillis() - startTimeMillis) / 1000) + "s");
        return error;
    }

    @Override
    public CustodianError obtainServerCertificate(Custodian.CustodianComponent component, EntitlementRequest request, EntitlementResponse response) {
        mDRMFeedbackCallback.updateDRMFeedback("Obtaining server certificate: " + request.getServerURL());
        long startTimeMillis = System.currentTimeMillis();
        CustodianError error = super.obtainServerCertificate(component, request, response);

        mDRMFeedbackCallback.updateDRMFeedback("Request sent, completed with: " + error + ", total time: " + ((double)(System.currentTimeMillis() - startTimeMillis) / 1000) + "s");
        return error;
    }
}

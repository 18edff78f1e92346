/*
 * Fulfils the custodian agent's AES-128 key acquisition by posting the entitlement request through
 * the inherited postRequest with no extra headers. The CustodianError it yields is passed straight
 * back, and on success the reply bytes are already stored in the supplied EntitlementResponse.
 */
package com.ericsson.MediaFirstUC.player.telvinex;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AES128EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;

import java.util.Collections;

public class AES128EntitlementHandoffDelegateImpl extends AbstractEntitlementHandoffDelegate
        implements AES128EntitlementHandoffDelegate {
    private static final String TAG = "AES128EntitlementHandoffDelegateImpl";

    @Override
    public CustodianError acquireKey(
            Custodian.CustodianComponent component,
            EntitlementRequest request,
            EntitlementResponse response
    ) {
        return super.postRequest(component, request, response, Collections.<String, String>emptyMap());
    }
}

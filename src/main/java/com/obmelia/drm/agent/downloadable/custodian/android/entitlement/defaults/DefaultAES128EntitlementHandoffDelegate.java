/*
 * Fetches a key by sending a plain HTTP GET to the request's server URL through the shared
 * getRequest, adding no headers of its own, and returns that call's CustodianError unchanged; the
 * fetched bytes land in the given response.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AES128EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;

import java.util.Collections;

public class DefaultAES128EntitlementHandoffDelegate extends AbstractEntitlementHandoffDelegate implements AES128EntitlementHandoffDelegate {

	@Override
	public CustodianError acquireKey(Custodian.CustodianComponent custodian, EntitlementRequest request, EntitlementResponse response) {
		return getRequest(custodian, request, response, Collections.emptyMap());
	}

}

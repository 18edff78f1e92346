/*
 * Routes certificate, rights-acquisition and rights-deletion calls to the shared postRequest, so
 * each is an HTTP POST of the request bytes to the request's server URL with the reply bytes
 * stored in the response. Three of the four calls send the shared binary content-type header; the
 * client-certificate call sends no extra headers.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.WidevineEntitlementHandoffDelegate;

import java.util.Collections;
import java.util.HashMap;

/**
 * 
 * Default Widevine entitlement handoff delegate implementation that does nothing more than simply send request to the
 * request's server URL.
 * 
 *
 */
public class DefaultWidevineEntitlementHandoffDelegate extends AbstractEntitlementHandoffDelegate implements WidevineEntitlementHandoffDelegate {
	
	/**
	 * A single static map shared by all instances and subclasses; anything put into it is sent by
	 * every call that passes it.
	 */
	protected final static HashMap<String, String> headers = new HashMap<String, String>() {{
		put("Content-Type", "application/octet-stream");
	}};
	

	
	@Override
	public CustodianError obtainClientCertificate(Custodian.CustodianComponent custodian, EntitlementRequest request, EntitlementResponse response) {
		// Unlike the other three calls, passes an empty map, so no Content-Type is added here.
		return super.postRequest(custodian, request, response, Collections.emptyMap());
	}
	
	
	@Override
	public CustodianError obtainServerCertificate(Custodian.CustodianComponent custodian, EntitlementRequest request, EntitlementResponse response) {
		return super.postRequest(custodian, request, response, headers);
	}


	@Override
	public CustodianError acquireRights(Custodian.CustodianComponent custodian, EntitlementRequest request, EntitlementResponse response) {
		return super.postRequest(custodian, request, response, headers);
	}


	@Override
	public CustodianError deleteRights(Custodian.CustodianComponent custodian, EntitlementRequest request, EntitlementResponse response) {
		return super.postRequest(custodian, request, response, headers);
	}

}

/*
 * Answers license-acquisition calls by posting the request bytes as a SOAP message through the
 * shared postRequest, with a SOAPAction header and a text/xml content type; root-license
 * acquisition is reported as NOT_IMPLEMENTED and sends nothing.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.PlayReadyEntitlementHandoffDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Default PlayReady entitlement handoff delegate implementation that does nothing more than simply send request to the
 * request's server URL.
 * 
 *
 */
public class DefaultPlayReadyEntitlementHandoffDelegate extends AbstractEntitlementHandoffDelegate implements PlayReadyEntitlementHandoffDelegate {
	
	/**
	 * Sent with every rights request; both are public, while the content-type pair below is
	 * private.
	 */
	public static final String SOAP_ACTION_HEADER_NAME = "SOAPAction";
	public static final String SOAP_ACTION_HEADER_VALUE_ACQUIRE_LICENSE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense";
	private static final String SOAP_ACTION_CONTENT_TYPE_HEADER_NAME = "Content-type";
	private static final String SOAP_ACTION_CONTENT_TYPE_HEADER_VALUE = "text/xml";
		
	
	// PlayReady entitlement handoff delegate methods
	
	@Override
	public CustodianError acquireRootLicense(Custodian.CustodianComponent cech, EntitlementRequest acquireRightsRequest, EntitlementResponse response) {
		// Returns without any network call, so callers get NOT_IMPLEMENTED and the response stays
		// as it was.
		return CustodianError.NOT_IMPLEMENTED;
	}
	
	
	@Override
	public CustodianError acquireRights(Custodian.CustodianComponent cech, EntitlementRequest acquireRightsRequest, EntitlementResponse response) {
		// A fresh map per call holds the two SOAP headers; the action value is sent as-is, and the
		// request bytes become the POST body unless they are null.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(SOAP_ACTION_HEADER_NAME, SOAP_ACTION_HEADER_VALUE_ACQUIRE_LICENSE);
		headers.put(SOAP_ACTION_CONTENT_TYPE_HEADER_NAME, SOAP_ACTION_CONTENT_TYPE_HEADER_VALUE);
		return super.postRequest(cech, acquireRightsRequest, response, headers);
	}
}

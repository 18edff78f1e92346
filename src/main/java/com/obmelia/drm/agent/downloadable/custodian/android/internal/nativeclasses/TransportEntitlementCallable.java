/*
 * Runs one entitlement hand-off as a Callable. call picks a handler by key type. Each handler
 * wraps the native request in an EntitlementRequest and passes it to the matching delegate or to
 * an HTTP helper, then checks the returned data and copies it into the native response object.
 * Every outcome becomes a returned CustodianError: a thrown CustodianException yields its own
 * error and any other Throwable yields GENERAL_DRM_ERROR, so call does not throw. The native
 * response is written only on SUCCESS.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AES128EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.PlayReadyEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.WidevineEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.HttpFetcher;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.HttpRequester;

import java.util.concurrent.Callable;

public class TransportEntitlementCallable implements Callable<CustodianError> {

	private static final String TAG = "TransportEntitlementCallable";
	
	private NativeEntitlementHandoffRequest _nativeEntitlementHandoffRequest;
	private final NativeEntitlementHandoffResponse _nativeEntitlementHandoffResponse;
	private final long _startTime;
	private final Custodian.CustodianComponent _custodianComponent;
	
	/**
	 * Any of these may be null. The matching handler then returns MISSING_DELEGATE instead of
	 * calling it; for PlayReady this happens only when the request needs a delegate.
	 */
	private final WidevineEntitlementHandoffDelegate _widevineEntitlementHandoffDelegate;
	private final PlayReadyEntitlementHandoffDelegate _playReadyEntitlementHandoffDelegate;
	private final AES128EntitlementHandoffDelegate _aes128EntitlementHandoffDelegate;
	
	public TransportEntitlementCallable(NativeEntitlementHandoffRequest nativeEntitlementHandoffRequest, NativeEntitlementHandoffResponse nativeEntitlementHandoffResponse, long startTime, Custodian.CustodianComponent custodianComponent, WidevineEntitlementHandoffDelegate widevineEntitlementHandoffDelegate, PlayReadyEntitlementHandoffDelegate playReadyEntitlementHandoffDelegate, AES128EntitlementHandoffDelegate aes128EntitlementHandoffDelegate) {
		_nativeEntitlementHandoffRequest = nativeEntitlementHandoffRequest;
		_nativeEntitlementHandoffResponse = nativeEntitlementHandoffResponse;
		_startTime = startTime;		
		_custodianComponent = custodianComponent;
		_widevineEntitlementHandoffDelegate = widevineEntitlementHandoffDelegate;
		_playReadyEntitlementHandoffDelegate = playReadyEntitlementHandoffDelegate;
		_aes128EntitlementHandoffDelegate = aes128EntitlementHandoffDelegate;
	}
	
	@Override
	public CustodianError call() throws Exception {
		
		try {
			// The switch always overwrites this initial value; key types without a handler get
			// NOT_IMPLEMENTED.
			CustodianError custodianError = CustodianError.GENERAL_DRM_ERROR;
			
			switch (_nativeEntitlementHandoffRequest.getKeyType()) {
				case PLAYREADY:
					custodianError = handlePlayReady(_nativeEntitlementHandoffRequest, _nativeEntitlementHandoffResponse);
					break;
				case WIDEVINE:
					custodianError = handleWidevine(_nativeEntitlementHandoffRequest, _nativeEntitlementHandoffResponse);
					break;
				case AES_128_KEY_URL:
					custodianError = handleAes(_nativeEntitlementHandoffRequest, _nativeEntitlementHandoffResponse);
					break;
				default:
					custodianError = CustodianError.NOT_IMPLEMENTED;
					break;
			}					
			
			return custodianError;			
						
		} catch (CustodianException e) {
			return e.getCustodianError();
			
		} catch (Throwable e) {
			return CustodianError.GENERAL_DRM_ERROR;
		}
	}
	

	
	/**
	 * Chooses the delegate method from the request type: device certificate, server certificate,
	 * licence acquisition or licence removal; any other type gives NOT_IMPLEMENTED. The request
	 * URL and data are passed through unchanged.
	 */
	private CustodianError handleWidevine(NativeEntitlementHandoffRequest nativeEntitlementHandoffRequest, NativeEntitlementHandoffResponse nativeEntitlementHandoffResponse) {
		
		if (_widevineEntitlementHandoffDelegate == null) {
			return  CustodianError.MISSING_DELEGATE;
		}
		
		final EntitlementRequest entitlementRequest = new EntitlementRequest(nativeEntitlementHandoffRequest.getURL(), nativeEntitlementHandoffRequest.getEntitlementRequestData());
		final EntitlementResponse entitlementResponse = new EntitlementResponse();

		CustodianError custodianError = CustodianError.GENERAL_DRM_ERROR;
		switch (nativeEntitlementHandoffRequest.getEntitlementRequestType()) {
			
			case WIDEVINE_GET_DEVICE_CERTIFICATE:
				custodianError = _widevineEntitlementHandoffDelegate.obtainClientCertificate(_custodianComponent, entitlementRequest, entitlementResponse);
				break;
				
			case WIDEVINE_GET_SERVER_CERTIFICATE:
				custodianError = _widevineEntitlementHandoffDelegate.obtainServerCertificate(_custodianComponent, entitlementRequest, entitlementResponse);
				break;
				
			case WIDEVINE_ACQUIRE_LICENSE:
				custodianError = _widevineEntitlementHandoffDelegate.acquireRights(_custodianComponent, entitlementRequest, entitlementResponse);
				break;

			case WIDEVINE_REMOVE_LICENSE:
				custodianError = _widevineEntitlementHandoffDelegate.deleteRights(_custodianComponent, entitlementRequest, entitlementResponse);
				break;

			default:
				custodianError = CustodianError.NOT_IMPLEMENTED;
		}
		
		// A delegate that reports SUCCESS must also supply non-empty data, otherwise the call
		// fails with INVALID_ARGUMENT; for example, a zero-length array raises "Callback response
		// data is empty". Non-success errors are returned as they are and leave the native
		// response untouched.
		if (custodianError == CustodianError.SUCCESS) {		
			if (entitlementResponse.getEntitlementResponseData() == null || entitlementResponse.getEntitlementResponseData().length == 0) {
				throw new CustodianException("Callback response data is " + ((entitlementResponse.getEntitlementResponseData() == null) ? "null" : "empty"), CustodianError.INVALID_ARGUMENT);
			}
			
			nativeEntitlementHandoffResponse.setEntitlementResponseData(entitlementResponse.getEntitlementResponseData());
		
		}
		
		return custodianError;
	}
	
	/**
	 * Only the key URL goes to the delegate; the request carries no body.
	 */
	private CustodianError handleAes(NativeEntitlementHandoffRequest nativeEntitlementHandoffRequest, NativeEntitlementHandoffResponse nativeEntitlementHandoffResponse) {
		
		if (_aes128EntitlementHandoffDelegate == null) {
			return  CustodianError.MISSING_DELEGATE;
		}
		
		final EntitlementRequest entitlementRequest = new EntitlementRequest(nativeEntitlementHandoffRequest.getURL(), null);
		final EntitlementResponse entitlementResponse = new EntitlementResponse();

		CustodianError custodianError = _aes128EntitlementHandoffDelegate.acquireKey(_custodianComponent, entitlementRequest, entitlementResponse);
		
		// On SUCCESS the data must be exactly one AES-128 key. A 16-byte array passes, while null
		// or, for example, 32 bytes throws INVALID_ARGUMENT, and nothing is copied into the native
		// response.
		if (custodianError == CustodianError.SUCCESS) {		
			if (entitlementResponse.getEntitlementResponseData() == null) {
				throw new CustodianException("Key received from callback is null", CustodianError.INVALID_ARGUMENT);
				
			} else {
				final int receivedKeyLength = entitlementResponse.getEntitlementResponseData().length;
				// AES-128 key length in bytes
				final int expectedKeyLength = 16;
				if ( receivedKeyLength != expectedKeyLength) {
					throw new CustodianException("Key received from callback is not of correct length (" + receivedKeyLength + "!=" + expectedKeyLength, CustodianError.INVALID_ARGUMENT);
				}
			}
			
			nativeEntitlementHandoffResponse.setEntitlementResponseData(entitlementResponse.getEntitlementResponseData());
		
		}
		
		return custodianError;
	}	
	
	/**
	 * Unlike the other handlers, this one requires a delegate only when
	 * NativeEntitlementHandoffDelegate says the request needs one. The secure clock and revocation
	 * cases call HTTP helpers directly instead of the delegate.
	 */
	private CustodianError handlePlayReady(NativeEntitlementHandoffRequest nativeEntitlementHandoffRequest, NativeEntitlementHandoffResponse nativeEntitlementHandoffResponse) {
		// Cleared only for root licence acquisition, whose success needs no response data and
		// copies nothing back.
		boolean responseDataRequired = true;
		
		if (NativeEntitlementHandoffDelegate.callRequiresEntitlementHandoffDelegate(nativeEntitlementHandoffRequest)
				&& _playReadyEntitlementHandoffDelegate == null) {

			return  CustodianError.MISSING_DELEGATE;

		}
		
		final EntitlementRequest entitlementRequest = new EntitlementRequest(nativeEntitlementHandoffRequest.getURL(), nativeEntitlementHandoffRequest.getEntitlementRequestData());
		final EntitlementResponse entitlementResponse = new EntitlementResponse();		
		
		CustodianError custodianError = CustodianError.GENERAL_DRM_ERROR;
		switch (nativeEntitlementHandoffRequest.getEntitlementRequestType()) {							
			case PLAYREADY_ACQUIRE_LICENSE:
				custodianError = _playReadyEntitlementHandoffDelegate.acquireRights(_custodianComponent, entitlementRequest, entitlementResponse);
				break;
				
			case PLAYREADY_ACQUIRE_ROOT_LICENSE: {
				custodianError = _playReadyEntitlementHandoffDelegate.acquireRootLicense(_custodianComponent, entitlementRequest, entitlementResponse);
				responseDataRequired = false;
				break;
			}
							
			case PLAYREADY_GET_SECURE_CLOCK: {
				// An empty request body is turned into null before sending, so HttpRequester
				// receives null for both empty and absent data.
				byte[] entitlementRequestData = nativeEntitlementHandoffRequest.getEntitlementRequestData();
				if (entitlementRequestData != null && entitlementRequestData.length == 0) {
					entitlementRequestData = null;
				}
				// This handler does not catch exceptions from the HTTP call, so they propagate to
				// call(), which maps them to an error code.
				final byte[] response = HttpRequester.sendRequest(nativeEntitlementHandoffRequest.getURL(), entitlementRequestData);
				entitlementResponse.setEntitlementResponseData(response);
				custodianError = CustodianError.SUCCESS;
				break;
			}
								
			case PLAYREADY_UPDATE_REVOCATION_DATA: {
				nativeEntitlementHandoffRequest.getEntitlementRequestData();
				
				// Revocation data is downloaded from the request URL, and the result still goes
				// through the non-empty check below.
				final byte[] response = HttpFetcher.fetchBytes(nativeEntitlementHandoffRequest.getURL());
				entitlementResponse.setEntitlementResponseData(response);
				custodianError = CustodianError.SUCCESS;
				break;
			}
			
			default:
				custodianError = CustodianError.NOT_IMPLEMENTED;
		}
		
		// For the cases that carry data, a null or empty result on SUCCESS throws
		// INVALID_ARGUMENT. For example, a secure clock server that returns zero bytes fails
		// instead of passing an empty array to the native side.
		if (custodianError == CustodianError.SUCCESS) {		
			if (responseDataRequired && (entitlementResponse.getEntitlementResponseData() == null || entitlementResponse.getEntitlementResponseData().length == 0)) {
				throw new CustodianException("Callback response data is " + ((entitlementResponse.getEntitlementResponseData() == null) ? "null" : "empty"), CustodianError.INVALID_ARGUMENT);
			}
			
			if (responseDataRequired) {
				nativeEntitlementHandoffResponse.setEntitlementResponseData(entitlementResponse.getEntitlementResponseData());
			}
		
		}
		
		return custodianError;
	}

}

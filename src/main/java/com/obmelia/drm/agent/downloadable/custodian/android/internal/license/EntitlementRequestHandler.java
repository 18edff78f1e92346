/*
 * Turns MediaDrm provisioning and key requests into entitlement requests and passes them to a
 * native delegate for transport. Each call sets a request type and DRM scheme, both sent as enum
 * ordinals, plus a URL and an optional payload, then calls delegate.transportEntitlement. The
 * integer it returns is mapped through SystemInfo.errorFromCode: SUCCESS returns the response's
 * entitlement data, and any other code returns null. The options set in the constructor or through
 * setOptions can replace the default license URL.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.license;

import android.media.MediaDrm;
import android.media.MediaDrm.KeyRequest;
import android.media.MediaDrm.ProvisionRequest;
import android.os.Build;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.DrmScheme;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.EntitlementRequestType;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffResponse;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DRMCapabilities;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.SystemInfo;

import java.nio.charset.Charset;
import java.util.UUID;

public final class EntitlementRequestHandler implements RequestHandler {

	private final NativeEntitlementHandoffDelegate	delegate;
	/**
	 * The request and response objects are created once and reused by every call, and each call
	 * re-initializes the request before transport.
	 */
	private final NativeEntitlementHandoffResponse	response;
	private EntitlementOptions	options;
	public NativeEntitlementHandoffRequest	request;

	public EntitlementRequestHandler(NativeEntitlementHandoffDelegate delegate, EntitlementOptions options) {
		this.delegate	= delegate;
		this.options	= options;
		request			= new NativeEntitlementHandoffRequest();
		response		= new NativeEntitlementHandoffResponse();
	}

	@Override
	public byte[] requestProvisioning(UUID schemeUuid, ProvisionRequest provisionRequest) {

		// The request data is decoded as UTF-8 text and added to the platform default URL as a
		// signedRequest parameter joined with "&", so the challenge travels in the URL.
		String url = provisionRequest.getDefaultUrl() + "&signedRequest=" + new String(provisionRequest.getData(), Charset.forName("UTF-8"));

		EntitlementRequestType requestType	= null;
		DrmScheme scheme					= null;

		// The UUID is compared by reference (==), so it matches only when the caller passes the
		// same object as DRMCapabilities.widevineUuid.
		if (schemeUuid == DRMCapabilities.widevineUuid) {
			requestType	= EntitlementRequestType.WIDEVINE_GET_DEVICE_CERTIFICATE;
			scheme		= DrmScheme.WIDEVINE;
		}

		// The payload argument is null because the provisioning challenge is already carried in
		// the URL.
		request.initialize(requestType.ordinal(), scheme.ordinal(), url, null);

		int errorCode = delegate.transportEntitlement(request, response);

		// Any non-success code returns null, and the session manager passes that null on to
		// provideProvisionResponse.
		if (SystemInfo.errorFromCode(errorCode) == CustodianError.SUCCESS) {
			return response.getEntitlementResponseData();
		}
		return null;
	}

	@Override
	public byte[] requestLicense(UUID schemeUuid, KeyRequest keyRequest) {

		String url = keyRequest.getDefaultUrl();

		EntitlementRequestType requestType	= null;
		DrmScheme drmScheme					= null;

		if (schemeUuid == DRMCapabilities.widevineUuid) {
			// KeyRequest.getRequestType is only available from API 23 (M), so on older devices
			// every Widevine request is sent as an acquisition.
			if (SystemInfo.sdkInt < Build.VERSION_CODES.M) {
				requestType	= EntitlementRequestType.WIDEVINE_ACQUIRE_LICENSE;

			} else {
				// Initial and renewal requests both become an acquisition, and release requests
				// become a removal. NONE or any unknown type throws NOT_IMPLEMENTED before
				// anything is sent.
				switch (keyRequest.getRequestType()) {
					case MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL:
					case MediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL:
						requestType	= EntitlementRequestType.WIDEVINE_ACQUIRE_LICENSE;
						break;

					case MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE:
						requestType	= EntitlementRequestType.WIDEVINE_REMOVE_LICENSE;
						break;

					case MediaDrm.KeyRequest.REQUEST_TYPE_NONE:
					default:
						throw new CustodianException("Unhandled key request type: "	+ keyRequest.getRequestType(), CustodianError.NOT_IMPLEMENTED);
				}
			}

			drmScheme	= DrmScheme.WIDEVINE;

			// Override acquisition url?
			if (options != null && options.getWidevineServerURL() != null) {
				url = options.getWidevineServerURL();
			}
		} else if (schemeUuid == DRMCapabilities.playReadyUuid) {
			requestType	= EntitlementRequestType.PLAYREADY_ACQUIRE_LICENSE;
			drmScheme	= DrmScheme.PLAYREADY;

			// Override acquisition url?
			if (options != null && options.getPlayReadyLicenseAcquisitionURL() != null) {
				url = options.getPlayReadyLicenseAcquisitionURL();
			}
		}

		// Unlike provisioning, the license challenge bytes are sent as the payload.
		request.initialize(requestType.ordinal(), drmScheme.ordinal(), url, keyRequest.getData());

		int errorCode = delegate.transportEntitlement(request, response);

		final CustodianError error = SystemInfo.errorFromCode(errorCode);
		if (error == CustodianError.SUCCESS) {
			return response.getEntitlementResponseData();
		}

		return null;
	}

	/**
	 * New options apply only to requests made after this call, and null turns off both URL
	 * overrides.
	 */
	public void setOptions(EntitlementOptions options) {
		this.options = options;
	}
}

/*
 * Transport contract: it sends a provisioning or license challenge for a scheme and returns the
 * server's response bytes for MediaDrm.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.license;

import android.media.MediaDrm.KeyRequest;
import android.media.MediaDrm.ProvisionRequest;

import java.util.UUID;

public interface RequestHandler {

	byte[] requestProvisioning(UUID schemeUuid, ProvisionRequest request);

	byte[] requestLicense(UUID schemeUuid, KeyRequest request);
}

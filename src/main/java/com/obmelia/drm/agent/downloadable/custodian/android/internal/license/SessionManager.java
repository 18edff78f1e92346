/*
 * Contract for per-key DRM session handling: a shared session id, license acquisition and renewal,
 * rights queries, key registration and closing all sessions.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.license;

import com.obmelia.drm.agent.downloadable.custodian.android.ContentInfo;

public interface SessionManager {

	public byte[] getSessionId();

	public void acquireLicense(byte[] licenseRequest);

	public void renewLicense(byte[] licenseRequest);

	public ContentInfo getContentInfo(byte[] keyId);

	public void addKey(byte[] keyId);

	public boolean hasKey(byte[] keyId);

	public void close();
}

/*
 * Contract through which the session manager stores and later finds the persistent key set id that
 * belongs to each key id.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.license;

public interface LicenseListener {

    final class LicenseData {
        public byte[] sessionId;
        public byte[] keySetId;
    }

    void onLicenseAcquired(byte[] keyId, byte[] keySetId);

    void onLicenseRestored(byte[] keySetId);

    LicenseData getKeySetData(byte[] keyId);
}

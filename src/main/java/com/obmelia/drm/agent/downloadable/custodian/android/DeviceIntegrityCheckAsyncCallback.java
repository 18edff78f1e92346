package com.obmelia.drm.agent.downloadable.custodian.android;

/**
 * A callback used for processing the device integrity check result.
 *
 */
public interface DeviceIntegrityCheckAsyncCallback {
    /**
     * Called once the device integrity check has finished processing.
     *
     * @param deviceIntegrityCheckResult
     *            the result of the device integrity check
     */
    void deviceIntegrityCheckComplete(DeviceIntegrityCheckResult
                                              deviceIntegrityCheckResult);
}

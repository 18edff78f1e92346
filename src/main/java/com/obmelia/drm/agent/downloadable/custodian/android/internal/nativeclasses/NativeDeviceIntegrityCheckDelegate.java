/*
 * Runs the device integrity check for a stored Context and flattens its result into a string of
 * quoted, JSON-style key/value pairs for the native layer. The constants hold each key with its
 * trailing colon, and the two result labels with their quotes, so getDeviceIntegrityCheck only
 * appends values and commas.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import android.content.Context;

import com.obmelia.drm.agent.downloadable.custodian.android.DeviceIntegrityCheckResult;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate;

public class NativeDeviceIntegrityCheckDelegate {

    private Context _context;

    private static final String FLAG_DEVICE_INTEGRITY_CHECK_RESULT = "\"FlagDeviceIntegrityCheckResult\":";
    private static final String FLAG_PROPERTY_CHECK_FAILED = "\"FlagPropertyCheckFailed\":";
    private static final String FLAG_FILE_SYSTEM_CHECK_FAILED = "\"FlagFileSystemCheckFailed\":";
    private static final String FLAG_EXECUTABLE_CHECK_FAILED = "\"FlagExecutableCheckFailed\":";
    private static final String FLAG_DIRECTORY_PERMISSION_CHECK_FAILED = "\"FlagDirectoryPermissionCheckFailed\":";
    private static final String FLAG_PACKAGES_AND_APKS_CHECK_FAILED = "\"FlagPackagesAndApksCheckFailed\":";
    private static final String FLAG_MEMORY_CHECK_FAILED = "\"FlagMemoryCheckFailed\":";
    private static final String FLAG_SAFETY_NET_CHECK_STATUS = "\"FlagSafetyNetCheckStatus\":";

    private static final String LABEL_SECURE_DEVICE_RESULT_SUCCESS = "\"SUCCESS\"";
    private static final String LABEL_SECURE_DEVICE_RESULT_FAILED = "\"FAILED\"";

    public NativeDeviceIntegrityCheckDelegate(Context context) {
        this._context = context;
    }

    /**
     * Returns the pairs without surrounding braces, so a caller must wrap them to get a JSON
     * object. A null check result yields just "FlagDeviceIntegrityCheckResult":"FAILED"; otherwise
     * SUCCESS is followed by seven flag pairs.
     */
    public String getDeviceIntegrityCheck() {

        DeviceIntegrityCheckResult result = StaticCustodianContextDelegate.performDeviceIntegrityCheck(_context);
        StringBuffer buffer = new StringBuffer();

        if (result == null) {
            buffer.append(FLAG_DEVICE_INTEGRITY_CHECK_RESULT).append(LABEL_SECURE_DEVICE_RESULT_FAILED);
        } else {

            // Each flag value is its field's string form wrapped in quotes, so a field holding
            // false appears as "false" rather than a bare literal. Commas separate the pairs, and
            // the last one, the SafetyNet status, has none after it.
            buffer.append(FLAG_DEVICE_INTEGRITY_CHECK_RESULT).append(LABEL_SECURE_DEVICE_RESULT_SUCCESS).append(",");
            buffer.append(FLAG_PROPERTY_CHECK_FAILED).append("\"").append(result.mPropertyCheckFailed).append("\"").append(",");
            buffer.append(FLAG_FILE_SYSTEM_CHECK_FAILED).append("\"").append(result.mFileSystemCheckFailed).append("\"").append(",");
            buffer.append(FLAG_EXECUTABLE_CHECK_FAILED).append("\"").append(result.mExecutableCheckFailed).append("\"").append(",");
            buffer.append(FLAG_DIRECTORY_PERMISSION_CHECK_FAILED).append("\"").append(result.mDirectoryPermissionCheckFailed).append("\"").append(",");
            buffer.append(FLAG_PACKAGES_AND_APKS_CHECK_FAILED).append("\"").append(result.mPackagesAndApksCheckFailed).append("\"").append(",");
            // The memory flag is filled from mMemoryCheckFailed.
            buffer.append(FLAG_MEMORY_CHECK_FAILED).append("\"").append(result.mMemoryCheckFailed).append("\"").append(",");
            buffer.append(FLAG_SAFETY_NET_CHECK_STATUS).append("\"").append(result.mSafetyNetCheckStatus).append("\"");
        }

        return buffer.toString();
    }
}

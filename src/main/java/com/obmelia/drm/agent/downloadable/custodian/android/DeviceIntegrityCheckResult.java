package com.obmelia.drm.agent.downloadable.custodian.android;

import java.util.Arrays;

/**
 * Represents the result of the device integrity check. It shows the details of
 * every test that was performed during the check.
 */
public class DeviceIntegrityCheckResult {
    /**
     * Whether or not any checks regarding system properties failed.
     */
    public boolean mPropertyCheckFailed;

    /**
     * Whether or not the file system check failed.
     */
    public boolean mFileSystemCheckFailed;

    /**
     * Whether or not any checks that pertain to executing files on the file
     * system failed.
     */
    public boolean mExecutableCheckFailed;

    /**
     * Whether or not the check regarding directory permissions failed.
     */
    public boolean mDirectoryPermissionCheckFailed;

    /**
     * Whether or not any checks to determine if one or multiple suspicious
     * packages and/or APK files are present on the device.
     */
    public boolean mPackagesAndApksCheckFailed;

    /**
     * Whether or not memory checks failed.
     */
    public boolean mMemoryCheckFailed;

    /**
     * A byte array containing the complete file system state anomalies that
     * were detected.
     */
    public byte[] mRootCheckReport;

    /**
     * The result of the Safety Net check.
     */
    public SafetyNetCheckResult mSafetyNetCheckStatus = SafetyNetCheckResult
            .UNKNOWN;

    /**
     * Indicates whether the underlying platform is deemed secure. The decision
     * is made by combining the results of all available integrity check steps.
     * @return true if the underlying platform is considered secure, false
     *         otherwise.
     */
    public boolean isSecureDevice() {
        // Non-short-circuit | evaluates every flag. Any single core failure is enough to mark the
        // device insecure.
        final boolean coreCheckFailed = mPropertyCheckFailed |
                                        mFileSystemCheckFailed |
                                        mExecutableCheckFailed |
                                        mDirectoryPermissionCheckFailed |
                                        mMemoryCheckFailed |
                                        mPackagesAndApksCheckFailed;

        // Only INSECURE fails the SafetyNet step. UNKNOWN, the default, and a null status both
        // count as passing, so a device whose SafetyNet check never ran is judged on the core
        // checks alone.
        return !(coreCheckFailed | (mSafetyNetCheckStatus ==
                                    SafetyNetCheckResult.INSECURE));
    }

    /**
     * Compares every flag, the SafetyNet status and the report. The report is compared by content,
     * so two equal reports held in different arrays still match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceIntegrityCheckResult)) return false;

        DeviceIntegrityCheckResult that = (DeviceIntegrityCheckResult) o;

        if (mPropertyCheckFailed != that.mPropertyCheckFailed) return false;
        if (mFileSystemCheckFailed != that.mFileSystemCheckFailed) return false;
        if (mExecutableCheckFailed != that.mExecutableCheckFailed)
            return false;
        if (mDirectoryPermissionCheckFailed !=
            that.mDirectoryPermissionCheckFailed) return false;
        if (mPackagesAndApksCheckFailed != that.mPackagesAndApksCheckFailed)
            return false;
        if (mMemoryCheckFailed != that.mMemoryCheckFailed) return false;
        if (mSafetyNetCheckStatus != that.mSafetyNetCheckStatus) return false;
        // Arrays.equals compares contents and treats two null reports as equal. Plain equals on
        // arrays would only compare references.
        return Arrays.equals(mRootCheckReport, that.mRootCheckReport);
    }

    @Override
    public int hashCode() {
        int result = (mPropertyCheckFailed ? 1 : 0);
        result = 31 * result + (mFileSystemCheckFailed ? 1 : 0);
        result = 31 * result + (mExecutableCheckFailed ? 1 : 0);
        result = 31 * result + (mDirectoryPermissionCheckFailed ? 1 : 0);
        result = 31 * result + (mPackagesAndApksCheckFailed ? 1 : 0);
        result = 31 * result + (mMemoryCheckFailed ? 1 : 0);
        // Unlike equals, this guards against a null status by using 0, so a null status is allowed
        // without an exception.
        result = 31 * result +
                 (mSafetyNetCheckStatus != null ? mSafetyNetCheckStatus
                        .hashCode() : 0);
        // Arrays.hashCode hashes the array contents and gives 0 for a null report. This keeps
        // hashCode consistent with the content-based comparison in equals.
        result = 31 * result + Arrays.hashCode(mRootCheckReport);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the report bytes, or "null", rather than the array's identity.
        return "DeviceIntegrityCheckResult{"
                + "mPropertyCheckFailed=" + mPropertyCheckFailed + ", "
                + "mFileSystemCheckFailed=" + mFileSystemCheckFailed + ", "
                + "mExecutableCheckFailed=" + mExecutableCheckFailed + ", "
                + "mDirectoryPermissionCheckFailed=" +
               mDirectoryPermissionCheckFailed + ", "
                + "mPackagesAndApksCheckFailed=" + mPackagesAndApksCheckFailed
               + ", "
                + "mMemoryCheckFailed=" + mMemoryCheckFailed + ", "
                + "mSafetyNetCheckStatus=" + mSafetyNetCheckStatus + ", "
                + "mRootCheckReport=" + Arrays.toString(mRootCheckReport)
               + "}";
    }

    /**
     * The result of the Android SafetyNet check.
     */
    public enum SafetyNetCheckResult {
        /**
         * The SafetyNet check has not executed yet.
         */
        UNKNOWN,

        /**
         * The device has met the requirements of operation as defined by
         * Google.
         */
        SECURE,

        /**
         * The device did not pass the SafetyNet check for one or more reasons.
         */
        INSECURE
    }
}

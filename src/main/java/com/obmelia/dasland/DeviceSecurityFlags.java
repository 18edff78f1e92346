package com.obmelia.dasland;

/**
 * The device-security check results that Dasland reads from the native checks, one flag per
 * failed check.
 */
public class DeviceSecurityFlags {

    /** SafetyNet attestation outcome. */
    public enum AttestationLevel {
        UNKNOWN,
        SECURE,
        INSECURE
    }

    /**
     * Java defaults every flag to false, so an instance that was never filled reports no failed
     * check.
     */
    public boolean propertyCheckFailed;
    public boolean fileSystemCheckFailed;
    public boolean executableCheckFailed;
    public boolean directoryPermissionCheckFailed;
    public boolean packagesAndApksCheckFailed;
    public boolean memoryCheckFailed;
    /** Bit 0x40 of the native result; no check is named for it. */
    public boolean flag40;
}

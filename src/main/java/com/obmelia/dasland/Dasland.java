/*
 * Entry point that takes a non-null Context and offers two device checks. getDeviceSecurity turns
 * the bit mask from nativeIsSecureDevice into a DeviceSecurityFlags object. attest lazily creates
 * a SafetyNetAttester, caches it in a field and delegates to its attest2. It falls back to UNKNOWN
 * when the model is excluded or Play Services is unavailable.
 */
package com.obmelia.dasland;

import android.content.Context;
import android.os.Build;

import com.obmelia.dasland.DeviceSecurityFlags.AttestationLevel;

import java.util.Arrays;
import java.util.List;

public class Dasland {
    /**
     Device blacklist
     */
    private static final List<String> EXCLUDED_MODELS =
            Arrays.asList(
                    "SHIELD Android TV"
            );

    private Context context;
    private SafetyNetAttester attester;

    public Dasland(Context context) throws RuntimeException {
        if (context == null)
        {
            throw new NullPointerException("Dasland: Context is null!");
        }

        NativeLoader.markLoaded();
        NativeLoader.ensureLoaded();
        this.context = context;
    }

    /**
     Check the security levels of the device.
     @return DeviceSecurityFlags
     */
    public final DeviceSecurityFlags getDeviceSecurity() {
        // Each bit maps to one failed check. For example, a mask of 0x12 sets
        // fileSystemCheckFailed (0x2) and packagesAndApksCheckFailed (0x10) and leaves the rest
        // false. Bits above 0x40 are ignored.
        int flags = nativeIsSecureDevice();
        DeviceSecurityFlags result = new DeviceSecurityFlags();
        if ((flags & 0x1) != 0) result.propertyCheckFailed = true;
        if ((flags & 0x2) != 0) result.fileSystemCheckFailed = true;
        if ((flags & 0x4) != 0) result.executableCheckFailed = true;
        if ((flags & 0x8) != 0) result.directoryPermissionCheckFailed = true;
        if ((flags & 0x10) != 0) result.packagesAndApksCheckFailed = true;
        if ((flags & 0x20) != 0) result.memoryCheckFailed = true;
        if ((flags & 0x40) != 0) result.flag40 = true;

        return result;
    }

    /**
     Attest the device status through SafetyNet.

     @return the attestation level, UNKNOWN when SafetyNet cannot be used on this device
     @throws Exception
     */
    public final AttestationLevel attest(String projectId) throws Exception {
        AttestationLevel result = AttestationLevel.UNKNOWN;

        // Creation is tried only while no attester is cached, so after a PlayServicesException it
        // is retried on the next call.
        if ((this.attester == null) && !EXCLUDED_MODELS.contains(Build.MODEL)) {
            try {
                this.attester = new SafetyNetAttester(this.context);
            } catch (SafetyNetAttester.PlayServicesException e) {
                // Google Play Services not available; the result stays UNKNOWN
            }
        }
        // Exceptions from attest2 reach the caller unchanged.
        if (attester != null) result = this.attester.attest2(projectId);

        return result;
    }

    private native byte[] nativeReport();

    private native int nativeIsSecureDevice();

    private native String nativeVersion();

}

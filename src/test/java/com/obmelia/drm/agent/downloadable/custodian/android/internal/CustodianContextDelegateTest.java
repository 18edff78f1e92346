/*
 * Checks performDeviceIntegrityCheckAsync against a Robolectric shadow of Dasland whose native
 * check returns the static failed bits. The same delegate is used twice. With bits set, the result
 * comes back through the future and also reaches the callback. With failed negative, the shadow
 * throws UnsatisfiedLinkError and the future fails with a CustodianException carrying
 * GENERAL_DRM_ERROR.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obmelia.dasland.Dasland;
import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.DeviceIntegrityCheckResult;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class CustodianContextDelegateTest {

    /** The device's security checks (libdasl): the failed checks' bits, or unlinked when negative. */
    @Implements(Dasland.class)
    public static class DeviceChecks {
        /**
         * Static because Robolectric creates the shadow instance itself; the test sets it before
         * each call, and a negative value makes the native method behave as unlinked.
         */
        static int failed;

        @Implementation
        protected int nativeIsSecureDevice() {
            if (failed < 0) {
                throw new UnsatisfiedLinkError("nativeIsSecureDevice");
            }
            return failed;
        }
    }

    @Test
    @Config(shadows = DeviceChecks.class)
    public void theIntegrityCheckReportsTheFailedChecksAndFailsAsTheAgentsErrorWithoutItsLibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StaticCustodianContextDelegate agent = new StaticCustodianContextDelegate(
                new Custodian.Initialization(context, "INSI".getBytes(), DRMTechnology.WIDEVINE));
        // 0x22 sets bits 0x02 and 0x20; the assertions require these to mean the file-system and
        // memory failures while the property check stays clear.
        DeviceChecks.failed = 0x22;
        DeviceIntegrityCheckResult[] reported = new DeviceIntegrityCheckResult[1];
        // The callback's result is kept in a one-element array, since a lambda can only capture
        // effectively final locals; get blocks until the check is done.
        DeviceIntegrityCheckResult result = agent.performDeviceIntegrityCheckAsync(context, r -> reported[0] = r).get();
        assertTrue(result.mFileSystemCheckFailed && result.mMemoryCheckFailed && !result.mPropertyCheckFailed);
        assertFalse(reported[0].isSecureDevice());

        DeviceChecks.failed = -1;
        // get wraps the failure in an ExecutionException, so the delegate's own exception is its
        // cause; a null callback is passed here.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> agent.performDeviceIntegrityCheckAsync(context, null).get());
        assertEquals(CustodianError.GENERAL_DRM_ERROR, ((CustodianException) failed.getCause()).getCustodianError());
    }
}

/*
 * Links a CustodianContextDelegate, whose NotificationDelegate records the error name of each
 * finished acquire-rights operation, to a NativeMediaDRMSessionDelegate that posts to the main
 * looper. DeviceSession stands in for the MediaDrm session manager, and its acquireLicense throws
 * only for the key "refused". Two keys are acquired: the first returns the SUCCESS code and the
 * second returns NO_RIGHTS, although the session threw GENERAL_DRM_ERROR. After the looper is
 * idled, only one notification, SUCCESS, has been heard, so the refusal is reported only through
 * its return code.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.obmelia.drm.agent.downloadable.custodian.android.ContentInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianContextDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.license.SessionManager;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DRMCapabilities;
import com.obmelia.drm.agent.downloadable.custodian.android.notifications.NotificationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaDRMSessionDelegateTest {

    /** The device's MediaDrm session: a licence for the key "refused" is denied, others are loaded. */
    private static class DeviceSession implements SessionManager {
        /**
         * A fixed one-byte session id; hasKey answers false for every key, and the other calls do
         * nothing.
         */
        public byte[] getSessionId() { return new byte[] {1}; }
        public void acquireLicense(byte[] keyId) {
            // new String uses the default charset, which reads the ASCII key names used here
            // unchanged.
            if (new String(keyId).equals("refused")) {
                throw new CustodianException("denied", CustodianError.GENERAL_DRM_ERROR);
            }
        }
        public void renewLicense(byte[] keyId) { }
        public ContentInfo getContentInfo(byte[] keyId) { return new ContentInfo(); }
        public void addKey(byte[] keyId) { }
        public boolean hasKey(byte[] keyId) { return false; }
        public void close() { }
    }

    @Test
    public void aLicenceLoadedThroughMediaDrmReachesTheAgentsNotificationDelegate() {
        List<String> heard = new ArrayList<String>();
        CustodianContextDelegate agent = new CustodianContextDelegate(new Custodian.Initialization(
                RuntimeEnvironment.getApplication(), "INSI".getBytes(), DRMTechnology.WIDEVINE_NATIVE));
        agent.setCustodianComponent(new Custodian.CustodianComponent() { });
        agent.setNotificationDelegate(new NotificationDelegate() {
            public void finishedAcquireRightsOperation(Custodian.CustodianComponent component, CustodianError error) {
                heard.add(error.name());
            }
            public void finishedMediaDecryption(Custodian.CustodianComponent component, CustodianError error) { }
        });
        NativeMediaDRMSessionDelegate drm = new NativeMediaDRMSessionDelegate(agent, new Handler(Looper.getMainLooper()),
                Looper.getMainLooper(), null, Collections.singletonMap(DRMTechnology.WIDEVINE_NATIVE, new DRMCapabilities()),
                null, RuntimeEnvironment.getApplication());
        drm.setWidevineDRMSessionManager(new DeviceSession());

        assertEquals(CustodianError.SUCCESS.getErrorCode(), drm.acquireRightsForKey(key("content1"), null));
        assertEquals(CustodianError.NO_RIGHTS.getErrorCode(), drm.acquireRightsForKey(key("refused"), null));
        // Notifications are posted through the main-looper handler, so heard stays empty until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[SUCCESS]", heard.toString());
    }

    private static NativeMediaDRMKey key(String material) {
        NativeMediaDRMKey key = new NativeMediaDRMKey();
        // The technology is passed as the enum ordinal, and the key material as the string's
        // bytes.
        key.initialize(DRMTechnology.WIDEVINE_NATIVE.ordinal(), material.getBytes());
        return key;
    }
}

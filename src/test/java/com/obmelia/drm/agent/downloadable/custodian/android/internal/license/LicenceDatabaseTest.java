/*
 * Uses LicenceDatabase through the LicenseListener interface to store one key set per key
 * material. A second onLicenseAcquired for the same material replaces the keySetId, and a lookup
 * needs the exact bytes, so a prefix finds nothing. onLicenseRestored with the keySetId then
 * deletes the entry.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceDatabaseTest {

    @Test
    public void storesFindsReplacesAndDeletesAKeySetByItsKeyMaterial() {
        LicenseListener store = new LicenceDatabase(RuntimeEnvironment.getApplication());
        // The value 0xff is negative as a Java byte, so the lookup must match stored bytes outside
        // 0..127.
        byte[] keyMaterial = {1, 2, 3, (byte) 0xff};

        assertNull(store.getKeySetData(keyMaterial));

        store.onLicenseAcquired(keyMaterial, new byte[] {9, 8});
        store.onLicenseAcquired(keyMaterial, new byte[] {7, (byte) 0xa0});
        LicenseListener.LicenseData found = store.getKeySetData(keyMaterial);
        assertArrayEquals(keyMaterial, found.sessionId);
        assertArrayEquals(new byte[] {7, (byte) 0xa0}, found.keySetId);
        assertNull(store.getKeySetData(new byte[] {1, 2, 3}));

        store.onLicenseRestored(new byte[] {7, (byte) 0xa0});
        assertNull(store.getKeySetData(keyMaterial));
    }
}

/*
 * Checks DeviceIdentifier's settings against the app's files directory and the
 * DeviceIndividualizationInfo preferences. On a fresh install, with no key file and no stored
 * flags, the Android ID is chosen over telephony, and selectIdentifier returns that androidId.
 * Once keyfile.dat exists and both flags are stored as true, loadSettings refuses the conflicting
 * settings with a CustodianException.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallUsesTheAndroidIdAndAnInstallRefusesBothIdentifiers() throws Exception {
        String dataPath = context.getFilesDir().getPath();
        DeviceIdentifier.Settings fresh = DeviceIdentifier.loadSettings(context, dataPath);
        assertTrue(fresh.useAndroidId);
        assertFalse(fresh.useTelephony);
        assertEquals(fresh.androidId, DeviceIdentifier.selectIdentifier(fresh));

        // The key file marks an existing install, so the stored flags are read instead of the
        // defaults.
        assertTrue(new File(dataPath, "keyfile.dat").createNewFile());
        // commit writes synchronously, so the following loadSettings sees both flags.
        context.getSharedPreferences("DeviceIndividualizationInfo", Context.MODE_PRIVATE).edit()
                .putBoolean("USE_TELEPHONY_MANAGER_KEY", true)
                .putBoolean("USE_ANDROID_ID_KEY", true)
                .commit();
        assertThrows(CustodianException.class, () -> DeviceIdentifier.loadSettings(context, dataPath));
    }
}

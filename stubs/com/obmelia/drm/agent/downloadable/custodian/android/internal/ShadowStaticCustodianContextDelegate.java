// Stand-in for the DRM agent's native library (libcustodian-player-android), its static entry points: a Robolectric shadow.
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** As ShadowCustodianContextDelegate; a reset empties its licence store. Other natives answer defaults. */
@Implements(StaticCustodianContextDelegate.class)
public class ShadowStaticCustodianContextDelegate extends ShadowCustodianContextDelegate {

    @Implementation
    protected int nResetLicenseStore() {
        synchronized (ShadowCustodianContextDelegate.class) {
            licences.clear();
        }
        return CustodianError.SUCCESS.getErrorCode();
    }
}

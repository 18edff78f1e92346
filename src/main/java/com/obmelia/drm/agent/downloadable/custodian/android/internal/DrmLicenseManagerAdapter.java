/*
 * Adapts the player's DRM license manager interface to a CustodianContextDelegate. Each call goes
 * to the delegate: getContext hands over the delegate's native context pointer, and getPreference
 * wraps the delegate's DRM type map. The vendor ID is a fixed string, and adding preferences is
 * rejected.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

import com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public final class DrmLicenseManagerAdapter implements VOOSMPDrmLicenseManager {
    private CustodianContextDelegate contextDelegate;

    public DrmLicenseManagerAdapter(CustodianContextDelegate contextDelegate) {
        this.contextDelegate = contextDelegate;
    }

    @Override // com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager
    public final String getVenderID() {
        return "VO_PARTNER_OBMELIA";
    }

    @Override // com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager
    public final long getContext() {
        return this.contextDelegate.getCustodianContextPointer();
    }

    @Override // com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager
    public final LinkedList<HashMap> getPreference() {
        // Builds a new one-element list on every call, holding whatever map setupDRMTypes returns.
        return new LinkedList<>(Arrays.asList(new HashMap[]{this.contextDelegate.setupDRMTypes()}));
    }

    @Override // com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager
    public final void addPreference(HashMap hashMap) {
        // Preferences come only from the delegate, so any attempt to add one throws.
        throw new IllegalStateException("Should not be called");
    }
}

/*
 * Adds raw key material to the DRM technology that the base initializer sets by mapping the int
 * through its ordinal.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

public class NativeMediaDRMKey extends BaseMediaDRMRequest {
    private byte[] _keyMaterial;

    public void initialize(int drmTechnology, byte[] keyMaterial) {
        super.initialize(drmTechnology);

        this._keyMaterial = keyMaterial;
    }

    public byte[] getKeyMaterial() {
        return _keyMaterial;
    }

}

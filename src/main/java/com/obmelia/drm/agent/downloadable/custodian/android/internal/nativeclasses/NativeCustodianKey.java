/*
 * Wraps key material with its scheme. initialize maps the native int to a DrmScheme by ordinal,
 * throwing ArrayIndexOutOfBoundsException for an out-of-range value, and keeps the given array
 * reference.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import com.obmelia.drm.agent.downloadable.custodian.android.internal.DrmScheme;

public class NativeCustodianKey {

    /**
     * Type of the key material.
     */
    public DrmScheme _keyType;

    /**
     * Raw key material.
     */
    public byte[] _keyMaterial;

    public void initialize(int keyType, byte[] keyMaterial) {
        this._keyType = DrmScheme.values()[keyType];
        this._keyMaterial = keyMaterial;
    }
}

/*
 * Checks supplied PKI material against the DRMs that were initialized. validatePkiAgainstDrms
 * rejects any PlayReady or Widevine PKI entry whose DRM is missing from the initialized list.
 * hasRequiredPki reports whether the map holds every entry a given DRM needs. Both look only at
 * the map's keys, never at the byte values.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.PKIType;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PkiValidator {

    public static void validatePkiAgainstDrms(List<DRMTechnology> initializedDrms, Map<PKIType, byte[]> pki) {
        Checks.checkArgument(initializedDrms != null);
        Checks.checkArgument(pki != null);

        // Ensure all PKI information identify a DRM which is initialized
        for (Map.Entry<PKIType, byte[]> entry : pki.entrySet()) {
            // Entries are checked in the map's iteration order, so when several are invalid the
            // one reported depends on the map; keys other than the three listed pass without a
            // check.
            switch (entry.getKey()) {
                case PLAYREADY_MODEL_CERTIFICATE:
                case PLAYREADY_MODEL_PRIVATE_KEY:
                    // Example: a map holding PLAYREADY_MODEL_CERTIFICATE with initializedDrms
                    // [WIDEVINE] throws INVALID_ARGUMENT naming PLAYREADY.
                    if(!initializedDrms.contains(DRMTechnology.PLAYREADY))
                        throw new CustodianException("PKI information " + entry.getKey() + " specified for non-initialized DRM: " + DRMTechnology.PLAYREADY, CustodianError.INVALID_ARGUMENT);
                    break;
                case WIDEVINE_KEY_BOX:
                    if(!initializedDrms.contains(DRMTechnology.WIDEVINE))
                        throw new CustodianException("PKI information " + entry.getKey() + " specified for non-initialized DRM: " + DRMTechnology.WIDEVINE, CustodianError.INVALID_ARGUMENT);
                    break;
                default:
            }
        }
    }

    public static boolean hasRequiredPki(DRMTechnology drmTechnology, Map<PKIType, byte[]> pki) {
        Checks.checkArgument(drmTechnology != null);
        Checks.checkArgument(pki != null);

        switch (drmTechnology) {
            case PLAYREADY:
                if (pki == null || pki.isEmpty())
                    return false;

                // Collecting into a set means the size reaches 2 only when both the model
                // certificate and the private key are keys; other types are skipped. Example:
                // {PLAYREADY_MODEL_CERTIFICATE, WIDEVINE_KEY_BOX} gives size 1, so the result is
                // false.
                Set<PKIType> required = new HashSet<PKIType>();

                for (PKIType pkiType : pki.keySet()) {
                    switch (pkiType) {
                        case PLAYREADY_MODEL_CERTIFICATE:
                        case PLAYREADY_MODEL_PRIVATE_KEY:
                            required.add(pkiType);
                            break;
                        default:
                            break;
                    }
                }

                return required.size() == 2;
            case WIDEVINE:
                if (pki == null || pki.isEmpty())
                    return false;

                // Only the key's presence counts; a key mapped to a null or empty array still
                // passes.
                return pki.containsKey(PKIType.WIDEVINE_KEY_BOX);
            default:
                // A DRM other than PlayReady or Widevine is treated as needing no PKI, so it
                // returns true even for an empty map.
                return true;
        }
    }


}

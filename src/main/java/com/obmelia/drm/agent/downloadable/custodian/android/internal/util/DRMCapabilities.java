package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import android.media.MediaDrm;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Utility class to contain the DRM capabilities of supported DRM systems
 *
 */
public final class DRMCapabilities {

    // Interfaces

    /**
     * Filter capabilities
     */
    public interface CapabilityFilter {
        /**
         * Whether the specified capability is accepted.
         */
        public boolean accept(DRMCapabilities capability);
    }

    // Static resources

    /** The Widevine UUID */
    public static final UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);

    /** The PlayReady UUID */
    public static final UUID playReadyUuid = new UUID(-7348484286925749626L, -6083546864340672619L);

    // Static API

    /**
     * Convenience method to load specified DRM technologies via specified filter, keeping only the
     * first requested of a native and non-native variant of the same technology.
     */
    public static Map<DRMTechnology, DRMCapabilities> filterCapabilities(List<DRMTechnology> expected,
                                                                         final CapabilityFilter filter) {

        // Load capabilities based on specified platform and required DRM technologies
        final Map<DRMTechnology, DRMCapabilities> capabilities = loadCapabilities(expected, filter);

        // Only filter when some capability was loaded
        if (!capabilities.isEmpty()) {

            // These builders are made and thrown away; they have no effect on the result.
            new StringBuilder("Filtering DRM capabilities: ").append(capabilities);

            // if we have native
            if (hasNativeCapability(capabilities)) {

                // Keep whichever PlayReady variant was requested first
                if (capabilities.get(DRMTechnology.PLAYREADY_NATIVE) != null) {
                    // indexOfTechnology gives Integer.MAX_VALUE for an absent key. So when only
                    // the native variant is present, the absent plain variant is the one removed,
                    // which is a no-op.
                    DRMTechnology remove = indexOfTechnology(capabilities, DRMTechnology.PLAYREADY_NATIVE)
                            < indexOfTechnology(capabilities, DRMTechnology.PLAYREADY)
                            ? DRMTechnology.PLAYREADY
                            : DRMTechnology.PLAYREADY_NATIVE;

                    capabilities.remove(remove);
                }

                // The same rule as for PlayReady. The map keeps the order of the expected list, so
                // the variant that appears earlier in the list survives.
                if (capabilities.get(DRMTechnology.WIDEVINE_NATIVE) != null) {
                    DRMTechnology remove = indexOfTechnology(capabilities, DRMTechnology.WIDEVINE_NATIVE)
                            < indexOfTechnology(capabilities, DRMTechnology.WIDEVINE)
                            ? DRMTechnology.WIDEVINE
                            : DRMTechnology.WIDEVINE_NATIVE;

                    capabilities.remove(remove);
                }
            }

            new StringBuilder("After filtering DRM capabilities: ").append(capabilities);

            // If capabilities are empty it would be weird...
            if (capabilities.isEmpty()) {
                new StringBuilder("Capabilities are empty after filtering: ").append(capabilities);
            }
        }

        return capabilities;
    }

    /**
     * Loads the capabilities according to specifications.
     */
    public static Map<DRMTechnology, DRMCapabilities> loadCapabilities(List<DRMTechnology> expected,
                                                                       final CapabilityFilter filter) {
        // The argument checks depend on Checks.enabled; a null list would then fail in the loop
        // below.
        Checks.checkArgument(expected != null && !expected.isEmpty());
        Checks.checkArgument(filter != null);

        // Resulting capabilities' map
        final Map<DRMTechnology, DRMCapabilities> capabilities = new LinkedHashMap<DRMTechnology, DRMCapabilities>();

        new StringBuilder("Loading DRM capabilities based on: ").append(expected);

        // Find capabilities for all required DRM technologies
        for (DRMTechnology technology : expected) {

            // Each technology has a corresponding capability object
            DRMCapabilities capability = new DRMCapabilities();
            capability.technology = technology;
            capability.supported = false;
            capability.usingNative = false;

            // Create the capability for the supported DRM technologies
            switch (technology) {
                // WIDEVINE
                case WIDEVINE_NATIVE:
                    // Native variants need platform MediaDrm support. The plain variants and HLS
                    // below are always treated as supported before filtering.
                    capability.supported = isSchemeSupported(widevineUuid);
                    capability.usingNative = true;
                    capability.extractSchemeSpecificData = isNativeSchemeSupported(widevineUuid);
                    break;
                // PLAYREADY
                case PLAYREADY_NATIVE:
                    capability.supported = isSchemeSupported(playReadyUuid);
                    capability.usingNative = true;
                    capability.extractSchemeSpecificData = isNativeSchemeSupported(playReadyUuid);
                    break;
                case PLAYREADY:
                    capability.supported = true;
                    break;
                case WIDEVINE:
                    capability.supported = true;
                    break;
                // HLS Cipher-block Chaining (CBC) technology uses Advanced Encryption Standard (AES) with a 128-bit secret key
                case HLS_AES_128_CBC:
                    capability.supported = true;
                    break;
            }

            // Have a filter and a candidate ?
            if ((technology != DRMTechnology.HLS_AES_128_CBC) && capability.supported && filter != null) {
                // Candidate is further filtered by specified filter
                capability.supported = capability.supported && (filter == null || filter.accept(capability));
            }

            // Candidate filtered ?
            if (capability.supported) {
                new StringBuilder("Adding supported capability: ").append(capability);

                // Keep the specified technology ordering for easy filtering
                capabilities.put(technology, capability);
            } else {
                new StringBuilder("Dropping unsupported capability: ").append(capability);
            }
        }

        new StringBuilder("Loaded capabilities are: ").append(capabilities);

        // Done
        return capabilities;
    }

    /**
     * Convenience method to assure specified technologies are supported according to specified filter.
     */
    public static Map<DRMTechnology, DRMCapabilities> requireCapabilities(List<DRMTechnology> expected,
                                                                          CapabilityFilter filter) {

        // Load reusable capabilities
        Map<DRMTechnology, DRMCapabilities> capabilities = loadCapabilities(expected, filter);

        // Some capability missing ?
        if (capabilities.isEmpty()) {
            new StringBuilder("This decision was based on the following input: ").append(expected);
            // An empty result gets its own message before the count comparison below.
            throw new CustodianException("No valid DRM system available after evaluation based on: " + expected, CustodianError.NOT_IMPLEMENTED);
        }

        // Some capability missing ?
        if (capabilities.size() != expected.size()) {
            Set<DRMTechnology> missing = new HashSet<DRMTechnology>(expected);
            missing.removeAll(capabilities.keySet());
            new StringBuilder("The following DRM system(s) are not supported by platform/software configuration: ").append(missing);
            throw new CustodianException("One or more of the specified DRM system(s) are not supported by platform/software configuration: " + missing, CustodianError.NOT_IMPLEMENTED);
        }

        return capabilities;
    }

    /**
     * Helper method to check whether the DRM scheme identified by its UUID is supported.
     */
    private static boolean isSchemeSupported(UUID schemeUUID) {
            // The debug overrides take precedence over the platform query when both are on.
            if (SystemInfo.RuntimeFlags.isStrictMode() && SystemInfo.RuntimeFlags.isDebugMode()) {
                return SystemInfo.RuntimeFlags.isFeatureEnabled(schemeUUID);
            }
            else if (SystemInfo.sdkInt >= 18) {
                // MediaDrm is only queried on API 18 or higher; lower levels report no support.
                return MediaDrm.isCryptoSchemeSupported(schemeUUID);
            } else {
            	return false;
            }
    }

    /**
     * Find the first occurrence of the specified DRM technology.
     */
    private static int indexOfTechnology(Map<DRMTechnology, DRMCapabilities> map, DRMTechnology technology) {
        int i = 0;
        boolean found = false;
        for (DRMTechnology candidate : map.keySet()) {
            if (technology == candidate) {
                found = true;
                break;
            }

            i++;
        }

        // The MAX_VALUE sentinel sorts an absent technology after any present one in a comparison.
        return found ? i : Integer.MAX_VALUE;
    }

    /**
     * Whether scheme specific data has to be extracted for the specified scheme.
     */
    public static boolean isNativeSchemeSupported(UUID scheme) {
        // The platform has to handle native Widevine only below API 21; from 21 on this gives
        // false for Widevine.
        boolean nativeWidevine = SystemInfo.sdkInt < 21 && scheme.equals(widevineUuid);

        if (PlatformSupport.isNativePlayReadySupported() && scheme.equals(playReadyUuid)) {
            return true;
        }

        return nativeWidevine;
    }

    /**
     * Whether any of the selected DRMCapabilities requires native support.
     */
    public static boolean hasNativeCapability(Map<DRMTechnology, DRMCapabilities> capabilities) {

        boolean native_ = false;

        for (Map.Entry<DRMTechnology, DRMCapabilities> entry : capabilities.entrySet()) {
            if (entry.getValue().supported) {
                // Only supported entries count. loadCapabilities only puts supported entries in
                // the map, so in practice every entry is counted.
                native_ |= entry.getValue().usingNative;
            }
        }

        return native_;
    }

    /**
     * Converts the specified technologies into their ordinal representation.
     */
    public static int[] toOrdinals(Collection<DRMTechnology> technologies) {
        int[] result = new int[technologies.size()];

        int i = 0;
        for (DRMTechnology technology : technologies) {
            result[i++] = technology.ordinal();
        }

        return result;
    }

    // Fields

    /** The DRM technology and this capability relates to */
    public DRMTechnology technology;

    /** Whether this DRM technology is supported on the underlying platform, virtual machine and other dependencies */
    public boolean supported;

    /** Whether the capability requires native integration */
    public boolean usingNative;

    /** Whether scheme specific data is required for this capability */
    public boolean extractSchemeSpecificData;

    // Methods

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DRMCapability{");
        builder.append("_drmTechnology=");
        builder.append(technology);
        builder.append(", _supported=");
        builder.append(supported);
        builder.append(", _usingNative=");
        builder.append(usingNative);
        builder.append(", _extractSchemeSpecificData=");
        builder.append(extractSchemeSpecificData);
        builder.append('}');
        return builder.toString();
    }
}

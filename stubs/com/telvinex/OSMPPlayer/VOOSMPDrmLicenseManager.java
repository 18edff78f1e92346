// Stand-in for the OSMP player SDK's DRM license manager interface (the SDK is not served).
package com.telvinex.OSMPPlayer;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A DRM provider handed to the player in the open parameters: its vendor id, its DRM type
 * preferences (maps such as "DRM_TYPE" to a comma-separated list) and its native context.
 */
public interface VOOSMPDrmLicenseManager {

    String getVenderID();

    long getContext();

    LinkedList<HashMap> getPreference();

    void addPreference(HashMap preference);
}

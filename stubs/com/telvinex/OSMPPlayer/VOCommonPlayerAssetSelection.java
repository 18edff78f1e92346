// Stand-in for the OSMP player SDK's track (asset) selection API (the SDK is not served).
package com.telvinex.OSMPPlayer;

/**
 * Track queries and selection of the player. Indices count from 0; a selection made with
 * selectAudio/selectSubtitle takes effect on commitSelection.
 */
public interface VOCommonPlayerAssetSelection {

    int getAudioCount();

    int getSubtitleCount();

    VOOSMPAssetProperty getAudioProperty(int index);

    VOOSMPAssetProperty getSubtitleProperty(int index);

    VOOSMPType.VO_OSMP_RETURN_CODE selectAudio(int index);

    VOOSMPType.VO_OSMP_RETURN_CODE selectSubtitle(int index);

    VOOSMPType.VO_OSMP_RETURN_CODE commitSelection();

    /** The tracks that are playing now. */
    VOOSMPAssetIndex getPlayingAsset();

    /** The tracks selected (committed or not). */
    VOOSMPAssetIndex getCurrentSelection();

    /** Track indices of one selection; a negative index means none. */
    interface VOOSMPAssetIndex {
        int getAudioIndex();

        int getSubtitleIndex();
    }

    /** Key/value properties of one track, e.g. "language" and "type". */
    interface VOOSMPAssetProperty {
        int getPropertyCount();

        Object getKey(int index);

        Object getValue(int index);
    }
}

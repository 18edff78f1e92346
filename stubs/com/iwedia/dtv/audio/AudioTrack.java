// Stand-in for the set-top box TV service's audio track description (the service is a device and is not served).
package com.iwedia.dtv.audio;

public class AudioTrack {
    private final int index;
    private final String trackName;

    public AudioTrack(int index, String trackName) {
        this.index = index;
        this.trackName = trackName;
    }

    public int getIndex() {
        return index;
    }

    public String getTrackName() {
        return trackName;
    }

    @Override
    public String toString() {
        return "AudioTrack[" + index + ", " + trackName + "]";
    }
}

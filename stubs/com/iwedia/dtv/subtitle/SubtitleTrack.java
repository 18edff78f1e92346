// Stand-in for the set-top box TV service's subtitle track description (the service is a device and is not served).
package com.iwedia.dtv.subtitle;

public class SubtitleTrack {
    private final int index;
    private final String name;

    public SubtitleTrack(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "SubtitleTrack[" + index + ", " + name + "]";
    }
}

// Stand-in for the set-top box TV service's video track description (the service is a device and is not served).
package com.iwedia.dtv.video;

public class VideoTrack {
    private final String name;

    public VideoTrack(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

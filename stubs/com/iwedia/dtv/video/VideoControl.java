// Stand-in for the set-top box TV service's video control (the service is a device and is not served).
package com.iwedia.dtv.video;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * The track list is the stream's, and no stream is demuxed here, so it stays empty.
 */
public class VideoControl {
    private final List<VideoTrack> tracks = new ArrayList<VideoTrack>();
    private int currentIndex = 0;

    public synchronized int getCurrentVideoTrackIndex(int routeId) throws RemoteException {
        return currentIndex;
    }

    public synchronized VideoTrack getVideoTrack(int routeId, int index) throws RemoteException {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }
}

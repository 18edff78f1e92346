// Stand-in for the set-top box TV service's audio control (the service is a device and is not served).
package com.iwedia.dtv.audio;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selected audio track; the track list is the stream's, and no stream is demuxed here, so
 * it stays empty.
 */
public class AudioControl {
    private final List<AudioTrack> tracks = new ArrayList<AudioTrack>();
    private int currentIndex = 0;

    public synchronized int getAudioTrackCount(int routeId) throws RemoteException {
        return tracks.size();
    }

    public synchronized AudioTrack getAudioTrack(int routeId, int index) throws RemoteException {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    public synchronized int getCurrentAudioTrackIndex(int routeId) throws RemoteException {
        return currentIndex;
    }

    public synchronized void setCurrentAudioTrack(int routeId, int index) throws RemoteException {
        currentIndex = index;
    }
}

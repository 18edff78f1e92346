// Stand-in for the set-top box TV service's subtitle control (the service is a device and is not served).
package com.iwedia.dtv.subtitle;

import android.os.RemoteException;

import com.iwedia.dtv.A4TVStatus;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the selected track of each subtitle kind (-1 when none is selected). The track lists are the
 * stream's, and no stream is demuxed here, so they stay empty.
 */
public class SubtitleControl {
    private final List<ISubtitleCallback> callbacks = new CopyOnWriteArrayList<ISubtitleCallback>();
    private final List<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
    private final Map<SubtitleType, Integer> current = new EnumMap<SubtitleType, Integer>(SubtitleType.class);

    public void registerCallback(ISubtitleCallback callback) throws RemoteException {
        callbacks.add(callback);
    }

    public synchronized int getSubtitleTrackCount(int routeId, SubtitleType type) throws RemoteException {
        return tracks.size();
    }

    public synchronized SubtitleTrack getSubtitleTrack(int routeId, int index, SubtitleType type) throws RemoteException {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    public synchronized int getCurrentSubtitleTrackIndex(int routeId, SubtitleType type) throws RemoteException {
        Integer index = current.get(type);
        return index != null ? index : -1;
    }

    public synchronized A4TVStatus setCurrentSubtitleTrack(int routeId, int index, SubtitleType type) throws RemoteException {
        current.put(type, index);
        return A4TVStatus.SUCCESS;
    }

    public synchronized A4TVStatus deselectCurrentSubtitleTrack(int routeId, SubtitleType type) throws RemoteException {
        current.remove(type);
        return A4TVStatus.SUCCESS;
    }
}

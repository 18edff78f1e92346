// Stand-in for the set-top box TV service's subtitle callback interface (the service is a device and is not served).
package com.iwedia.dtv.subtitle;

import android.os.RemoteException;

public interface ISubtitleCallback {
    void updateTrackCount(SubtitleType type, int trackCount) throws RemoteException;

    abstract class Stub implements ISubtitleCallback {
    }
}

// Stand-in for the set-top box TV service's diagnostics callback interface (the service is a device and is not served).
package com.iwedia.dtv.diagnostics;

import android.os.RemoteException;

public interface IDiagnosticsCallback {
    void representationChange(int representationId) throws RemoteException;

    void transferDuration(int time) throws RemoteException;

    void bytesTransferred(int size) throws RemoteException;

    void throughputSample(int bytesTransferred, long transferDuration, int downloadSpeed) throws RemoteException;

    void droppedFrames(int frames) throws RemoteException;

    abstract class Stub implements IDiagnosticsCallback {
    }
}

// Stand-in for the set-top box TV service's diagnostics control (the service is a device and is not served).
package com.iwedia.dtv.diagnostics;

import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered diagnostics callbacks.
 */
public class DiagnosticsControl {
    private final List<IDiagnosticsCallback> callbacks = new CopyOnWriteArrayList<IDiagnosticsCallback>();

    public void registerCallback(IDiagnosticsCallback callback) throws RemoteException {
        callbacks.add(callback);
    }
}

// Stand-in for the set-top box TV service's on-demand playback callback interface (the service is a device and is not served).
package com.iwedia.dtv.ondemand;

import android.os.RemoteException;

public interface IOnDemandCallback {
    void onDemandCallback(int type, int value) throws RemoteException;

    abstract class Stub implements IOnDemandCallback {
    }
}

// Stand-in for the set-top box TV service's DRM handler callback interface (the service is a device and is not served).
package com.iwedia.dtv.drm;

import android.os.RemoteException;

public interface IDrmHandlerCallback {
    void processKeyRequest(byte[] data, String url) throws RemoteException;

    void getDrmUUID(String uUID) throws RemoteException;

    void processProvisionRequest(byte[] provisionReq) throws RemoteException;

    abstract class Stub implements IDrmHandlerCallback {
    }
}

// Stand-in for the set-top box TV service's DRM control (the service is a device and is not served).
package com.iwedia.dtv.drm;

import android.os.RemoteException;

import com.iwedia.dtv.A4TVStatus;

import java.util.Arrays;

/**
 * Keeps the registered DRM handler and the last key and provision responses handed to it.
 */
public class DrmControl {
    private IDrmHandlerCallback handlerCallback;
    private byte[] keyResponse;
    private byte[] provisionResponse;

    public synchronized A4TVStatus registerHandlerCallback(IDrmHandlerCallback callback) throws RemoteException {
        if (callback == null) {
            return A4TVStatus.ERROR;
        }
        handlerCallback = callback;
        return A4TVStatus.SUCCESS;
    }

    public synchronized void setDrmKeyResponse(int length, byte[] response) throws RemoteException {
        keyResponse = Arrays.copyOf(response, length);
    }

    public synchronized void setDrmProvisionResponse(int length, byte[] response) throws RemoteException {
        provisionResponse = Arrays.copyOf(response, length);
    }
}

// Stand-in for the set-top box TV service's display control (the service is a device and is not served).
package com.iwedia.dtv.display;

import android.os.RemoteException;

import com.iwedia.dtv.A4TVStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the surface given for each video layer; null takes the layer's surface away.
 */
public class DisplayControl {
    private final Map<Integer, SurfaceBundle> layers = new HashMap<Integer, SurfaceBundle>();

    public synchronized A4TVStatus setVideoLayerSurface(int layer, SurfaceBundle surface) throws RemoteException {
        if (surface == null) {
            layers.remove(layer);
        } else {
            layers.put(layer, surface);
        }
        return A4TVStatus.SUCCESS;
    }
}

// Stand-in for the set-top box TV service's on-demand playback control (the service is a device and is not served).
package com.iwedia.dtv.ondemand;

import android.os.RemoteException;

import com.iwedia.dtv.A4TVStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the url, position (seconds) and paused state it is given and reports them back. No media is
 * fetched or decoded: play reports the first frame to the registered callbacks at once, and stop
 * reports the service stopped.
 */
public class OnDemandControl {
    /** Callback types sent to the registered callbacks. */
    private static final int FIRST_FRAME_RENDERED = 4;
    private static final int SERVICE_STOPPED = 13;

    private final List<IOnDemandCallback> callbacks = new CopyOnWriteArrayList<IOnDemandCallback>();
    private String url;
    private double position;
    private boolean paused;

    public void registerCallback(IOnDemandCallback callback) throws RemoteException {
        callbacks.add(callback);
    }

    public A4TVStatus play(int routeId, String url) throws RemoteException {
        return playFrom(routeId, url, 0);
    }

    public A4TVStatus playFrom(int routeId, String url, double seconds) throws RemoteException {
        if (url == null || url.isEmpty()) {
            return A4TVStatus.ERROR;
        }
        synchronized (this) {
            this.url = url;
            position = seconds;
            paused = false;
        }
        notifyCallbacks(FIRST_FRAME_RENDERED, 0);
        return A4TVStatus.SUCCESS;
    }

    public synchronized A4TVStatus seek(int routeId, double seconds) throws RemoteException {
        if (url == null) {
            return A4TVStatus.ERROR;
        }
        position = seconds;
        return A4TVStatus.SUCCESS;
    }

    public synchronized A4TVStatus pause(int routeId) throws RemoteException {
        if (url == null) {
            return A4TVStatus.ERROR;
        }
        paused = true;
        return A4TVStatus.SUCCESS;
    }

    public synchronized A4TVStatus resume(int routeId) throws RemoteException {
        if (url == null || !paused) {
            return A4TVStatus.ERROR;
        }
        paused = false;
        return A4TVStatus.SUCCESS;
    }

    public A4TVStatus stop(int routeId) throws RemoteException {
        synchronized (this) {
            if (url == null) {
                return A4TVStatus.ERROR;
            }
            url = null;
            position = 0;
            paused = false;
        }
        notifyCallbacks(SERVICE_STOPPED, 0);
        return A4TVStatus.SUCCESS;
    }

    public synchronized double getCurrentPosition(int routeId) throws RemoteException {
        return position;
    }

    /** The duration is the media's; no media is read here, so it is not known (0). */
    public synchronized double getDuration(int routeId) throws RemoteException {
        return 0;
    }

    private void notifyCallbacks(int type, int value) throws RemoteException {
        for (IOnDemandCallback callback : callbacks) {
            callback.onDemandCallback(type, value);
        }
    }
}

// Stand-in for the set-top box TV service's broadcast route control (the service is a device and is not served).
package com.iwedia.dtv.route.broadcast.routemanager;

import android.os.RemoteException;

/**
 * The device has one IP input, whose live route is route 0.
 */
public class BroadcastRouteControl {
    private static final int IP_LIVE_ROUTE_ID = 0;

    public Routes getIpPrimaryRoute() throws RemoteException {
        return new Routes(IP_LIVE_ROUTE_ID);
    }
}

// Stand-in for the set-top box TV service's route set (the service is a device and is not served).
package com.iwedia.dtv.route.broadcast.routemanager;

/**
 * The routes of one tuner input; the live route is null when the input has none.
 */
public class Routes {
    private final Integer liveRouteId;

    public Routes(Integer liveRouteId) {
        this.liveRouteId = liveRouteId;
    }

    public Integer getLiveRoute() {
        return liveRouteId;
    }

    public int getLiveRouteID() {
        return liveRouteId;
    }
}

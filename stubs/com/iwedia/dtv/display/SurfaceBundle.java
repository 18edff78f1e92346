// Stand-in for the set-top box TV service's surface wrapper (the service is a device and is not served).
package com.iwedia.dtv.display;

import android.view.Surface;

public class SurfaceBundle {
    private final Surface surface;

    public SurfaceBundle(Surface surface) {
        this.surface = surface;
    }
}

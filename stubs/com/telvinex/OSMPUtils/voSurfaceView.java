// Stand-in for the OSMP player SDK's video SurfaceView (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.content.Context;
import android.view.SurfaceView;

/** The SurfaceView the player renders video into; the player takes it through setView. */
public class voSurfaceView extends SurfaceView {
    public voSurfaceView(Context context) {
        super(context);
    }
}

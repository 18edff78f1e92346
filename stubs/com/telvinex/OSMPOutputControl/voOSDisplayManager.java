// Stand-in for the OSMP player SDK's display capability helper (the SDK is not served).
package com.telvinex.OSMPOutputControl;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Reads display facts from DisplayManager. A secure display (Display.FLAG_SECURE) is one with a
 * protected (HDCP) output: the default display stands for the HDMI output of the device and the
 * presentation displays for wireless (Miracast) outputs.
 */
public class voOSDisplayManager {
    private final DisplayManager mDisplayManager;

    public voOSDisplayManager(Context context) {
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public boolean isHDCPForHDMI() {
        Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
        return display != null && (display.getFlags() & Display.FLAG_SECURE) != 0;
    }

    /** True when every presentation display is secure (also when there is none). */
    public boolean isHDCPForMiracast() {
        for (Display display : mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            if ((display.getFlags() & Display.FLAG_SECURE) == 0) {
                return false;
            }
        }
        return true;
    }

    /** Size in pixels of the default display's current mode. */
    public static Point getPhysicalDisplaySize(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display.Mode mode = dm.getDisplay(Display.DEFAULT_DISPLAY).getMode();
        return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }
}

/*
 * Callbacks for a refreshed cast-device list and an int connection-state change.
 */
package com.cytetor.android.imc.cast;

import java.util.ArrayList;

public interface ImcCastManagerCbListener {
    public void onCastDeviceListRefresh(ArrayList<ImcCastDevice> castDevices);

    public void onCastConnectionStateChanged(int selected);

}

/*
 * Writes each finished rights-acquisition and media-decryption event to the debug log under the
 * tag custodian, including the CustodianError it ended with. It takes no other action on either
 * event.
 */
package com.ericsson.MediaFirstUC.player.telvinex;

import android.util.Log;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.notifications.NotificationDelegate;

/**
 * Logs notification events from the custodian DRM agent
 */
public class NotificationDelegateImpl implements NotificationDelegate {

    @Override
    public void finishedAcquireRightsOperation(Custodian.CustodianComponent component, CustodianError error) {
        Log.d("custodian", "Acquired rights operation finished event: " + error);
    }

    @Override
    public void finishedMediaDecryption(Custodian.CustodianComponent component, CustodianError error) {
        Log.d("custodian", "Media decryption finished event: " + error);
    }
}

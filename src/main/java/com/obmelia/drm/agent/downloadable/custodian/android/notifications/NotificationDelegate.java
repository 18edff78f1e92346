/*
 * Callback interface reporting the end of a rights-acquisition or media-decryption operation, with
 * the custodian component involved and a CustodianError value.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.notifications;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;

public interface NotificationDelegate {
	public void finishedAcquireRightsOperation(Custodian.CustodianComponent component, CustodianError error);
	public void finishedMediaDecryption(Custodian.CustodianComponent component, CustodianError error);
}

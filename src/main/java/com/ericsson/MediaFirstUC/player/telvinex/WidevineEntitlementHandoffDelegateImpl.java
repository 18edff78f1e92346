/*
 * Answers the DRM agent's entitlement callbacks. Certificate requests and rights deletion go
 * straight to the inherited postRequest with an empty string map. acquireRights is handed to the
 * player set through setVOInterface when one is present, and it falls back to postRequest when no
 * player is set.
 */
package com.ericsson.MediaFirstUC.player.telvinex;

import android.util.Log;

import com.ericsson.MediaFirstUC.player.UCTelviNexPlayer;
import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.WidevineEntitlementHandoffDelegate;

import java.util.Collections;

public class WidevineEntitlementHandoffDelegateImpl extends AbstractEntitlementHandoffDelegate
        implements WidevineEntitlementHandoffDelegate {

    /**
     * Stays null until setVOInterface is called; the null check in acquireRights uses it to choose
     * between the player path and the direct request.
     */
    UCTelviNexPlayer ucTelviNexPlayer = null;
    String TAG = "WVEntHandoffDelegate";

    public void setVOInterface(UCTelviNexPlayer voI) {
        ucTelviNexPlayer = voI;
    }

  @Override
  public CustodianError obtainClientCertificate(
      Custodian.CustodianComponent component, EntitlementRequest request, EntitlementResponse response) {

    Log.d(TAG, "obtainClientCertificate");
    return super.postRequest(component, request, response, Collections.<String, String>emptyMap());
  }

  @Override
  public CustodianError obtainServerCertificate(
      Custodian.CustodianComponent component, EntitlementRequest request, EntitlementResponse response) {

      Log.d(TAG, "obtainServerCertificate");
    return super.postRequest(component, request, response, Collections.<String, String>emptyMap());
  }

  @Override
  public CustodianError acquireRights(Custodian.CustodianComponent component, EntitlementRequest request,
      EntitlementResponse response) {

    CustodianError ret = CustodianError.SUCCESS;

    Log.d(TAG, "acquireRights");

    if (ucTelviNexPlayer != null) {
        ucTelviNexPlayer.acquireRights(request, response);

        // The player is given the request and response first, then getResponse supplies the error
        // code; an interrupt while getting it is reported as OPERATION_CANCELLED.
        try {
            ret = ucTelviNexPlayer.getResponse();
        } catch (InterruptedException e) {
            Log.e(TAG, "acquireRights exception");
            ret = CustodianError.OPERATION_CANCELLED;
            // Catching the exception clears the thread's interrupt flag, so it is set again for
            // code further up the call stack.
            Thread.currentThread().interrupt();
        }

        Log.d(TAG, "acquireRights done");
    } else {
       Log.d(TAG, "acquireRights no VO player, so calling directly");
       ret = super.postRequest(component, request, response, Collections.<String, String>emptyMap());
    }

    return ret;
  }

  @Override
  public CustodianError deleteRights(
      Custodian.CustodianComponent component, EntitlementRequest request, EntitlementResponse response) {

      Log.d(TAG, "deleteRights");
    return super.postRequest(component, request, response, Collections.<String, String>emptyMap());
  }
}

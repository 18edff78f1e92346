package com.ericsson.MediaFirstUC.player;

import android.os.RemoteException;
import android.util.Log;

import com.ericsson.MediaFirstUC.core.C;
import com.ericsson.MediaFirstUC.core.HttpUtilities;
import com.iwedia.dtv.drm.IDrmHandlerCallback;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Receives DRM callbacks from the iWedia player service. A key request blocks the calling thread
 * until sendDRMResponse is called or the key timeout passes.
 */
public class IwediaPlayerDRMCallback extends IDrmHandlerCallback.Stub {

    /* IwediaPlayerDRMCallback: DRM callbacks implementation tag */
    private static final String TAG = "IwediaPlayerDRMCallback";
    /* Widevine key request timeout in seconds */
    private static final int KEY_REQUEST_TIMEOUT = 5;
    /* Widevine provision request timeout in seconds */
    private static final Integer PROVISION_REQUEST_TIMEOUT_SEC = 5;

    /* Reference to iWedia's IPC wrapper of the native MCPlayer */
    private BasePlayer iWediaPlayer;
    /* Reference to the iWedia PlayerManager */
    private PlayerManager playerManager;

    /* Synchronisation latch to wait for iWedia's DRM callback to call us back */
    private CountDownLatch responseLatch;

    /**
     * IwediaPlayerDRMCallback's class constructor.
     *
     * @param iWediaPlayer - reference to iWedia's MCPlayer instance
     * @param playerManager - reference to iWedia's PlayerManager instance
     */
    public IwediaPlayerDRMCallback(IwediaPlayer iWediaPlayer, PlayerManager playerManager) {
        this.iWediaPlayer = iWediaPlayer;
        this.playerManager = playerManager;
    }

    /**
     * This method is called by iWedia's MCPlayer when a Widevine license key
     * is needed.
     *
     * @param data - key request data
     * @param url - not used in this impl.
     */
    @Override
    public void processKeyRequest(byte[] data, String url) throws RemoteException {
        // The latch is created before the native call so that a response arriving during that call
        // still releases this wait. A timeout or interruption is only logged, and the method then
        // returns normally.
        Log.d(TAG, "processkeyRequest()");
        /* Prepare synchronization latch */
        responseLatch = new CountDownLatch(1);
        /* Make key request callback towards the iWedia player native impl. */
        playerManager.playerDrmCallback(
                iWediaPlayer.getNativePlayer(),
                C.EUMCPlayerDrmCbType.UMC_PLAYER_WIDEVINE_LICENSE.ordinal(),
                data, data.length);

        /* Wait for key response */
        try {
            // await returns false after 5 seconds without a countDown. The TimeoutException is
            // caught just below, so it never reaches the caller.
            if(false == responseLatch.await(KEY_REQUEST_TIMEOUT, TimeUnit.SECONDS)) {
                throw new TimeoutException("Retrieving Widevine key response timed out.");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "processkeyRequest(): InterruptedException while executing wait on response latch: " + e.toString());
            e.printStackTrace();
        } catch (TimeoutException e) {
            Log.e(TAG, "processkeyRequest(): TimeoutExceptionxception while executing wait on response latch: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Logs the DRM UUID reported by iWedia's MCPlayer.
     *
     * @param uUID - DRM UUID
     */
    @Override
    public void getDrmUUID(String uUID) throws RemoteException {
        Log.d(TAG, "getDrmUUID(): " + uUID);
    }

    /**
     * This method is called by iWedia's MCPlayer when a Widevine provision has been
     * detected.
     *
     * @param provisionReq - provision request byte array
     */
    @Override
    public void processProvisionRequest(byte[] provisionReq) throws RemoteException {
        Log.d(TAG, "processProvisionRequest(): length: " + provisionReq.length);
        final String url = "https://www.googleapis.com/certificateprovisioning/v1/devicecertificates/create?key=YOUR_API_KEY";
        /* Pass the provision request as the signedRequest field. */
        Map<String, String> params = new HashMap<>();
        // The request bytes are decoded as US-ASCII and sent as text in the signedRequest field.
        params.put("signedRequest", new String(provisionReq, StandardCharsets.US_ASCII));

        // Any exception here, from building the URL or from the POST, is logged and swallowed. In
        // that case no provision response is passed to the player.
        try {
            URL provisionRequestURL = new URL(url);
            /* Timeout value is hard-coded */
            byte[] response = HttpUtilities.doJsonPost(provisionRequestURL, params, 200, PROVISION_REQUEST_TIMEOUT_SEC);
            /* Feed the response back into the MCPlayer */
            IwediaPlayer.doSetProvisionResponse(response);
        } catch (Exception e) {
            Log.e(TAG, "processProvisionRequest(): failed with an exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Synchronisation method to signal when iWedia's DRM implementation has
     * concluded its work.
     */
    public void sendDRMResponse() {
        Log.d(TAG, "sendDRMResponse()");
        // The latch is null only if no key request has run yet. Counting down a latch that is
        // already released changes nothing, so repeated calls have no further effect.
        if(null != responseLatch) {
            Log.d(TAG, "sendDRMResponse(): destroying response latch");
            responseLatch.countDown();
        } else {
            Log.e(TAG, "sendDRMResponse(): Synchronising latch is null");
        }
    }
}

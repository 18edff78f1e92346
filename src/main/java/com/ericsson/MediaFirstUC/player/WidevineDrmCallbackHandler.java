/*
 * Bridges ExoPlayer's MediaDrmCallback to this player stack for Widevine. Provisioning requests
 * are posted over HTTP to a URL chosen from the request and an app resource. Key requests are
 * handed to native code through PlayerManager and answered later through setDrmResponse.
 * executeKeyRequest and setDrmResponse share responseLatch and drmResponse: a reply must arrive
 * after the latch for that request is created and within the timeout, or the waiting thread fails
 * with a MediaDrmCallbackException.
 */
package com.ericsson.MediaFirstUC.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ericsson.MediaFirstUC.core.C;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.HttpUtilities;
import com.ericsson.MediaFirstUC.core.R;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class WidevineDrmCallbackHandler implements MediaDrmCallback {
    private static final String TAG = "WvDrmCallbackHandler";

    private static final String GOOGLE_WIDEVINE_URL = "https://www.googleapis.com/certificateprovisioning/v1/"
            + "devicecertificates/create?key=YOUR_API_KEY";

    private static final Integer PROVISION_REQUEST_TIMEOUT_SEC = 20;

    /**
     * Seconds the key-request thread waits on responseLatch before giving up with a timeout
     * exception.
     */
    private static final int KEY_REQUEST_TIMEOUT = 20;

    private static final byte AUDIO[] = {
            (byte)0x62, (byte)0x05,// prefix for key type name
            (byte)0x41, (byte)0x55, (byte)0x44, (byte)0x49, (byte)0x4f //KeyType(“AUDIO”)
    };
    private static final byte HD[] = {
            (byte)0x62, (byte)0x02, //	prefix for key type name
            (byte)0x48, (byte)0x44 //	KeyType(“HD”)
    };
    private static final byte SD[] = {
            (byte)0x62, (byte)0x02, //	prefix for key type name
            (byte)0x53, (byte)0x44 //	KeyType(“SD”)
    };
    private static final byte UHD1[] = {
            (byte)0x62, (byte)0x04,// prefix for key type name
            (byte)0x55, (byte)0x48, (byte)0x44, (byte)0x31 //	KeyType("UHD1")
    };
    private static final byte UHD2[] = {
            (byte)0x62, (byte)0x04,// prefix for key type name
            (byte)0x55, (byte)0x48, (byte)0x44, (byte)0x32 //KeyType("UHD2")
    };

    /**
     * Searched in this order by parseSecurityLevels; keyTypeStrs holds the log label for the entry
     * at the same index.
     */
    private static final byte keyTypes[][] = {AUDIO, SD, HD, UHD1, UHD2};
    private static final String keyTypeStrs[] = {"AUDIO", "SD", "HD", "UHD1", "UHD2"};

    /**
     * Slot i holds the offset of the i-th key-type match and securityLevels slot i holds its
     * level, with -1 meaning none. Both persist across calls, so a later parse overwrites only the
     * slots it fills.
     */
    private int keyIndexes[] = {-1, -1, -1, -1, -1};
    private int securityLevels[] = {-1, -1, -1, -1, -1};

    private UCExoPlayer player;
    private PlayerManager playerManager;

    private CountDownLatch responseLatch;//it's to obtain drm response in synchronized way
    private byte[] drmResponse;

    /**
     * Set reference to UMC stack.
     *
     */
    public WidevineDrmCallbackHandler(UCExoPlayer player, PlayerManager playerManager) {
        this.player = player;
        this.playerManager = playerManager;
    }

    /**
     * Sends the provisioning request to the Widevine provisioning server and returns its response.
     */
    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid parameter should not be null");

        }
        if (request == null) {
            throw new IllegalArgumentException("request parameter should not be null");
        }

        // First, get the URL from where to send the provisioning request
        Log.v(TAG, "executeProvisionRequest: UUID(" + uuid.toString() +")");
        String widevineProvisioningURLString = null;
        String defaultUrl = request.getDefaultUrl();
        Log.v(TAG, "Default widevine url string : " + defaultUrl);
        String resourceUrl = getWidevineURLString();
        Log.v(TAG, "Resource widevine url string : " + resourceUrl);
        // The resource URL is used when the request has no default URL, or when the resource is
        // set to anything other than the built-in constant. A non-empty default URL is used only
        // when the resource equals the constant. With a null context the resource string is the
        // constant, so a present default URL is taken.
        if(defaultUrl == null || defaultUrl.isEmpty() || !resourceUrl.equals(GOOGLE_WIDEVINE_URL)) {
            widevineProvisioningURLString = resourceUrl;
            Log.v(TAG, String.format("Falling back to Widevine provisioning request URL: %s", widevineProvisioningURLString));
        } else {
            widevineProvisioningURLString = defaultUrl;
        }
        // The provisioning data is sent as the signed request string
        Map<String,String> params = new HashMap<String,String>();
        // The request bytes are decoded as US-ASCII text and sent under the single key
        // signedRequest, and the post expects HTTP 200.
        String signedRequest = new String(request.getData(), StandardCharsets.US_ASCII);
        params.put("signedRequest",signedRequest);
        try {
            return HttpUtilities.doJsonPost(new URL(widevineProvisioningURLString),
                    params, HttpURLConnection.HTTP_OK, PROVISION_REQUEST_TIMEOUT_SEC);
        } catch (IOException exception) {
            Log.e(TAG, "Failed sending HTTP request during Widevine provisioning", exception);
            // MediaDrmCallback allows only MediaDrmCallbackException, so the IO failure is wrapped
            // twice, keeping the URL that was tried.
            throw callbackException(widevineProvisioningURLString,
                    new WidevineDrmException("Failed sending HTTP request during Widevine provisioning", exception));
        }
    }

    /**
     * @return url used for widevine provisioning request
     */
    private String getWidevineURLString(){
        String widevineUrl;
        Context context = Helper.getContext();
        if (context != null) {
            Log.i(TAG, "Context is not null. Get widevine string from resources");
            widevineUrl = context.getResources().getString(R.string.widevineurl);

        } else {
            Log.i(TAG, "Context is null. Set widevine url to default Googleapis");
            widevineUrl = GOOGLE_WIDEVINE_URL;
        }
        return widevineUrl;

    }

    /**
     * find key name in the respose and extract the security level.
     * we assume here that full list of key names are sent in the response
     * @param keyIds key data to search
     */
    private void parseSecurityLevels(byte[] keyIds){
        // keyTypeIndex counts matches, not key types, so slot i lines up with keyTypeStrs[i] only
        // when every key-type name occurs exactly once. More than five matches in total would
        // overrun keyIndexes.
        int keyTypeIndex = 0;

        for (byte[] keyType : keyTypes) {
            for (int ki_pos = 0; ki_pos < keyIds.length; ki_pos++) {
                boolean keyTypeNameFound = true;
                int anotherIndex = 0;
                for (byte anotherByte : keyType) {
                    // Every offset is tried, and a pattern that would run past the end of keyIds
                    // counts as no match there.
                    if (ki_pos + anotherIndex < keyIds.length && anotherByte == keyIds[ki_pos + anotherIndex]) {
                        anotherIndex++;
                    } else {
                        keyTypeNameFound = false;
                        break;
                    }
                }
                if (keyTypeNameFound) {
                    keyIndexes[keyTypeIndex] = ki_pos;
                    keyTypeIndex++;
                }
            }
        }

        for (int i = 0; i < keyIndexes.length; i++) {
            // prevMax becomes the largest recorded offset below this one, or 0, since -1 slots and
            // larger offsets contribute 0. Example: with offsets {40, 10, 25, -1, -1}, slot 0 gets
            // prevMax 25 and scans bytes 39 down to 26, slot 1 scans 9 down to 1, and the -1 slots
            // scan nothing and keep level -1.
            int prevMax = 0;
            for (int a : keyIndexes) {
                prevMax = Math.max(prevMax, a >= keyIndexes[i] ? 0 : a);
            }
            for (int byteIndex = keyIndexes[i] - 1; byteIndex > prevMax; byteIndex--) {
                // The level is the byte right after the nearest 0x28 byte before the name,
                // accepted only if it is 1 to 5. byteIndex + 1 never passes the name's own offset,
                // so the read stays in bounds.
                if (keyIds[byteIndex] == (byte) 0x28 && keyIds[byteIndex + 1] > 0x00 && keyIds[byteIndex + 1] < 0x06) {
                    securityLevels[i] = keyIds[byteIndex + 1];
                    break;
                }
            }
        }
        int levelIndex=0;
        for (int level : securityLevels) {
            if (level!=-1){
                // Levels 3 and above are logged as L1, 2 as L2 and 1 as L3.
                String secLevel = level>=3 ? "L1" : level==2 ? "L2" : "L3" ;
                Log.d(TAG, "WV Key Type " + keyTypeStrs[levelIndex]+ " has security level " + secLevel);
            }
            levelIndex++;
        }
    }

    /**
     * Performing request using UMC stack. Hand over all response data to MDRM.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        Log.v(TAG, "executeKeyRequest: UUID(" + uuid.toString() +")");
        byte[] response;
        // A fresh latch is created before native code is called, so a reply delivered during or
        // after that call releases this request. A reply that comes before this line counts down
        // the previous latch, and this request then waits out the full timeout.
        responseLatch = new CountDownLatch(1);
        playerManager.playerDrmCallback(player.getNativePlayer(),
                C.EUMCPlayerDrmCbType.UMC_PLAYER_WIDEVINE_LICENSE.ordinal(),
                request.getData(), request.getData().length);
        try {
            // await returns false when the timeout passes without setDrmResponse. An interrupt
            // also ends the wait, and both cases are reported as MediaDrmCallbackException.
            if (!responseLatch.await(KEY_REQUEST_TIMEOUT, TimeUnit.SECONDS)) {
                throw callbackException(request.getLicenseServerUrl(),
                        new WidevineDrmKeyRequestTimeoutException("Retrieving Widevine key response timed out."));
            }
        } catch (InterruptedException e) {
            throw callbackException(request.getLicenseServerUrl(), e);
        }

        // drmResponse is whatever setDrmResponse last stored, possibly null, and the latch's
        // count-down makes that write visible to this thread.
        response = drmResponse;

        return response;
    }

    /**
     * MediaDrmCallback may throw only MediaDrmCallbackException, so failures travel as its cause.
     * No bytes were loaded and no response headers are known.
     */
    private static MediaDrmCallbackException callbackException(String url, Exception cause) {
        Uri uri = Uri.parse(url);
        return new MediaDrmCallbackException(new DataSpec(uri), uri, Collections.emptyMap(), 0, cause);
    }

    public void setDrmResponse(byte[] response) {
        // The response is stored before the count-down so the thread released in executeKeyRequest
        // reads it. If no key request has run yet, the response is kept but no thread is released.
        this.drmResponse = response;
        if (responseLatch != null)
            responseLatch.countDown();//signal to continue
        else
            Log.e(TAG, "Synchronising latch is null");
    }
}

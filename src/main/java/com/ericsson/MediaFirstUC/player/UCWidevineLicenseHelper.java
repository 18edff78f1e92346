package com.ericsson.MediaFirstUC.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.util.Base64;
import android.util.Log;

import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.player.telvinex.SQLiteDRMStore;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Scanner;
import java.util.UUID;

/*
 * This class provides the Widevine license APIs
 */
public class UCWidevineLicenseHelper {

    private static final String TAG = "UCWidevineLicenseHelper";

    /**
     * A unique ID.
     * For INTERNAL USE ONLY
     */
    private static final String KEY_STORE_ID =
            "com.ericsson.MediaFirstUC.player.vowvkeys";

    /**
     * The MediaDrm object used
     */
    private MediaDrm mediaDrm = null;

    /**
     * The session ID obtained from mediaDrm
     */
    private byte[] sessionId = null;

    /**
     * The UUID of the Widevine MediaDRM system
     */
    private String drmSystemUUID = null;

    /**
     * A pssh box starts with a 4-byte size and the 4-byte type "pssh", so the version/flags word
     * sits at byte 8.
     */
    private static final int BMFFBOX_OFFSET = 8;
    /**
     * That word takes 4 bytes and the system ID 16 bytes (12..27), so the fields after the system
     * ID start at byte 28.
     */
    private static final int SYSTEMID_OFFSET = 28;
    private static final String WIDEVINE_SYSTEMID =
            "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";

    // decoded init data of the last request, used as the keystore lookup key
    byte[] initData;

    /**
     * Delete all downloaded widevine keys that are related to a specific
     * assetId (Keys are saved locally in a keystore associated to the assetId).
     *
     * @param assetID The assetId used for Media Download.
     */
    public static void deleteAllLicensesForAsset(String assetID) {
        // Opens a temporary session just for this deletion. Each stored line is passed to
        // deleteLicense, which can reopen that session, and the session is closed at the end. If
        // opening fails, nothing is deleted.
        Scanner sc;
        UCWidevineLicenseHelper driver = new UCWidevineLicenseHelper();
        if (driver.openSession(WIDEVINE_SYSTEMID)) {
            String keysForAsset = loadKeysForAsset(assetID);
            sc = new Scanner(keysForAsset);
            while (sc.hasNextLine()) {
                String keyid = sc.nextLine().trim();
                // Blank lines in the stored list are skipped, so a trailing newline or an empty
                // store triggers no deletions.
                if (keyid.length() > 0) {
                    driver.deleteLicense(keyid);
                }
            }
            driver.closeSession();
        }
    }

    /**
     * Helper that saves keys to the preferences.
     *
     * @param assetID The assetId used for Media Download.
     * @param KeyId The key to save.
     * @return True : The key were saved successfully. False : An error
     *         occurred.
     */
    public static boolean saveKeysForAsset(String assetID, String KeyId) {
        Context c = Helper.getContext(); // get application context
        SharedPreferences keyStore = c.getSharedPreferences(getKeyStoreId(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = keyStore.edit();
        // Replaces any value already stored for this asset rather than appending to it. commit()
        // writes synchronously and reports whether the write succeeded.
        editor.putString(assetID, KeyId);
        return editor.commit();
    }

    /**
     * Helper that loads keys to the preferences.
     *
     * @param assetID The assetId used for Media Download.
     * @return A string that contains all KeyId (separated by \n) valid for this
     *         asset or an empty string if none.
     */
    public static String loadKeysForAsset(String assetID) {
        Context c = Helper.getContext(); // get application context
        SharedPreferences keyStore = c.getSharedPreferences(getKeyStoreId(),
                Context.MODE_PRIVATE);
        // Returns an empty string, never null, when the asset has no entry. This lets callers scan
        // the result directly.
        return keyStore.getString(assetID, "");
    }

    UCWidevineLicenseHelper() {
        Log.d(TAG, "Constructor called");
    }

    /**
     * Opens a new session with the MediaDrm plugin.
     *
     * @param sysUUID The UUID of the scheme to be instantiated.
     * @return True : The open was successful. False : An error occurred.
     */
    public boolean openSession(String sysUUID) {
        // Only one session is kept per helper, so an existing one is closed before a new MediaDrm
        // is created.
        if (mediaDrm != null) {
            closeSession();
        }

        try {
            this.drmSystemUUID = sysUUID;
            mediaDrm = new MediaDrm(UUID.fromString(drmSystemUUID));
            sessionId = mediaDrm.openSession();
            return true;
        } catch (NotProvisionedException | ResourceBusyException
                | UnsupportedSchemeException e) {
            Log.e(TAG, "Exception occured creating mediaDrm Instance: "
                    + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG,
                    "Generic Exception: Exception occured creating mediaDrm Instance: "
                            + e.getMessage());
            e.printStackTrace();
        }

        // On any failure mediaDrm is left null. Every other instance method checks it, so they all
        // become no-ops returning false or null.
        mediaDrm = null;
        return false;
    }

    /**
     * Opens a new session with the MediaDrm plugin.
     *
     * @param sysUUID The UUID of the scheme to be instantiated (byte[]).
     * @return True : The open was successful. False : An error occurred.
     */
    public boolean openSession(byte[] sysUUID) {
        String drmSystemUUID = NativeHelper.getStringUUIDfromByteArray(sysUUID);
        return (openSession(drmSystemUUID));
    }

    /**
     * Verifies if there are valid keys for initData in the keystore, and if
     * yes, restore it.
     *
     * @param initDataBase64 Base64-encoded pssh init data
     * @return True : These keys will be used for widevine content decryption.
     *         False : Impossible to use it. An error occurred or keys are
     *         outdated.
     */
    public boolean checkRightStatus(String initDataBase64) {
        if (mediaDrm != null) {
            try {
                SQLiteDRMStore retrieve = new SQLiteDRMStore(
                        Helper.getContext());
                // The decoded bytes are kept in the initData field. saveKeyId and deleteLicense
                // use whatever the last decode left there as the store key.
                initData = Base64.decode(initDataBase64.getBytes(),
                        Base64.DEFAULT);
                byte[] keyIdStr = retrieve.getKeyId(initData);
                if (keyIdStr != null) {
                    // Restoring previously saved offline keys into the current session lets
                    // playback start without a new license request.
                    mediaDrm.restoreKeys(sessionId, keyIdStr);
                    return true;
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                Log.e(TAG, "checkRightStatus failed: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG,
                        "Generic Exception: checkRightStatus failed: "
                                + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Get the init data for the mediaDrm from the pssh blob
     *
     * @param initData pssh formatted initData
     * @return mediaDrm formatted initData
     */
    private byte[] getInitData(byte[] initData) {
        // Example for version 1 with 2 KIDs: the count is read at 28, the KIDs are skipped to 64,
        // the data size is read at 64 and the data follows from 68. For version 0 the size is read
        // directly at 28. Truncated input throws BufferUnderflowException, which
        // generateLicenseChallenge catches.
        ByteBuffer psshBbuffer = ByteBuffer.wrap(initData);
        psshBbuffer.position(BMFFBOX_OFFSET);
        // The version is the top byte of the version/flags word. The mask keeps its low 4 bits.
        int version = (psshBbuffer.getInt() >> 24) & 0x0f;
        psshBbuffer.position(SYSTEMID_OFFSET);
        if (version == 1) {
            int numKIDs = psshBbuffer.getInt();
            // Skip over the 16-byte KIDs
            psshBbuffer.position(psshBbuffer.position() + numKIDs * 16);
        }

        int psshDataBufferLen = psshBbuffer.getInt();
        byte[] psshDataByteBuffer = new byte[psshDataBufferLen];
        psshBbuffer.get(psshDataByteBuffer);
        return psshDataByteBuffer;
    }

    /**
     * Generates an opaque request that allows the user to request a key from
     * his keyserver
     *
     * @param initDataEncoded Base64-encoded pssh init data
     * @param optParams Optional Parameters (see MediaDrm documentation)
     * @param renewal true for an offline key request, false for a streaming one
     * @return byte[] : An opaque array of data that the user is expected to
     *         deliver to his key server. null : An error occurred
     */
    public byte[] generateLicenseChallenge(String initDataEncoded,
            String optParams, boolean renewal) {

        if (mediaDrm != null) {
            try {
                // Also records initData, so that a following processLicenseResponse stores the key
                // set under this request's init data.
                initData = Base64.decode(initDataEncoded.getBytes(),
                        Base64.DEFAULT);
                MediaDrm.KeyRequest keyRequest = mediaDrm
                        .getKeyRequest(sessionId
                                , getInitData(initData),
                                null, renewal ? MediaDrm.KEY_TYPE_OFFLINE
                                        : MediaDrm.KEY_TYPE_STREAMING,
                                null);

                byte[] request = null;
                if (keyRequest != null) {
                    request = keyRequest.getData();
                }
                return request;

            } catch (IndexOutOfBoundsException | IllegalArgumentException
                    | NotProvisionedException | BufferUnderflowException e) {
                Log.e(TAG, "Failed to generate key response: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG,
                        "Generic Exception: Failed to generate key response: "
                                + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Provides the client's response to the key request to the MediaDrm
     * plugin. This method must be called if a license is asked.
     *
     * @param keyResponse String A key-response - the format of the response
     *            depends on the key request type.
     * @return True : The widevine Content is decryptable. False : An error
     *         occurred.
     */
    public boolean processLicenseResponse(String keyResponse) {
        if (mediaDrm != null) {
            try {
                byte[] providedKeyResponse = mediaDrm.provideKeyResponse(
                        sessionId,
                        keyResponse.getBytes("ISO-8859-1"));
                if (providedKeyResponse != null && providedKeyResponse.length > 0) {
                    // The returned key set id is saved only for offline responses. For streaming
                    // keys the return is null or empty, and nothing is stored.
                    return saveKeyId(providedKeyResponse);
                }
                return true;
            } catch (NotProvisionedException | DeniedByServerException
                    | UnsupportedEncodingException e) {
                Log.e(TAG, "Failed to generate key response: "
                        + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG,
                        "Generic Exception: Failed to process key response: "
                                + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Store in the keystore the KeyId for the given initData
     *
     * @param KeyId The keyId to save
     * @return True : The key are registred. False : An error occurred.
     */
    public boolean saveKeyId(byte[] KeyId) {
        try {
            SQLiteDRMStore store = new SQLiteDRMStore(Helper.getContext());
            // Relies on initData having been set by an earlier call on this instance. It is stored
            // as the lookup key for checkRightStatus and deleteLicense.
            return store.store(initData, KeyId);
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "Failed to save KeyId: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Generic Exception: Failed to save KeyId: "
                    + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delete the widevine key for the given initData
     *
     * @param initDataEncoded Base64-encoded pssh init data
     * @return True : The keys were deleted. False : An error occurred or the
     *         key is not stored.
     */
    public boolean deleteLicense(String initDataEncoded) {
        if (mediaDrm != null) {
            try {
                SQLiteDRMStore store = new SQLiteDRMStore(Helper.getContext());
                initData = Base64.decode(initDataEncoded.getBytes(),
                        Base64.DEFAULT);
                byte[] keyId = store.getKeyId(initData);
                if (keyId != null) {
                    // The keys are removed from the session and a release request is built for the
                    // stored key set id before the store entry is deleted.
                    mediaDrm.removeKeys(sessionId);
                    mediaDrm.getKeyRequest(keyId, null
                            ,
                            null, MediaDrm.KEY_TYPE_RELEASE, null);
                    store.delete(initData);
                    // get a new sessionId
                    return openSession(drmSystemUUID);
                }
            } catch (IllegalStateException | IllegalArgumentException
                    | NotProvisionedException e) {
                Log.e(TAG, "Failed to delete key: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Generic Exception: Failed to delete key: "
                        + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Closes the session used by the MediaDrm plugin.
     */
    public void closeSession() {
        if (mediaDrm != null) {
            // Sets mediaDrm to null, so calling this twice is harmless. sessionId is left as it
            // was and is replaced at the next openSession.
            mediaDrm.closeSession(sessionId);
            mediaDrm = null;
        }
    }

    /**
     * Gets the shared preference keystore id
     *
     * @return shared preference keystore ID
     */
    public static String getKeyStoreId() {
        return KEY_STORE_ID;
    }
}

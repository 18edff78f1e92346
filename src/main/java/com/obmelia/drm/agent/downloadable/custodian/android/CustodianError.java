package com.obmelia.drm.agent.downloadable.custodian.android;

/**
 * CustodianError enumerated type defines the possible errors that may occur
 * during the entirety of the Custodian operation, from initialization to media
 * playback.
 */
public enum CustodianError {
    /**
     * The operation was successful.
     */
    SUCCESS(0),

    /**
     * The operation was canceled.
     */
    OPERATION_CANCELLED(-1000),

    /**
     * The operation is not implemented.
     */
    NOT_IMPLEMENTED(-1001),

    /**
     * A passed in argument is invalid and the operation must halt.
     */
    INVALID_ARGUMENT(-1002),

    /**
     * The operation tried to be performed cannot be performed, for instance,
     * trying to start the player when it has not been initialized.
     */
    INVALID_STATE(-1003),

    /**
     * A specified resource was not found and the operation has failed.
     */
    NOT_FOUND(-1004),

    /**
     * An out of memory error occurred and the operation has failed.
     */
    OUT_OF_MEMORY(-1005),

    /**
     * A generic I/O error has occurred and it is impossible to recover from.
     */
    IO_ERROR(-1006),

    /**
     * An UI delegate was required to recover from an error but none were
     * supplied.
     */
    MISSING_DELEGATE(-1007),

    /**
     * The requested operation was rejected.
     */
    FEATURE_NOT_ALLOWED(-1008),

    /**
     * The requested operation could not be performed as its dependent
     * components have not been initialized.
     */
    NOT_INITIALIZED(-1009),

    /**
     * A problem occurred while trying to reach and download remote resources.
     */
    REMOTE_FETCH_ERROR(-1100),

    /**
     * A problem occurred while trying to parse downloaded data.
     */
    DATA_PARSING_ERROR(-1101),

    /**
     * An error occurred in the DRM engine.
     */
    GENERAL_DRM_ERROR(-1200),

    /**
     * DRM technology failed to initialize through any of the PKI type data
     * supplied to the Custodian.
     */
    DRM_INITIALIZATION_FAILED(-1201),

    /**
     * The decryption key attached to the license store does not match the
     * decryption attempt.
     */
    LICENSE_STORE_KEY_MISMATCH(-1202),

    /**
     * The operation cannot be completed due to lack of proper rights.
     */
    NO_RIGHTS(-1203),

    /**
     * The operation was attempted on input that is not protected against its
     * associated decryption technology.
     */
    CONTENT_NOT_PROTECTED(-1204),

    /**
     * The operation cannot be finished as the device system time was found to
     * be untrustworthy.
     */
    UNTRUSTED_TIME(-1205),

    /**
     * The operation cannot be finished as the device or the surrounding
     * environment's rights do not include playing back externally.
     */
    EXTERNAL_VIDEO_OUTPUT_NOT_ALLOWED(-1206),

    /**
     * The operation cannot be performed without having performed a domain join
     * first.
     */
    DOMAIN_REQUIRED(-1207),

    /**
     * The Custodian cannot acquire a valid license response for the given
     * input.
     */
    LICENSE_ERROR(-1208),

    /**
     * The Custodian cannot parse a given payload from a DRM agent to process.
     */
    PAYLOAD_PARSING_ERROR(-1209),

    /**
     * The Custodian cannot process given constraints to determine rights.
     */
    CONSTRAINT_NOT_UNDERSTOOD(-1210),

    /**
     * There was a general crypto error.
     */
    CRYPTO_ERROR(-1211),

    /**
     * An embedded license store was not properly updated.
     */
    EMBEDDED_LICENSE_STORE_NOT_UPDATED(-1212),

    /**
     * A blackout period is in progress while the user is trying to consume
     * content.
     */
    BLACKOUT_PERIOD_IN_PROGRESS(-1213),

    /**
     * An invalid decryption key has been acquired for the given media.
     */
    INVALID_DECRYPTION_KEY(-1214),

    /**
     * A PKI provisioning error has occurred.
     */
    PKI_PROVISIONING_ERROR(-1215),

    /**
     * Watermarking failed to watermark media output.
     */
    WATERMARKING_FAILED(-1216),

    /**
     * The device failed an integrity check.
     */
    DEVICE_INTEGRITY_CHECK_FAILED(-1217),

    /**
     * Key acquisition is currently pending.
     */
    KEY_ACQUISITION_PENDING(-1218),

    /**
     * A root license could not be found.
     */
    ROOT_LICENSE_NOT_FOUND(-1219),

    /**
     * A screen integrity check failed.
     */
    SCREEN_INTEGRITY_CHECK_FAILED(-1220),

    /**
     * A checksum integrity check failed.
     */
    CHECKSUM_INTEGRITY_CHECK_FAILED(-1221);

    /**
     * Enumeration constructor, maps the error code to each particular entity.
     *
     * @param errorCode
     *            Native error code associated with the enumerated type entry.
     */
    CustodianError(int errorCode) {
        // Each constant keeps a fixed native code. SUCCESS is 0 and every failure is negative,
        // grouped by range: -1000s for general errors, -1100s for remote fetch and parsing, and
        // -1200s for DRM engine errors.
        mNativeErrorCode = errorCode;
    }

    /**
     * Returns the native code tied to this constant, so callers can compare it with codes reported
     * by the DRM engine. The value is fixed when the constant is built and never changes
     * afterwards.
     */
    public int getErrorCode() {
        return mNativeErrorCode;
    }

    /**
     * Set once in the constructor and never written again. New constants must pick a code not
     * already in use, because nothing here checks for duplicates.
     */
    private int mNativeErrorCode;
}

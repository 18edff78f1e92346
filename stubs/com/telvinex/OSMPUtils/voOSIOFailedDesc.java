// Stand-in for the OSMP player SDK's IO failure description interface (the SDK is not served).
package com.telvinex.OSMPUtils;

/** Description of a failed HTTP download of the native source. */
public interface voOSIOFailedDesc {

    VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON getReason();

    String getResponse();

    String getURL();

    byte[] getResponsePayload();

    enum VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON {
        VOOSMP_SRC_IO_HTTP_CONNECT_FAILED(0),
        VOOSMP_SRC_IO_HTTP_INVALID_RESPONSE(1),
        VOOSMP_SRC_IO_HTTP_CLIENT_ERROR(2),
        VOOSMP_SRC_IO_HTTP_SERVER_ERROR(3),
        VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON_MAX(0xFFFFFFFF);

        private final int value;

        VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON valueOf(int value) {
            for (VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON reason : values) {
                if (reason.value == value) {
                    return reason;
                }
            }
            return VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON_MAX;
        }

        private static final VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON[] values = VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON.values();
    }
}

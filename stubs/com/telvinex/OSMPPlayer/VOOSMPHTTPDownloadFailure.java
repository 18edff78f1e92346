// Stand-in for the OSMP player SDK's HTTP download failure interface (the SDK is not served).
package com.telvinex.OSMPPlayer;

/** Payload of VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL. */
public interface VOOSMPHTTPDownloadFailure {

    VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON getReason();

    String getResponse();

    String getURL();

    byte[] getResponsePayload();

    /** Same numbering as the native reason (voOSIOFailedDesc.VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON). */
    enum VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON {
        VO_OSMP_HTTP_CONNECT_FAILED(0),
        VO_OSMP_HTTP_INVALID_RESPONSE(1),
        VO_OSMP_HTTP_CLIENT_ERROR(2),
        VO_OSMP_HTTP_SERVER_ERROR(3),
        VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON_MAX(0xFFFFFFFF);

        private final int value;

        VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON valueOf(int value) {
            for (VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON reason : values) {
                if (reason.value == value) {
                    return reason;
                }
            }
            return VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON_MAX;
        }

        private static final VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON[] values = VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON.values();
    }
}

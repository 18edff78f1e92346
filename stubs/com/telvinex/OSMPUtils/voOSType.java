// Stand-in for the OSMP player SDK's internal native value types (the SDK is not served).
package com.telvinex.OSMPUtils;

/** Internal enums whose values cross the native boundary. */
public class voOSType {

    /** Audio codings; the engine builds render-format parameter ids from the ordinals. */
    public enum VOOSMP_AUDIO_CODINGTYPE {
        VOOSMP_AUDIO_CodingPCM(0),
        VOOSMP_AUDIO_CodingAC3(1),
        VOOSMP_AUDIO_CodingEAC3(2),
        VOOSMP_AUDIO_CodingDOLBY(3);

        private final int value;

        VOOSMP_AUDIO_CODINGTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Output control bits of the native block-output event. */
    public enum VOOSMP_OUTPUT_CONTROL_TYPE {
        VOOSMP_OUTPUT_CONTROL_TYPE_HDCP(0x00000001),
        VOOSMP_OUTPUT_CONTROL_TYPE_ANTI_MIRRORING(0x00000002),
        VOOSMP_OUTPUT_CONTROL_TYPE_ALL_DISPLAY(0x00000004),
        VOOSMP_OUTPUT_CONTROL_TYPE_MAX(0xFFFFFFFF);

        private final int value;

        VOOSMP_OUTPUT_CONTROL_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VOOSMP_OUTPUT_CONTROL_TYPE valueOf(int value) {
            for (VOOSMP_OUTPUT_CONTROL_TYPE type : values) {
                if (type.value == value) {
                    return type;
                }
            }
            return VOOSMP_OUTPUT_CONTROL_TYPE_MAX;
        }

        private static final VOOSMP_OUTPUT_CONTROL_TYPE[] values = VOOSMP_OUTPUT_CONTROL_TYPE.values();
    }

    /** param1 of the native SEI info event. */
    public enum VOOSMP_SEI_EVENT_FLAG {
        VOOSMP_FLAG_SEI_EVENT_PIC_TIMING(0x00000001),
        VOOSMP_FLAG_SEI_USER_DATA_UNREGISTERED(0x00000002);

        private final int value;

        VOOSMP_SEI_EVENT_FLAG(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Error kind of a chunk or playlist download reported by the native source. */
    public enum VOOSMP_SRC_DOWNLOAD_ERROR_TYPE {
        VOOSMP_SRC_DOWNLOAD_ERROR_NONE(0),
        VOOSMP_SRC_DOWNLOAD_ERROR_DOWNLOAD(1),
        VOOSMP_SRC_DOWNLOAD_ERROR_FILEFORMAT_UNSUPPORTED(2),
        VOOSMP_SRC_DOWNLOAD_ERROR_DRM(3),
        VOOSMP_SRC_DOWNLOAD_ERROR_MAX(0xFFFFFFFF);

        private final int value;

        VOOSMP_SRC_DOWNLOAD_ERROR_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VOOSMP_SRC_DOWNLOAD_ERROR_TYPE valueOf(int value) {
            for (VOOSMP_SRC_DOWNLOAD_ERROR_TYPE type : values) {
                if (type.value == value) {
                    return type;
                }
            }
            return VOOSMP_SRC_DOWNLOAD_ERROR_MAX;
        }

        private static final VOOSMP_SRC_DOWNLOAD_ERROR_TYPE[] values = VOOSMP_SRC_DOWNLOAD_ERROR_TYPE.values();
    }

    /** Kind of an adaptive-streaming playlist. */
    public enum VOOSMP_SRC_PLAYLIST_TYPE {
        VOOSMP_SRC_PLAYLIST_TYPE_MASTER(0),
        VOOSMP_SRC_PLAYLIST_TYPE_MEDIA(1),
        VOOSMP_SRC_PLAYLIST_TYPE_MAX(0xFFFFFFFF);

        private final int value;

        VOOSMP_SRC_PLAYLIST_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VOOSMP_SRC_PLAYLIST_TYPE valueOf(int value) {
            for (VOOSMP_SRC_PLAYLIST_TYPE type : values) {
                if (type.value == value) {
                    return type;
                }
            }
            return VOOSMP_SRC_PLAYLIST_TYPE_MAX;
        }

        private static final VOOSMP_SRC_PLAYLIST_TYPE[] values = VOOSMP_SRC_PLAYLIST_TYPE.values();
    }
}

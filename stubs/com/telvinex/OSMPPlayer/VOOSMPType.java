// Stand-in for the OSMP player SDK's public value types (the SDK is not served).
package com.telvinex.OSMPPlayer;

/**
 * Public enums of the player API. Each constant carries the int that crosses the native boundary;
 * valueOf(int) maps such an int back and falls back to the listed default for unknown values.
 */
public class VOOSMPType {

    /**
     * Result codes. 0 is success; errors have the top bit set. VO_OSMP_ERR_JNI is the code the
     * engine returns when the native library is not loaded (see VOCommonPlayerJNI.setSubtitlePath).
     */
    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0),
        VO_OSMP_ERR_UNINITIALIZE(0x80000001),
        VO_OSMP_ERR_ARGUMENT(0x80000002),
        VO_OSMP_ERR_PARAMID(0x80000003),
        VO_OSMP_ERR_IMPLEMENT(0x80000004),
        VO_OSMP_ERR_OUT_OF_TIME(0x80000005),
        VO_OSMP_ERR_UNKNOWN(0x8000000E),
        VO_OSMP_ERR_JNI(0x8000000F);

        private final int value;

        VO_OSMP_RETURN_CODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** An unknown code is reported as VO_OSMP_ERR_UNKNOWN, never as success. */
        public static VO_OSMP_RETURN_CODE valueOf(int value) {
            for (VO_OSMP_RETURN_CODE code : values) {
                if (code.value == value) {
                    return code;
                }
            }
            return VO_OSMP_ERR_UNKNOWN;
        }

        private static final VO_OSMP_RETURN_CODE[] values = VO_OSMP_RETURN_CODE.values();
    }

    /** Player states as reported by the native player and in VO_OSMP_CB_PLAYSTATE_CHANGED. */
    public enum VO_OSMP_STATE {
        VO_OSMP_STATE_STOPPED(0),
        VO_OSMP_STATE_PLAYING(1),
        VO_OSMP_STATE_PAUSED(2),
        VO_OSMP_STATE_OPENED(3),
        VO_OSMP_STATE_MAX(-1);

        private final int value;

        VO_OSMP_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VO_OSMP_STATE valueOf(int value) {
            for (VO_OSMP_STATE state : values) {
                if (state.value == value) {
                    return state;
                }
            }
            return VO_OSMP_STATE_MAX;
        }

        private static final VO_OSMP_STATE[] values = VO_OSMP_STATE.values();
    }

    /**
     * Decoder selection bits. Video bits and audio bits do not overlap, so one mask can carry both
     * (VOCommonPlayerJavaImpl.setCodeType splits them again).
     */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW(0x00000001),
        VO_OSMP_DEC_VIDEO_IOMX(0x00000002),
        VO_OSMP_DEC_VIDEO_MEDIACODEC(0x00000004),
        VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED(0x00000008),
        VO_OSMP_DEC_AUDIO_SW(0x00010000),
        VO_OSMP_DEC_AUDIO_IOMX(0x00020000),
        VO_OSMP_DEC_AUDIO_MEDIACODEC(0x00040000);

        private final int value;

        VO_OSMP_DECODER_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER(0);

        private final int value;

        VO_OSMP_PLAYER_ENGINE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VO_OSMP_RENDER_TYPE {
        VO_OSMP_RENDER_TYPE_NATIVE_WINDOW(0);

        private final int value;

        VO_OSMP_RENDER_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Source open flags; the engine always adds bit 0 itself. */
    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_ASYNC(0x00000002);

        private final int value;

        VO_OSMP_SRC_FLAG(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT(0);

        private final int value;

        VO_OSMP_SRC_FORMAT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VO_OSMP_ZOOM_MODE {
        VO_OSMP_ZOOM_LETTERBOX(1);

        private final int value;

        VO_OSMP_ZOOM_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Values are those of Settings.System.SCREEN_BRIGHTNESS_MODE, which the engine reads and writes. */
    public enum VO_OSMP_SCREEN_BRIGHTNESS_MODE {
        VO_OSMP_SCREEN_BRIGHTNESS_MODE_MANUAL(android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL),
        VO_OSMP_SCREEN_BRIGHTNESS_MODE_AUTOMATIC(android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC),
        VO_OSMP_SCREEN_BRIGHTNESS_MODE_MAX(-1);

        private final int value;

        VO_OSMP_SCREEN_BRIGHTNESS_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VO_OSMP_SCREEN_BRIGHTNESS_MODE valueOf(int value) {
            for (VO_OSMP_SCREEN_BRIGHTNESS_MODE mode : values) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return VO_OSMP_SCREEN_BRIGHTNESS_MODE_MAX;
        }

        private static final VO_OSMP_SCREEN_BRIGHTNESS_MODE[] values = VO_OSMP_SCREEN_BRIGHTNESS_MODE.values();
    }

    /** Only named in a signature of the engine; no caller passes a mode. */
    public enum VO_OSMP_AD_RESUME_MODE {
        ;
    }

    /** Only named in a signature of the engine; no caller passes a ratio. */
    public enum VO_OSMP_ASPECT_RATIO {
        ;

        public int getValue() {
            return ordinal();
        }
    }
}

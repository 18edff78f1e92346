// Stand-in for the OSMP player SDK's player event listener and its event enums (the SDK is not served).
package com.telvinex.OSMPPlayer;

/**
 * Receives player events. Event ids are the ids the native player sends (VOCommonPlayerJavaImpl
 * forwards an unhandled native id as VO_OSMP_CB_EVENT_ID.valueOf(id)), so the values below are the
 * ones that engine compares msg.what with. None equals an internal message id (0xF0F000xx).
 */
public interface VOCommonPlayerListener {

    VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj);

    VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj);

    enum VO_OSMP_CB_EVENT_ID {
        // player events
        VO_OSMP_CB_PLAY_COMPLETE(1),
        VO_OSMP_CB_ERROR(2),
        VO_OSMP_CB_VIDEO_START_BUFFER(3),
        VO_OSMP_CB_VIDEO_STOP_BUFFER(4),
        VO_OSMP_CB_AUDIO_STOP_BUFFER(6),
        VO_OSMP_CB_PLAYSTATE_CHANGED(7),
        VO_OSMP_CB_CODEC_NOT_SUPPORT(8),
        VO_OSMP_CB_LICENSE_FAIL(9),
        VO_OSMP_CB_SEEK_COMPLETE(13),
        VO_OSMP_CB_SEI_INFO(25),
        VO_OSMP_CB_PCM_OUTPUT(28),
        VO_OSMP_CB_MEDIACODEC_CRYPTOEXCEPTION(68),
        VO_OSMP_CB_MEDIACODEC_ILLEGAL_STATE_EXCEPTION(70),
        VO_OSMP_CB_RECOVER_NORMALPLAYBACK(71),
        // source events
        VO_OSMP_SRC_CB_CONNECTION_FAIL(0x02000001),
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL(0x02000002),
        VO_OSMP_SRC_CB_DRM_FAIL(0x02000003),
        VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR(0x02000004),
        VO_OSMP_SRC_CB_CONNECTION_REJECTED(0x02000005),
        VO_OSMP_SRC_CB_DRM_NOT_SECURE(0x02000006),
        VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL(0x02000007),
        VO_OSMP_SRC_CB_CONNECTION_LOSS(0x02000008),
        VO_OSMP_SRC_CB_CONNECTION_TIMEOUT(0x02000009),
        VO_OSMP_SRC_CB_RTSP_ERROR(0x0200000A),
        VO_OSMP_SRC_CB_PROGRAM_CHANGED(0x0200000B),
        VO_OSMP_SRC_CB_PROGRAM_RESET(0x0200000C),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR(0x0200000D),
        /** param1 is the open result; the engine closes the native source when it is not 0. */
        VO_OSMP_SRC_CB_OPEN_FINISHED(0x02000010),
        VO_OSMP_SRC_CB_CUSTOMER_TAG(0x02000020),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO(0x02000030),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING(0x02000050),
        /**
         * Older name of the same id. valueOf returns VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING,
         * which is declared first, so the engine never delivers this constant.
         */
        VO_OSMP_SRC_CB_ADAPTIVE_STREAM_WARNING(0x02000050),
        VO_OSMP_SRC_CB_SERVER_TIMEOFFSET(0x02000084),
        // IO events
        VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD(0x03000002),
        VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL(0x03000003),
        /** Returned by valueOf for an id without a constant; the engine does not deliver it. */
        VO_OSMP_CB_EVENT_ID_MAX(0xFFFFFFFF);

        private final int value;

        VO_OSMP_CB_EVENT_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VO_OSMP_CB_EVENT_ID valueOf(int value) {
            for (VO_OSMP_CB_EVENT_ID id : values) {
                if (id.value == value) {
                    return id;
                }
            }
            return VO_OSMP_CB_EVENT_ID_MAX;
        }

        private static final VO_OSMP_CB_EVENT_ID[] values = VO_OSMP_CB_EVENT_ID.values();
    }

    enum VO_OSMP_CB_SYNC_EVENT_ID {
        VO_OSMP_CB_SYNC_EVENT_ID_MAX(0xFFFFFFFF);

        private final int value;

        VO_OSMP_CB_SYNC_EVENT_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VO_OSMP_CB_SYNC_EVENT_ID valueOf(int value) {
            for (VO_OSMP_CB_SYNC_EVENT_ID id : values) {
                if (id.value == value) {
                    return id;
                }
            }
            return VO_OSMP_CB_SYNC_EVENT_ID_MAX;
        }

        private static final VO_OSMP_CB_SYNC_EVENT_ID[] values = VO_OSMP_CB_SYNC_EVENT_ID.values();
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO. The values are the native sub-ids that
     * VOCommonPlayerJavaImpl parses (4 to 7 chunk and playlist data, 11 chunk sample, 13 session data).
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE(2),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DROPPED(5),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DOWNLOADOK(6),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_PLAYLIST_DOWNLOADOK(7),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_SESSION_DATA(13),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MAX(0xFFFFFFFF);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT event : values) {
                if (event.value == value) {
                    return event;
                }
            }
            return VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MAX;
        }

        private static final VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT[] values =
                VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.values();
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING: the native sub-ids 1 to 3 carry chunk
     * info and 4 carries playlist data.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DOWNLOADERROR(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_FILEFORMATUNSUPPORTED(2),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DRMERROR(3),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_PLAYLIST_DOWNLOADERROR(4),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_MAX(0xFFFFFFFF);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT event : values) {
                if (event.value == value) {
                    return event;
                }
            }
            return VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_MAX;
        }

        private static final VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT[] values =
                VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT.values();
    }

    /** param2 of the MEDIATYPE_CHANGE info event. */
    enum VO_OSMP_AVAILABLE_TRACK_TYPE {
        VO_OSMP_AVAILABLE_PUREAUDIO(0),
        VO_OSMP_AVAILABLE_PUREVIDEO(1),
        VO_OSMP_AVAILABLE_AUDIOVIDEO(2),
        VO_OSMP_AVAILABLE_TRACK_TYPE_MAX(0xFFFFFFFF);

        private final int value;

        VO_OSMP_AVAILABLE_TRACK_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VO_OSMP_AVAILABLE_TRACK_TYPE valueOf(int value) {
            for (VO_OSMP_AVAILABLE_TRACK_TYPE type : values) {
                if (type.value == value) {
                    return type;
                }
            }
            return VO_OSMP_AVAILABLE_TRACK_TYPE_MAX;
        }

        private static final VO_OSMP_AVAILABLE_TRACK_TYPE[] values = VO_OSMP_AVAILABLE_TRACK_TYPE.values();
    }

    /** param1 of VO_OSMP_SRC_CB_CUSTOMER_TAG. */
    enum VO_OSMP_SRC_CUSTOMERTAGID {
        VO_OSMP_SRC_CUSTOMERTAGID_TIMEDTAG(0),
        VO_OSMP_SRC_CUSTOMERTAG_DASH_EMSG_BOX(1),
        VO_OSMP_SRC_CUSTOMERTAGID_MAX(0xFFFFFFFF);

        private final int value;

        VO_OSMP_SRC_CUSTOMERTAGID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static VO_OSMP_SRC_CUSTOMERTAGID valueOf(int value) {
            for (VO_OSMP_SRC_CUSTOMERTAGID id : values) {
                if (id.value == value) {
                    return id;
                }
            }
            return VO_OSMP_SRC_CUSTOMERTAGID_MAX;
        }

        private static final VO_OSMP_SRC_CUSTOMERTAGID[] values = VO_OSMP_SRC_CUSTOMERTAGID.values();
    }
}

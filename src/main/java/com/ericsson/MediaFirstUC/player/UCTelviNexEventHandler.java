/*
 * Receives Android surface callbacks and the player library's asynchronous events, and routes each
 * one to the wrapper given at construction. State changes, bitrate changes, seeks, buffer ends and
 * program changes go to the wrapper's handle methods. Readiness, buffering, completion and
 * media-type changes are posted as typed callbacks keyed by enum ordinals. Failures are posted as
 * error callbacks with fixed numeric codes. The wrapper's mediaPlayer and nativePlayer fields are
 * read at the moment of each callback rather than cached here.
 */
package com.ericsson.MediaFirstUC.player;

import android.util.Log;
import android.view.SurfaceHolder;

import com.ericsson.MediaFirstUC.core.C;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPType;

import java.io.UnsupportedEncodingException;

/**
 * Bridges the Android surface lifecycle and TelviNex player events to the UCTelviNexPlayer
 * wrapper. It keeps no state of its own besides the wrapper it forwards to.
 */
class UCTelviNexEventHandler implements SurfaceHolder.Callback,
        VOCommonPlayerListener {

    /**
     * The wrapper is fixed for the handler's whole life, and every callback below forwards to it.
     */
    public UCTelviNexEventHandler(UCTelviNexPlayer p) {
        playerWrapper = p;
    }
    private static final String TAG = "UCTelviNexEventHandler";
    private final UCTelviNexPlayer playerWrapper;

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "Surface created");
        playerWrapper.handleSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
            int width, int height) {
        Log.d(TAG, String.format("Surface changed format=%d w=%d h=%d", format,
                width, height));
        // mediaPlayer can be null before a player exists, and a surface change arriving then is
        // only logged. The format and size are never passed on, because the player is only told
        // that the change has finished.
        if (playerWrapper.mediaPlayer != null) {
            playerWrapper.mediaPlayer.setSurfaceChangeFinished();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed called");
        // Clearing the wrapper's surface view is how the wrapper learns the surface is gone. The
        // holder argument itself is not used.
        playerWrapper.setSurfaceView(null);
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1,
            int param2,
            Object obj) {
        Log.d(TAG, "onVOEvent, " + id + ", " + param1 + " " + param2);

        switch (id) {

        case VO_OSMP_CB_PLAYSTATE_CHANGED:
            // The order is reversed: param1 carries the new state and param2 the old one, and each
            // is mapped from its int value to the state enum.
            VOOSMPType.VO_OSMP_STATE oldState = VOOSMPType.VO_OSMP_STATE.valueOf(param2);
            VOOSMPType.VO_OSMP_STATE newState = VOOSMPType.VO_OSMP_STATE.valueOf(param1);
            Log.d(TAG, "UCTelviNexPlayer state changed: oldState="
                    + oldState + ", newState=" + newState);

            // Only paused, playing and stopped reach the wrapper. Any other state is seen only in
            // the log line above.
            switch (newState) {
            case VO_OSMP_STATE_PAUSED:
            case VO_OSMP_STATE_PLAYING:
            case VO_OSMP_STATE_STOPPED:
                playerWrapper.handlePlaystateChanged(newState);
                break;
            default:
                break;
            }
            break;

        case VO_OSMP_SRC_CB_DOWNLOAD_FAIL:
            Log.e(TAG, "VO_OSMP_SRC_CB_DOWNLOAD_FAIL, player error "
                    + id.getValue());
            // Download failures take the wrapper's download-specific error path with the fixed
            // code 113 and no message text, unlike the other failures below.
            playerWrapper.postPlayerDownloadErrorCallback(
                    playerWrapper.nativePlayer,
                    113);
            break;
        case VO_OSMP_SRC_CB_ADAPTIVE_STREAM_WARNING:
            // param1 selects the warning subtype. Each warning is only logged and nothing is
            // forwarded, so playback continues unless a separate error event follows.
            VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT warningType = VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT
                    .valueOf(param1);
            switch (warningType) {
            case VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DOWNLOADERROR:
                Log.e(TAG, "chunk download error");
                break;
            case VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_FILEFORMATUNSUPPORTED:
                Log.e(TAG, "file format unsupported");
                break;
            case VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DRMERROR:
                Log.e(TAG, "chunk drm error");
                break;
            case VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_PLAYLIST_DOWNLOADERROR:
                Log.e(TAG, "playlist download error");
                break;
            default:
                break;
            }
            break;
        case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
            // param1 is the info subtype, and param2 is its value: the new bitrate for a bitrate
            // change, or the available track type for a media-type change.
            VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT eventType = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT
                    .valueOf(param1);
            Log.d(TAG,
                    "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO, param1 is "
                            + eventType.name());
            switch (eventType) {
            case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE:
                Log.d(TAG, "bitrate changed to " + param2);
                playerWrapper.handleBitrateChange(param2);
                break;
            case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE:
                VO_OSMP_AVAILABLE_TRACK_TYPE avType = VO_OSMP_AVAILABLE_TRACK_TYPE
                        .valueOf(param2);
                String msg = eventType.name() + " received, "
                        + "nParam2=" + avType.name();
                Log.d(TAG, msg);
                // Each track type becomes a media-type ordinal sent as a decimal string, alongside
                // the ordinal of UMC_PLAYER_CB_MEDIA_TYPE_CHANGED. Pure audio, for example, sends
                // String.valueOf(IMC_MEDIA_TYPE_PURE_AUDIO.ordinal()). Because ordinals are sent,
                // reordering those enums in C changes the numbers the receiver gets.
                switch (avType) {
                case VO_OSMP_AVAILABLE_PUREAUDIO:
                    playerWrapper.postPlayerCallback(
                            playerWrapper.nativePlayer,
                            C.EUMCPlayerCbType.UMC_PLAYER_CB_MEDIA_TYPE_CHANGED
                                    .ordinal(),
                            msg,
                            String.valueOf(C.EUMCTypeMedia.IMC_MEDIA_TYPE_PURE_AUDIO
                                    .ordinal()));
                    break;
                case VO_OSMP_AVAILABLE_PUREVIDEO:
                    playerWrapper.postPlayerCallback(
                            playerWrapper.nativePlayer,
                            C.EUMCPlayerCbType.UMC_PLAYER_CB_MEDIA_TYPE_CHANGED
                                    .ordinal(),
                            msg,
                            String.valueOf(C.EUMCTypeMedia.IMC_MEDIA_TYPE_PURE_VIDEO
                                    .ordinal()));
                    break;
                case VO_OSMP_AVAILABLE_AUDIOVIDEO:
                    playerWrapper.postPlayerCallback(
                            playerWrapper.nativePlayer,
                            C.EUMCPlayerCbType.UMC_PLAYER_CB_MEDIA_TYPE_CHANGED
                                    .ordinal(),
                            msg,
                            String.valueOf(C.EUMCTypeMedia.IMC_MEDIA_TYPE_AUDIO_VIDEO
                                    .ordinal()));
                    break;
                default:
                    Log.e(TAG, "unknown avmode " + param2);
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case VO_OSMP_CB_SEEK_COMPLETE:
            playerWrapper.handleSeekComplete();
            break;
        // These four source failures share the code 831 and use the event name itself as the
        // message.
        case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
        case VO_OSMP_SRC_CB_CONNECTION_LOSS:
        case VO_OSMP_SRC_CB_RTSP_ERROR:
        case VO_OSMP_SRC_CB_CONNECTION_TIMEOUT:
            Log.e(TAG, id.name());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    831, id.name());
            break;
        // Java checks every case label before falling back to default, wherever default sits, so
        // the cases written after it are still matched. Ids not listed anywhere appear only in the
        // log line at the top.
        default:

            break;

        // From here on, each failure logs its numeric id and posts its own fixed code in the
        // 900–909 range. The message is "player error: " followed by the event name.
        case VO_OSMP_CB_LICENSE_FAIL:
            Log.e(TAG, "VO_OSMP_CB_LICENSE_FAIL, player error "
                    + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    907, "player error: "
                            + "VO_OSMP_CB_LICENSE_FAIL");
            break;

        case VO_OSMP_SRC_CB_DRM_FAIL:
            Log.e(TAG, "VO_OSMP_SRC_CB_DRM_FAIL, player error "
                    + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    901, "player error: "
                            + "VO_OSMP_SRC_CB_DRM_FAIL");
            break;

        case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
            Log.e(TAG, "VO_OSMP_SRC_CB_CONNECTION_REJECTED, player error "
                    + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    903, "player error: "
                            + "VO_OSMP_SRC_CB_CONNECTION_REJECTED");
            break;

        case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
            Log.e(TAG, "VO_OSMP_SRC_CB_DRM_NOT_SECURE, player error "
                    + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    904, "player error: "
                            + "VO_OSMP_SRC_CB_DRM_NOT_SECURE");
            break;

        case VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL:
            Log.e(TAG, "VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL, player error "
                    + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    905, "player error: "
                            + "VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL");
            break;

        case VO_OSMP_CB_CODEC_NOT_SUPPORT:
            Log.e(TAG, "VO_OSMP_CB_CODEC_NOT_SUPPORT, player error "
                    + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    902, "player error: "
                            + "VO_OSMP_CB_CODEC_NOT_SUPPORT");
            break;

        case VO_OSMP_SRC_CB_CONNECTION_FAIL:
            Log.e(TAG, "VO_OSMP_SRC_CB_CONNECTION_FAIL, player error "
                    + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    900, "player error: "
                            + "VO_OSMP_SRC_CB_CONNECTION_FAIL");
            break;
        case VO_OSMP_CB_ERROR:
            Log.e(TAG,
                    "VO_OSMP_CB_ERROR, player error " + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    908, "player error: "
                            + "VO_OSMP_CB_ERROR");
            break;

        case VO_OSMP_CB_MEDIACODEC_CRYPTOEXCEPTION:
            Log.e(TAG,
                    "VO_OSMP_CB_MEDIACODEC_CRYPTOEXCEPTION, player error "
                            + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    909, "player error: "
                            + "VO_OSMP_CB_MEDIACODEC_CRYPTOEXCEPTION");
            break;

        case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
            Log.e(TAG, "VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR, player error "
                    + id.getValue());
            playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                    906, "player error: "
                            + "VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR");
            break;

        // The start of buffering only posts a callback. The wrapper's preload buffer state changes
        // only when buffering ends.
        case VO_OSMP_CB_VIDEO_START_BUFFER:
            playerWrapper.postPlayerCallback(playerWrapper.nativePlayer,
                    C.EUMCPlayerCbType.UMC_PLAYER_CB_BUFFERING_START.ordinal(),
                    null, null);
            break;

        // The end of video buffering does two things: it posts the matching callback, then tells
        // the wrapper which preload buffer finished.
        case VO_OSMP_CB_VIDEO_STOP_BUFFER:
            playerWrapper.postPlayerCallback(playerWrapper.nativePlayer,
                    C.EUMCPlayerCbType.UMC_PLAYER_CB_BUFFERING_END.ordinal(),
                    null, null);
            playerWrapper.handleBufferState(UCTelviNexPlayer.PreloadBufferState.VIDEO_BUFFER_END);
            break;

        // The end of audio buffering updates only the wrapper's buffer state and posts no
        // callback. There is no audio start case.
        case VO_OSMP_CB_AUDIO_STOP_BUFFER:
            playerWrapper.handleBufferState(UCTelviNexPlayer.PreloadBufferState.AUDIO_BUFFER_END);
            break;

        case VO_OSMP_CB_PLAY_COMPLETE:
            playerWrapper.postPlayerCallback(playerWrapper.nativePlayer,
                    C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_COMPLETE.ordinal(),
                    null, null);
            break;

        case VO_OSMP_SRC_CB_OPEN_FINISHED:
            Log.d(TAG, id.name() + ", param is " + param1);
            // param1 carries the open result code and is compared with the library's no-error
            // value. On failure the raw code goes into the message. For example, a result of 5
            // posts code 115 with "VO_OSMP_SRC_CB_OPEN_FINISHED failed 5".
            if (param1 == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                // Both calls run under this handler's lock, so the wrapper records the finished
                // open before PLAY_READY is posted.
                synchronized (this) {
                    playerWrapper.handleOpenFinished();
                    playerWrapper.postPlayerCallback(playerWrapper.nativePlayer,
                            C.EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_READY.ordinal(),
                            null, null);
                }
                Log.d(TAG, id.name() + " MediaPlayer is opened async.");
            } else {
                String errMsg = id.name() + " failed " + param1;
                Log.e(TAG, errMsg);
                playerWrapper.postPlayerErrorCallback(playerWrapper.nativePlayer,
                        115, errMsg);
            }
            break;

        case VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD:
            // obj is joined into the string as it is, so a missing URL shows as "null".
            Log.d(TAG, id + ", URL=" + obj);
            break;

        case VO_OSMP_SRC_CB_CUSTOMER_TAG:
            VO_OSMP_SRC_CUSTOMERTAGID customerTagID = VO_OSMP_SRC_CUSTOMERTAGID
                    .valueOf(param1);
            switch (customerTagID) {
            case VO_OSMP_SRC_CUSTOMERTAGID_TIMEDTAG:
                // For timed tags, obj is taken to be a byte array and decoded as UTF-8, and param2
                // is the tag's position. If the charset name is rejected, tagString stays null and
                // the log shows "null".
                byte[] tagData = (byte[]) obj;
                String tagString = null;
                try {
                    tagString = new String(tagData, "UTF8");
                } catch (UnsupportedEncodingException ue) {
                    Log.e(TAG, "String conversion failed " + ue.toString());
                }
                Log.d(TAG, "ID3 tag happened at: " + param2
                        + " value is: " + tagString);
                break;
            default:
                break;
            }
            break;
        // A program change and a program reset are treated alike by the wrapper.
        case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
        case VO_OSMP_SRC_CB_PROGRAM_RESET:
            playerWrapper.handleProgramChangedOrReset();
            break;
        }
        // The handler reports success to the player for every event, including the failures
        // forwarded above.
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Synchronous events are ignored and reported as successful.
     */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id,
            int param1, int param2, Object obj) {
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }
}

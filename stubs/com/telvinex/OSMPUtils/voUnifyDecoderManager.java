// Stand-in for the OSMP player SDK's Java decoder manager (the SDK is not served).
package com.telvinex.OSMPUtils;

import com.telvinex.OSMPPlayer.VOOSMPType;

import java.util.EnumMap;

/**
 * Holds the decoder settings of the player and passes decoder types on to the native player
 * through its listener. Plain stand-in for the decoding itself: no Java decoder is run.
 */
public class voUnifyDecoderManager {

    public enum VARSKEY {
        VARSKEY_CONTEXT,
        VARSKEY_VIEW_CONTROL,
        VARSKEY_RENDER_TYPE,
        VARSKEY_DISABLE_FORCE_OPENGL,
        VARSKEY_ENABLE_SEI_POST_PROCESS_VIDEO,
        VARSKEY_VERIMATRIX,
        VARSKEY_ADAPTIVE_PLAYBACK
    }

    public interface onUnifyDecoderListener {
        int onUnifyDecoderSetParam(long id, Object obj);

        void onUnifyDecoderEvent(int eventID, int param1, int param2, Object obj);
    }

    private final EnumMap<VARSKEY, Object> mVars = new EnumMap<>(VARSKEY.class);
    private onUnifyDecoderListener mListener;
    private String mSmoothBAWhiteListFile;
    private boolean mCardBoard;
    private boolean mSpherical;
    private boolean mCubemap;

    public void setListener(onUnifyDecoderListener listener) {
        mListener = listener;
    }

    /** Stores one setting; returns VO_OSMP_ERR_NONE's value. */
    public int setParam(VARSKEY key, Object value) {
        mVars.put(key, value);
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }

    /** Sends a decoder type (VO_OSMP_DECODER_TYPE bits) under the native parameter id paramId. */
    public int setCodeType(int paramId, int codeType) {
        onUnifyDecoderListener listener = mListener;
        if (listener == null) {
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE.getValue();
        }
        return listener.onUnifyDecoderSetParam(paramId, codeType);
    }

    public int setSmoothBAWhiteListFile(String fileName) {
        mSmoothBAWhiteListFile = fileName;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }

    public void enableCardBoardVideo(boolean enable) {
        mCardBoard = enable;
    }

    public void enableSphericalVideo(boolean enable) {
        mSpherical = enable;
    }

    public void enableCubemapVideo(boolean enable) {
        mCubemap = enable;
    }
}

// Stand-in for the OSMP player SDK's video view controller (the SDK is not served).
package com.telvinex.OSMPUtils;

import android.content.Context;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telvinex.OSMPPlayer.VOOSMPSphericalVideoView;
import com.telvinex.OSMPPlayer.VOOSMPType;

import java.util.HashMap;

/**
 * Keeps the state of the video view: the view, its size, the video size and destination box, the
 * zoom mode and view flags. Plain stand-in for the layout work: it does not resize the view; only
 * setSecure is applied to a SurfaceView.
 */
public class voVideoViewController {

    public interface onViewChangeListener {
        int onSetParam(long id, Object obj);
    }

    private onViewChangeListener mListener;
    private Context mContext;
    private View mView;
    private SurfaceHolder mHolder;
    private boolean mEnforceSWVideoScaling;
    private int mViewWidth;
    private int mViewHeight;
    private int mVideoWidth;
    private int mVideoHeight;
    private voOSRect mVideoDestBox;
    private int mZoomMode;
    private boolean mCardBoard;
    private boolean mSpherical;
    private boolean mCubemap;
    private boolean mSecure;
    private VOOSMPSphericalVideoView mSphericalView;
    private final float[] mSphericalAngles = new float[3];
    private final HashMap<Long, Object> mParams = new HashMap<>();

    public void setViewChangeListener(onViewChangeListener listener) {
        mListener = listener;
    }

    public void withContext(Context context) {
        mContext = context;
    }

    public void withEnforceSWVideoScaling(boolean enforce) {
        mEnforceSWVideoScaling = enforce;
    }

    public void withSurfaceView(View view, SurfaceHolder holder) {
        mView = view;
        mHolder = holder;
        if (mView instanceof SurfaceView) {
            ((SurfaceView) mView).setSecure(mSecure);
        }
    }

    public void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void setVideoDestBox(voOSRect rect, int flag) {
        mVideoDestBox = rect;
    }

    public void setZoomMode(int mode) {
        mZoomMode = mode;
    }

    public int setSphericalVideoView(float yaw, float pitch, float roll) {
        mSphericalAngles[0] = yaw;
        mSphericalAngles[1] = pitch;
        mSphericalAngles[2] = roll;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }

    public int setSphericalVideoView(VOOSMPSphericalVideoView view) {
        mSphericalView = view;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }

    public void setCardBoardEnable(boolean enable) {
        mCardBoard = enable;
    }

    public void setSphericalEnable(boolean enable) {
        mSpherical = enable;
    }

    public void setCubemapEnable(boolean enable) {
        mCubemap = enable;
    }

    /** Secure views are left out of screenshots and non-secure displays. */
    public void setSecure(boolean secure) {
        mSecure = secure;
        if (mView instanceof SurfaceView) {
            ((SurfaceView) mView).setSecure(secure);
        }
    }

    /** View settings sent by id (zoom, surface change finished, resume view ...). */
    public void SetParam(long id, Object obj) {
        mParams.put(id, obj);
    }

    /** Native view events (video size changed and others) that the player passes on. */
    public void handleExternalMessage(Message msg) {
    }

    public void stop() {
    }

    /** Forgets the view state, including the listener and the scaling flag. */
    public void reset() {
        mListener = null;
        mView = null;
        mHolder = null;
        mEnforceSWVideoScaling = false;
        mViewWidth = mViewHeight = 0;
        mVideoWidth = mVideoHeight = 0;
        mVideoDestBox = null;
        mParams.clear();
    }

    public void destroy() {
        reset();
        mContext = null;
    }
}

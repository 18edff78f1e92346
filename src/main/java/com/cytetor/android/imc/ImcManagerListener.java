/*
 * Declares the callbacks a client implements to hear of success, errors (one overload adds a
 * retry-time string), state, bitrate and media-type changes, readiness, a created SurfaceView,
 * device registration and token results; none has a default body, so an implementer must define
 * them all.
 */
package com.cytetor.android.imc;

import android.view.SurfaceView;

public interface ImcManagerListener {

    public void onSuccess(String message);

    public void onError(int code, String message);

    public void onError(int code, String errorMessage, String retryTime);

    public void onStateChanged(int state);

    public void onMarkerFound(String fourCC);

    public void onBitrateChanged(int level);

    public void onMediaTypeChanged(int mediaType);

    public void onPlayReady();

    public void onInitCompleted();

    public void onSurfaceViewCreated(SurfaceView view);

    public void onInfo(int code, Object lhs, Object rhs);

    public void onUserMediaCallError(int code, String message);

    public void onOutOfHomeBlockedChanged(boolean outOfHomeBlocked);

    public void onDeviceRegistered();

    public void onMdsToken(String token, long timeStamp);

    public void onMdsTokenError(int code, String message);
}

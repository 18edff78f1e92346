// Stand-in for the OSMP player SDK's public player class (the SDK is not served); joins the in-tree engine and JNI.
package com.telvinex.OSMPPlayerImpl;

import android.graphics.Rect;
import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ZOOM_MODE;

import java.util.function.IntSupplier;

/**
 * The player. Calls that the Java engine (VOCommonPlayerJavaImpl) has a method for go there; the
 * engine reaches the native player itself. Calls it has no method for go straight to the native
 * player (VOCommonPlayerJNI), and, like the engine, answer VO_OSMP_ERR_JNI when the native library
 * is not loaded. Native events come back through onVOEventInternal.
 */
public class VOCommonPlayerImpl implements VOCommonPlayer {
    private final VOCommonPlayerJNI mJNI;
    private final VOCommonPlayerJavaImpl mJavaImpl;

    /** Must run on a thread with a looper or where the main looper exists (see VOCommonPlayerJavaImpl). */
    public VOCommonPlayerImpl() {
        mJNI = new VOCommonPlayerJNI(this);
        mJavaImpl = new VOCommonPlayerJavaImpl(this, mJNI);
    }

    /** Native events, from VOCommonPlayerJNI.osmpCallBack. */
    void onVOEventInternal(int nID, long param1, long param2, Object obj) {
        mJavaImpl.onVOEventInternal(nID, param1, param2, obj);
    }

    private static VO_OSMP_RETURN_CODE callNative(IntSupplier call) {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;
        return VO_OSMP_RETURN_CODE.valueOf(call.getAsInt());
    }

    /** Loads the native library from the init parameters' library path, then initializes the engine. */
    @Override
    public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) {
        VOCommonPlayerJNI.loadJNI(param.getLibraryPath());
        return mJavaImpl.init(engine, param);
    }

    /** The engine tears down (native player included); then native callbacks stop reaching this player. */
    @Override
    public VO_OSMP_RETURN_CODE destroy() {
        VO_OSMP_RETURN_CODE rc = mJavaImpl.destroy();
        mJNI.destroy();
        return rc;
    }

    @Override
    public VO_OSMP_RETURN_CODE setView(View view) {
        return VO_OSMP_RETURN_CODE.valueOf(mJavaImpl.setView(view));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return mJavaImpl.setSurfaceChangeFinished();
    }

    @Override
    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        return mJavaImpl.setOnEventListener(listener);
    }

    @Override
    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] content) {
        return callNative(() -> mJNI.nativeSetLicenseContent(content));
    }

    @Override
    public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
        return callNative(() -> mJNI.nativeSetDeviceCapabilityByFile(path));
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName) {
        return callNative(() -> mJNI.nativeSetDRMLibrary(libName, apiName));
    }

    @Override
    public VO_OSMP_RETURN_CODE addConfiguration(String configuration) {
        return callNative(() -> mJNI.nativeAddConfiguration(configuration));
    }

    @Override
    public VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param) {
        return mJavaImpl.open(url, flag, format, param);
    }

    /** The engine starts the Java side (it needs a view or surface); the native player starts after it. */
    @Override
    public VO_OSMP_RETURN_CODE start() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;
        int nRC = mJavaImpl.start();
        if (nRC != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue())
            return VO_OSMP_RETURN_CODE.valueOf(nRC);
        return VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeStart());
    }

    @Override
    public VO_OSMP_RETURN_CODE pause() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;
        mJavaImpl.pause();
        return VO_OSMP_RETURN_CODE.valueOf(mJNI.nativePause());
    }

    /** The pause the engine makes itself when audio focus is lost. */
    public VO_OSMP_RETURN_CODE sp_Pause() {
        return pause();
    }

    @Override
    public VO_OSMP_RETURN_CODE stop() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;
        int nRC = mJavaImpl.stop();
        if (nRC != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue())
            return VO_OSMP_RETURN_CODE.valueOf(nRC);
        return VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeStop());
    }

    @Override
    public VO_OSMP_RETURN_CODE close() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;
        mJavaImpl.close();
        return VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeClose());
    }

    @Override
    public VO_OSMP_STATE getPlayerState() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_STATE.VO_OSMP_STATE_MAX;
        return VO_OSMP_STATE.valueOf(mJNI.nativeGetPlayerState());
    }

    @Override
    public long getDuration() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
        return mJNI.nativeGetDuration();
    }

    @Override
    public long getPosition() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
        return mJNI.nativeGetPosition();
    }

    /** The engine drops buffered audio and ID3 state first; the native player then seeks. */
    @Override
    public long setPosition(long pos) {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
        int nRC = mJavaImpl.seek((int) pos);
        if (nRC != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue())
            return nRC;
        return mJNI.nativeSetPosition(pos);
    }

    @Override
    public VO_OSMP_RETURN_CODE mute() {
        return callNative(() -> mJNI.nativeMute());
    }

    @Override
    public VO_OSMP_RETURN_CODE unmute() {
        return callNative(() -> mJNI.nativeUnmute());
    }

    @Override
    public VO_OSMP_RETURN_CODE setZoomMode(VO_OSMP_ZOOM_MODE mode, Rect rect) {
        return mJavaImpl.setZoomMode(mode, rect);
    }

    @Override
    public VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate) {
        return callNative(() -> mJNI.nativeSetInitialBitrate(bitrate));
    }

    @Override
    public VO_OSMP_RETURN_CODE enableVOAdaptivePlayback(boolean enable) {
        return mJavaImpl.enableVOAdaptivePlayback(enable);
    }

    @Override
    public VO_OSMP_RETURN_CODE enableAntiMirror(boolean enable) {
        return callNative(() -> mJNI.nativeEnableAntiMirror(enable));
    }

    @Override
    public VO_OSMP_RETURN_CODE enableLiveStreamingDVRPosition(boolean enable) {
        return callNative(() -> mJNI.nativeEnableLiveStreamingDVRPosition(enable));
    }

    @Override
    public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        return callNative(() -> mJNI.nativeEnableSubtitle(enable));
    }

    /** The engine resets its subtitle render; the native player resets the subtitle settings. */
    @Override
    public VO_OSMP_RETURN_CODE resetSubtitleParameter() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;
        mJavaImpl.resetSubtitleParameter();
        return VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeResetSubtitleParameter());
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontColor(int color) {
        return callNative(() -> mJNI.nativeSetSubtitleFontColor(color));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontOpacity(int opacity) {
        return callNative(() -> mJNI.nativeSetSubtitleFontOpacity(opacity));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontSizeScale(int scale) {
        return callNative(() -> mJNI.nativeSetSubtitleFontSizeScale(scale));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontBackgroundColor(int color) {
        return callNative(() -> mJNI.nativeSetSubtitleFontBackgroundColor(color));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontBackgroundOpacity(int opacity) {
        return callNative(() -> mJNI.nativeSetSubtitleFontBackgroundOpacity(opacity));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleWindowBackgroundColor(int color) {
        return callNative(() -> mJNI.nativeSetSubtitleWindowBackgroundColor(color));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleWindowBackgroundOpacity(int opacity) {
        return callNative(() -> mJNI.nativeSetSubtitleWindowBackgroundOpacity(opacity));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontEdgeType(int edgeType) {
        return callNative(() -> mJNI.nativeSetSubtitleFontEdgeType(edgeType));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontEdgeColor(int color) {
        return callNative(() -> mJNI.nativeSetSubtitleFontEdgeColor(color));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontEdgeOpacity(int opacity) {
        return callNative(() -> mJNI.nativeSetSubtitleFontEdgeOpacity(opacity));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontBold(boolean bold) {
        return callNative(() -> mJNI.nativeStSubtitleFontBold(bold));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontItalic(boolean italic) {
        return callNative(() -> mJNI.nativeSetSubtitleFontItalic(italic));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontUnderline(boolean underline) {
        return callNative(() -> mJNI.nativeSetSubtitleFontUnderline(underline));
    }

    @Override
    public VO_OSMP_RETURN_CODE setSubtitleFontName(String name) {
        return callNative(() -> mJNI.nativeSetSubtitleFontName(name));
    }

    @Override
    public int getAudioCount() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
        return mJNI.nativeGetAudioCount();
    }

    @Override
    public int getSubtitleCount() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
        return mJNI.nativeGetSubtitleCount();
    }

    /** The native player answers with the property object itself; null without the native library. */
    @Override
    public VOOSMPAssetProperty getAudioProperty(int index) {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return null;
        return (VOOSMPAssetProperty) mJNI.nativeGetAudioProperty(index);
    }

    @Override
    public VOOSMPAssetProperty getSubtitleProperty(int index) {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return null;
        return (VOOSMPAssetProperty) mJNI.nativeGetSubtitleProperty(index);
    }

    @Override
    public VO_OSMP_RETURN_CODE selectAudio(int index) {
        return callNative(() -> mJNI.nativeSelectAudio(index));
    }

    @Override
    public VO_OSMP_RETURN_CODE selectSubtitle(int index) {
        return callNative(() -> mJNI.nativeSelectSubtitle(index));
    }

    @Override
    public VO_OSMP_RETURN_CODE commitSelection() {
        return callNative(() -> mJNI.nativeCommitSelection());
    }

    @Override
    public VOOSMPAssetIndex getPlayingAsset() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return null;
        return (VOOSMPAssetIndex) mJNI.nativeGetPlayingAsset();
    }

    @Override
    public VOOSMPAssetIndex getCurrentSelection() {
        if (!VOCommonPlayerJNI.mJNILoaded)
            return null;
        return (VOOSMPAssetIndex) mJNI.nativeGetCurrentSelection();
    }
}

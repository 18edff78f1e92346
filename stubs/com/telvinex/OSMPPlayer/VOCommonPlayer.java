// Stand-in for the OSMP player SDK's public player interface (the SDK is not served).
package com.telvinex.OSMPPlayer;

import android.graphics.Rect;
import android.view.View;

/**
 * The player API that the app and the DRM agent use. Calls return VO_OSMP_ERR_NONE on success.
 */
public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {

    VOOSMPType.VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param);

    VOOSMPType.VO_OSMP_RETURN_CODE destroy();

    VOOSMPType.VO_OSMP_RETURN_CODE setView(View view);

    VOOSMPType.VO_OSMP_RETURN_CODE setSurfaceChangeFinished();

    VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VOOSMPType.VO_OSMP_RETURN_CODE setLicenseContent(byte[] content);

    VOOSMPType.VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName);

    VOOSMPType.VO_OSMP_RETURN_CODE addConfiguration(String configuration);

    VOOSMPType.VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag,
            VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param);

    VOOSMPType.VO_OSMP_RETURN_CODE start();

    VOOSMPType.VO_OSMP_RETURN_CODE pause();

    VOOSMPType.VO_OSMP_RETURN_CODE stop();

    VOOSMPType.VO_OSMP_RETURN_CODE close();

    VOOSMPType.VO_OSMP_STATE getPlayerState();

    long getDuration();

    long getPosition();

    /** Seeks to pos (ms); returns the position the native player reports. */
    long setPosition(long pos);

    VOOSMPType.VO_OSMP_RETURN_CODE mute();

    VOOSMPType.VO_OSMP_RETURN_CODE unmute();

    VOOSMPType.VO_OSMP_RETURN_CODE setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE mode, Rect rect);

    VOOSMPType.VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate);

    VOOSMPType.VO_OSMP_RETURN_CODE enableVOAdaptivePlayback(boolean enable);

    VOOSMPType.VO_OSMP_RETURN_CODE enableAntiMirror(boolean enable);

    VOOSMPType.VO_OSMP_RETURN_CODE enableLiveStreamingDVRPosition(boolean enable);

    VOOSMPType.VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);

    VOOSMPType.VO_OSMP_RETURN_CODE resetSubtitleParameter();

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontColor(int color);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontOpacity(int opacity);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontSizeScale(int scale);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontBackgroundColor(int color);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontBackgroundOpacity(int opacity);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleWindowBackgroundColor(int color);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleWindowBackgroundOpacity(int opacity);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontEdgeType(int edgeType);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontEdgeColor(int color);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontEdgeOpacity(int opacity);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontBold(boolean bold);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontItalic(boolean italic);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontUnderline(boolean underline);

    VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleFontName(String name);
}

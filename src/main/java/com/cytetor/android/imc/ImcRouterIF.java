/*
 * Package-private contract for a bridge to a native media engine, so only types in this package
 * can see or implement it. Every method except setLogLevel takes a long handle first, so a caller
 * must keep the handle of the session it acts on and pass it on each call. It covers loading and
 * transport control, typed properties, subtitle styling and closed captions, audio and subtitle
 * tracks, time-shift navigation, bookmarks and tokens. Most control calls return an int status
 * whose meaning the interface itself does not fix.
 */
package com.cytetor.android.imc;

import java.util.Hashtable;
import java.util.Map;

interface ImcRouterIF {

    void setLogLevel(int logLevel);

    long getMediaSize(long nativeHandle);

    long getDownloadedSize(long nativeHandle);

    /**
     * Takes both a handler id and the media uuid; maxBandwidth and backdoor arrive as strings,
     * unlike SetMaxBandwidth, which takes an int.
     */
    int prepareMedia(long nativeHandle, int handlerId, String mediaUuid, String maxBandwidth, String backdoor);

    int preload(long nativeHandle);

    int start(long nativeHandle);

    int pause(long nativeHandle);

    int stop(long nativeHandle);

    int cancel(long nativeHandle);

    int resume(long nativeHandle);

    int play(long nativeHandle);

    int seek(long nativeHandle, int position);

    int setPlaySpeed(long nativeHandle, float speed);

    int getVideoPosition(long nativeHandle);

    int getBitrate(long nativeHandle);

    void addToFavorite(long nativeHandle, String entityName, String mpdUrl);

    void removeFromFavorite(long nativeHandle, String entityName, String mpdUrl);

    int setIntProperty(long nativeHandle, String key, int value);

    int setBoolProperty(long nativeHandle, String key, boolean value);

    int setFloatProperty(long nativeHandle, String key, float value);

    int setHomeStatus(long nativeHandle, int inHomeState);

    int getVideoDuration(long nativeHandle);

    int release(long nativeHandle);

    int reset(long nativeHandle);

    int setSTSToken(long nativeHandle, String sessionId);

    /**
     * Headers pass as a Hashtable, so neither keys nor values may be null; the getter returns a
     * raw Hashtable, so callers cast its entries themselves.
     */
    boolean setAppHttpHeaders(long nativeHandle, Hashtable<String, String> appHttpHeaders);

    Hashtable getAppHttpHeaders(long nativeHandle);

    void resetSubtitleParameter(long nativeHandle);

    int getBandWidth(long nativeHandle);

    void setSurfaceViewSize(long nativeHandle, int width, int height);

    void setSubtitleFontEdgeOpacity(long nativeHandle, int level);

    void setSubtitleFontEdgeType(long nativeHandle, int type);

    int SetCC(long nativeHandle, boolean enabledCC);

    boolean getCC(long nativeHandle);

    /**
     * Colour setters take a packed ARGB int; the opacity, edge and size-scale setters take an int
     * level or type instead.
     */
    void setSubtitleFontColor(long nativehandle, int argb);

    void setSubtitleFontOpacity(long nativehandle, int level);

    void setSubtitleFontBackgroundColor(long nativehandle, int argb);

    void setSubtitleFontBackgroundOpacity(long nativehandle, int level);

    void setSubtitleFontEdgeColor(long nativehandle, int argb);

    void setSubtitleFontBold(long nativehandle, boolean isBold);

    void setSubtitleFontItalic(long nativehandle, boolean isItalic);

    void setSubtitleFontUnderline(long nativehandle, boolean isUnderline);

    void setSubtitleFontName(long nativehandle, String fontName);

    void setSubtitleFontSizeScale(long nativehandle, int level);

    void setSubtitleWindowBackgroundColor(long nativehandle, int argb);

    void setSubtitleWindowBackgroundOpacity(long nativehandle, int level);

    boolean timeShiftEnabled(long nativeHandle);

    boolean forwardEnabled(long nativeHandle);

    boolean rewindEnabled(long nativeHandle);

    void liveNow(long nativeHandle);

    void nextProgram(long nativeHandle);

    void prevProgram(long nativeHandle);

    ImcProgInfo getProgramInfo(long nativeHandle);

    int getBookmark(long nativeHandle, String uid);

    void setBookmark(long nativeHandle, String pid, int timeInSeconds);

    void deleteAllBookmarks(long nativeHandle);

    /**
     * Receives a caller-owned Map<String, Integer> to work on and returns an int; getBookmark
     * instead takes one uid, and setBookmark takes a pid with a time in seconds.
     */
    int getAllBookmark(long nativeHandle, Map<String, Integer> entityList);

    String[] getAudioTracks(long nativeHandle);

    String getCurrentAudio(long nativeHandle);

    void setAudio(long nativeHandle, String track);

    String[] getSubtitles(long nativeHandle);

    String getCurrentSubtitle(long nativeHandle);

    void setSubtitle(long nativeHandle, String trackName);

    String getSTSToken(long nativeHandle);

    /**
     * Like SetCC, these keep a capital first letter; the boolean turns subtitles on or off, and
     * maxBandwidth is an int here, unlike the string given to prepareMedia.
     */
    int SetSubtitleState(long nativeHandle, boolean enabledSubtitle);

    int SetMaxBandwidth(long nativeHandle, int maxBandwidth);

}

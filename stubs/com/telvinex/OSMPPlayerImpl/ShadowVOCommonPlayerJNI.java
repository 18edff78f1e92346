// Stand-in for the OSMP player SDK's native renderer (libvoOSPlayer), VOCommonPlayerJNI's natives: a Robolectric shadow.
package com.telvinex.OSMPPlayerImpl;

import com.obmelia.drm.agent.downloadable.custodian.android.internal.ShadowCustodianContextDelegate;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetIndex;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The library loads; each player keeps its state, position and track selection and reports
 * through the JNI's callback path (osmpCallBack) as the native player does: open finishes at once,
 * start, pause and stop change the play state, a start from open reports the stream's bitrate and
 * every start its video and audio buffers filled, a seek completes at once. It decodes nothing:
 * whatever it opens holds one made-up stream (600 s, 2000 kbps, audio eng and fra, subtitles
 * eng-GB and fra-FR). Given the DRM agent's context, it has the agent acquire the licence of what
 * it opens first (ShadowCustodianContextDelegate) and reports a DRM failure if that fails. The
 * other natives answer their defaults.
 */
@Implements(VOCommonPlayerJNI.class)
public class ShadowVOCommonPlayerJNI {

    private static final long DURATION_MS = 600000;
    private static final int BITRATE_BPS = 2000000;
    private static final String[] AUDIO = {"eng", "fra"};
    private static final String[] SUBTITLES = {"eng-GB", "fra-FR"};
    /** The parameter carrying the DRM agent's context (VOCommonPlayerJavaImpl.open). */
    private static final long DRM_CONTEXT = 50397188;

    @RealObject
    private VOCommonPlayerJNI jni;

    private int state = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED.getValue();
    private boolean opened;
    private long position;
    private int audio;
    private int subtitle = -1;
    private int selectedAudio;
    private int selectedSubtitle = -1;
    private long drmContext;

    @Implementation
    protected static boolean loadJNI(String strPath) {
        VOCommonPlayerJNI.mJNILoaded = true;
        return true;
    }

    /** The native context the Java side checks for (isAvailable). */
    @Implementation
    protected int nativeInit(int nPlayerType, Object oContext) throws ReflectiveOperationException {
        Field context = VOCommonPlayerJNI.class.getDeclaredField("nativeContext_");
        context.setAccessible(true);
        context.setLong(jni, 1L);
        return 0;
    }

    @Implementation
    protected int nativeSetParam(long nParamID, Object lpParam) {
        if (nParamID == DRM_CONTEXT) {
            drmContext = (Long) lpParam;
        }
        return 0;
    }

    @Implementation
    protected int nativeOpen(String strUri, int nFlags, int nOpenFlags, Object oDRMInfo, Object oAdaptiveStreamingInfo) {
        if (drmContext != 0 && ShadowCustodianContextDelegate.openMedia(drmContext, strUri) != 0) {
            event(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_FAIL, 0, 0);
            return 0;
        }
        opened = true;
        position = 0;
        state = VO_OSMP_STATE.VO_OSMP_STATE_OPENED.getValue();
        event(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, 0, 0);
        return 0;
    }

    @Implementation
    protected int nativeStart() {
        boolean first = state == VO_OSMP_STATE.VO_OSMP_STATE_OPENED.getValue();
        changeState(VO_OSMP_STATE.VO_OSMP_STATE_PLAYING);
        if (first) {
            event(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
                    VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE.getValue(), BITRATE_BPS);
        }
        event(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER, 0, 0);
        event(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_AUDIO_STOP_BUFFER, 0, 0);
        return 0;
    }

    @Implementation
    protected int nativePause() {
        changeState(VO_OSMP_STATE.VO_OSMP_STATE_PAUSED);
        return 0;
    }

    @Implementation
    protected int nativeStop() {
        changeState(VO_OSMP_STATE.VO_OSMP_STATE_STOPPED);
        return 0;
    }

    @Implementation
    protected int nativeClose() {
        opened = false;
        state = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED.getValue();
        return 0;
    }

    @Implementation
    protected int nativeGetPlayerState() {
        return state;
    }

    @Implementation
    protected long nativeGetDuration() {
        return opened ? DURATION_MS : 0;
    }

    @Implementation
    protected long nativeGetPosition() {
        return position;
    }

    @Implementation
    protected long nativeSetPosition(long lPos) {
        position = lPos;
        event(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEEK_COMPLETE, 0, 0);
        return lPos;
    }

    @Implementation
    protected int nativeGetAudioCount() {
        return opened ? AUDIO.length : 0;
    }

    @Implementation
    protected int nativeGetSubtitleCount() {
        return opened ? SUBTITLES.length : 0;
    }

    @Implementation
    protected Object nativeGetAudioProperty(int nStreamIndex) {
        return language(AUDIO[nStreamIndex]);
    }

    @Implementation
    protected Object nativeGetSubtitleProperty(int nStreamIndex) {
        return language(SUBTITLES[nStreamIndex]);
    }

    @Implementation
    protected int nativeSelectAudio(int nStreamIndex) {
        selectedAudio = nStreamIndex;
        return 0;
    }

    @Implementation
    protected int nativeSelectSubtitle(int nStreamIndex) {
        selectedSubtitle = nStreamIndex;
        return 0;
    }

    /** The selection made plays from now on. */
    @Implementation
    protected int nativeCommitSelection() {
        audio = selectedAudio;
        subtitle = selectedSubtitle;
        return 0;
    }

    @Implementation
    protected Object nativeGetPlayingAsset() {
        return index(audio, subtitle);
    }

    @Implementation
    protected Object nativeGetCurrentSelection() {
        return index(selectedAudio, selectedSubtitle);
    }

    private void changeState(VO_OSMP_STATE newState) {
        int old = state;
        state = newState.getValue();
        event(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAYSTATE_CHANGED, state, old);
    }

    /** Through the JNI's own callback, as the native player calls it. */
    private void event(VO_OSMP_CB_EVENT_ID id, long param1, long param2) {
        try {
            Method callback = VOCommonPlayerJNI.class.getDeclaredMethod("osmpCallBack", int.class, long.class, long.class, Object.class);
            callback.setAccessible(true);
            callback.invoke(jni, id.getValue(), param1, param2, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static VOOSMPAssetProperty language(final String language) {
        return new VOOSMPAssetProperty() {
            public int getPropertyCount() {
                return 1;
            }

            public Object getKey(int index) {
                return "language";
            }

            public Object getValue(int index) {
                return language;
            }
        };
    }

    private static VOOSMPAssetIndex index(final int audioIndex, final int subtitleIndex) {
        return new VOOSMPAssetIndex() {
            public int getAudioIndex() {
                return audioIndex;
            }

            public int getSubtitleIndex() {
                return subtitleIndex;
            }
        };
    }
}
